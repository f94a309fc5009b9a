/*
 * Converts ActivationSettings to and from a structure with one optional string element named
 * activation_code, which holds the activationCode property. When the element is absent, reading
 * falls back to the default taken from a fresh ActivationSettings(). Writing omits the element
 * when the value equals that default, unless the format asks for defaults to be encoded.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

@file:OptIn(InternalSerializationApi::class)

package com.norrarix.watch.ui.activation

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
 * Generated serializer for [ActivationSettings].
 */
public object ActivationSettingsSerializer : GeneratedSerializer<ActivationSettings> {
  public override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
      serialName = "com.norrarix.watch.ui.activation.ActivationSettings",
      generatedSerializer = ActivationSettingsSerializer, elementsCount = 1).apply {
        // Because the element is optional, input without activation_code is accepted. The serial
        // name is snake_case, so the key in input must be activation_code, not activationCode.
        addElement(name = "activation_code", isOptional = true)
      }

  public override fun childSerializers(): Array<KSerializer<*>> = arrayOf(String.serializer())

  public override fun deserialize(decoder: Decoder): ActivationSettings {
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
        // The element may be absent, in which case the loop ends at DECODE_DONE with
        // activationCode still null. Any index other than 0 throws UnknownFieldException.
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
    // A null activationCode, meaning the element was absent, is replaced by the default from a
    // newly built ActivationSettings(). A present value is used exactly as decoded.
    return ActivationSettings(
      activationCode = activationCode ?: ActivationSettings().activationCode,
    )
  }

  public override fun serialize(encoder: Encoder, `value`: ActivationSettings) {
    val composite = encoder.beginStructure(descriptor)
    // The element is written when the format requests defaults or when the value differs from the
    // default. Example: with defaults not requested and a value equal to the default, nothing is
    // written, and reading that empty structure restores the same default.
    if (composite.shouldEncodeElementDefault(descriptor, 0) || value.activationCode !=
        ActivationSettings().activationCode) {
      composite.encodeStringElement(descriptor = descriptor, index = 0,
          value = value.activationCode)
    }
    composite.endStructure(descriptor)
  }
}
