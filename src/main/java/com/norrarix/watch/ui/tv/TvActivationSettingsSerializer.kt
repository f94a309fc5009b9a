/*
 * Converts TvActivationSettings to and from a structure with one optional string element named
 * activation_code, mapped to the activationCode property. Decoding substitutes the default from a
 * new TvActivationSettings() when the element is missing. Encoding skips the element when it
 * matches that default, unless the format's shouldEncodeElementDefault says otherwise.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

@file:OptIn(InternalSerializationApi::class)

package com.norrarix.watch.ui.tv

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

/**
 * Generated serializer for [TvActivationSettings].
 */
public object TvActivationSettingsSerializer : GeneratedSerializer<TvActivationSettings> {
  public override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
      serialName = "com.norrarix.watch.ui.tv.TvActivationSettings",
      generatedSerializer = TvActivationSettingsSerializer, elementsCount = 1).apply {
        // Marking the element optional lets input omit it without error. The key in input must be
        // the snake_case name activation_code.
        addElement(name = "activation_code", isOptional = true)
      }

  public override fun childSerializers(): Array<KSerializer<*>> = arrayOf(String.serializer())

  public override fun deserialize(decoder: Decoder): TvActivationSettings {
    val composite = decoder.beginStructure(descriptor)
    var flag: Boolean = true
    var index: Int = 0
    var bitMask0: Int = 0
    var activationCode: String? = null
    if (composite.decodeSequentially()) {
      activationCode = composite.decodeStringElement(descriptor, 0)
      bitMask0 = 0x00000001
    } else {
      while (flag) {
        // Each call yields index 0 or DECODE_DONE. A repeated activation_code overwrites the
        // earlier value, and any other index throws UnknownFieldException.
        index = composite.decodeElementIndex(descriptor)
        when (index) {
          CompositeDecoder.DECODE_DONE -> flag = false
          0 -> {
            activationCode = composite.decodeStringElement(descriptor, 0)
            bitMask0 = bitMask0 or 0x00000001
          }
          else -> throw UnknownFieldException(index)
        }
                        }
    }
    composite.endStructure(descriptor)
    // When the element was absent, activationCode is still null, and the elvis operator takes the
    // default from a freshly constructed TvActivationSettings().
    return TvActivationSettings(
      activationCode = activationCode ?: TvActivationSettings().activationCode,
    )
  }

  public override fun serialize(encoder: Encoder, `value`: TvActivationSettings) {
    val composite = encoder.beginStructure(descriptor)
    // Encoding happens if the format requests defaults or the value differs from the default.
    // Example: a value equal to the default, with defaults not requested, yields an empty
    // structure, which decodes back to that same default.
    if (composite.shouldEncodeElementDefault(descriptor, 0) || value.activationCode !=
        TvActivationSettings().activationCode) {
      composite.encodeStringElement(descriptor = descriptor, index = 0,
          value = value.activationCode)
    }
    composite.endStructure(descriptor)
  }
}
