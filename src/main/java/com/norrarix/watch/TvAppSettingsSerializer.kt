/*
 * Converts TvAppSettings, which has a single optional activation_code element at index 0, to and
 * from a kotlinx.serialization format. Unlike the AppSettings fields, the code is a non-null
 * string whose default is empty. Serialize leaves out an empty code unless defaults are requested,
 * and deserialize returns an empty code when the key is missing.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.norrarix.watch

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer

@OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
object TvAppSettingsSerializer : GeneratedSerializer<TvAppSettings> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("com.norrarix.watch.TvAppSettings") {
        element<String>("activation_code", isOptional = true)
    }

    /**
     * Holds a single plain string serializer, because the element is never null.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(String.serializer())

    override fun serialize(encoder: Encoder, value: TvAppSettings) {
        encoder.encodeStructure(descriptor) {
            // An empty code is the default and is skipped unless defaults are requested
            if (shouldEncodeElementDefault(descriptor, 0) || value.activationCode != "") {
                encodeStringElement(descriptor, 0, value.activationCode)
            }
        }
    }

    override fun deserialize(decoder: Decoder): TvAppSettings {
        // Starting from the empty string makes a missing key decode to the same default that
        // serialize leaves out, so an empty code survives a round trip.
        var activationCode = ""
        
        decoder.decodeStructure(descriptor) {
            if (decodeSequentially()) {
                // Sequential mode reads index 0 directly and expects a string there.
                activationCode = decodeStringElement(descriptor, 0)
            } else {
                while (true) {
                    when (val index = decodeElementIndex(descriptor)) {
                        CompositeDecoder.DECODE_DONE -> break
                        // A repeated key overwrites the earlier value, and any other index from
                        // decodeElementIndex throws UnknownFieldException.
                        0 -> activationCode = decodeStringElement(descriptor, index)
                        else -> throw UnknownFieldException(index)
                    }
                }
            }
        }
        
        return TvAppSettings(
            activationCode = activationCode
        )
    }
}
