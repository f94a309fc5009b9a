/*
 * Converts ViewerPresence values to and from any kotlinx.serialization format as a structure of
 * two required strings, userId at index 0 and joinedAt at index 1. The descriptor fixes those
 * names and indices, and both deserialize and serialize rely on them. Reading tracks each element
 * it has seen in a bit mask and builds the object only when both bits are set. Writing always
 * emits both strings in index order.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

@file:OptIn(InternalSerializationApi::class)

package com.norrarix.watch.data.repository

import com.norrarix.watch.data.repository.SupabaseRepository.ViewerPresence
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException

/**
 * Generated serializer for [SupabaseRepository.ViewerPresence].
 */
public object SupabaseRepositoryViewerPresenceSerializer :
    GeneratedSerializer<ViewerPresence> {
  /**
   * The order of addElement calls sets the element indices used by deserialize and serialize, so
   * reordering them would swap the two fields in encoded data. Neither element is optional, so
   * input without either one is rejected.
   */
  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
      serialName = "com.norrarix.watch.data.repository.SupabaseRepository.ViewerPresence",
      generatedSerializer = SupabaseRepositoryViewerPresenceSerializer, elementsCount = 2).apply {
        addElement(name = "userId", isOptional = false)
        addElement(name = "joinedAt", isOptional = false)
      }

  public override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
      String.serializer(), String.serializer())

  public override fun deserialize(decoder: Decoder): ViewerPresence {
    val composite = decoder.beginStructure(descriptor)
    var flag: Boolean = true
    var index: Int = 0
    var bitMask0: Int = 0
    var userId: String? = null
    var joinedAt: String? = null
    // A true result means the format guarantees that every element arrives in declared order, so
    // both are read directly without asking for indices.
    if (composite.decodeSequentially()) {
      userId = composite.decodeStringElement(descriptor, 0)
      bitMask0 = 0x00000001
      joinedAt = composite.decodeStringElement(descriptor, 1)
      bitMask0 = bitMask0 or 0x00000002
    } else {
      while (flag) {
        // decodeElementIndex returns the next element's index, or DECODE_DONE when the structure
        // ends. Elements may arrive in any order, and a repeated index overwrites the earlier
        // value without changing the mask. Any index other than 0 or 1 throws.
        index = composite.decodeElementIndex(descriptor)
        when (index) {
          CompositeDecoder.DECODE_DONE -> flag = false
          0 -> {
            userId = composite.decodeStringElement(descriptor, 0)
            bitMask0 = bitMask0 or 0x00000001
          }
          1 -> {
            joinedAt = composite.decodeStringElement(descriptor, 1)
            bitMask0 = bitMask0 or 0x00000002
          }
          else -> throw UnknownFieldException(index)
        }
                        }
    }
    composite.endStructure(descriptor)
    // Both fields are required
    if ((bitMask0 and 0x00000003) != 0x00000003) {
      // Example: input with only userId leaves bitMask0 at 1, and 1 and 3 is 1, not 3, so the
      // exception reports joinedAt, whose bit 2 is unset.
      throwMissingFieldException(bitMask0, 0x00000003, descriptor)
    }
    // The mask check above ensures both variables were assigned by decodeStringElement, so the
    // non-null assertions cannot fail here.
    return ViewerPresence(
      userId = userId!!,
      joinedAt = joinedAt!!,
    )
  }

  public override fun serialize(encoder: Encoder, `value`: ViewerPresence) {
    val composite = encoder.beginStructure(descriptor)
    composite.encodeStringElement(descriptor, 0, value.userId)
    composite.encodeStringElement(descriptor, 1, value.joinedAt)
    composite.endStructure(descriptor)
  }
}
