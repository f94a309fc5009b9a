/*
 * Converts AppSettings to and from any kotlinx.serialization format by hand, in the same shape the
 * serialization plugin generates. The descriptor fixes three optional nullable string elements at
 * indices 0 to 2. Serialize and deserialize address elements only by those indices, so the
 * descriptor, childSerializers and the index branches must stay in the same order. Null fields are
 * left out on write unless the format asks for defaults, and absent keys come back as null on
 * read.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.norrarix.watch

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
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
object AppSettingsSerializer : GeneratedSerializer<AppSettings> {
    /**
     * These element names are the keys in the encoded data, and their order sets the indices 0, 1
     * and 2 used below, so reordering these lines moves the fields everywhere.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("com.norrarix.watch.AppSettings") {
        element<String?>("activation_code", isOptional = true)
        element<String?>("matches_api_url", isOptional = true)
        element<String?>("leagues_api_url", isOptional = true)
    }

    /**
     * Gives one nullable string serializer per element, in descriptor order.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(String.serializer().nullable, String.serializer().nullable, String.serializer().nullable)

    override fun serialize(encoder: Encoder, value: AppSettings) {
        encoder.encodeStructure(descriptor) {
            // Null values are only written when the format asks for defaults
            if (shouldEncodeElementDefault(descriptor, 0) || value.activationCode != null) {
                // With defaults requested, a missing code is written as an explicit null instead
                // of being left out.
                encodeNullableSerializableElement(descriptor, 0, String.serializer(), value.activationCode)
            }
            if (shouldEncodeElementDefault(descriptor, 1) || value.matchesApiUrl != null) {
                encodeNullableSerializableElement(descriptor, 1, String.serializer(), value.matchesApiUrl)
            }
            if (shouldEncodeElementDefault(descriptor, 2) || value.leaguesApiUrl != null) {
                encodeNullableSerializableElement(descriptor, 2, String.serializer(), value.leaguesApiUrl)
            }
        }
    }

    override fun deserialize(decoder: Decoder): AppSettings {
        // Each field starts as null, so a key absent from the input gives a null property instead
        // of an error.
        var activationCode: String? = null
        var matchesApiUrl: String? = null
        var leaguesApiUrl: String? = null
        
        decoder.decodeStructure(descriptor) {
            // In sequential mode the format delivers every element in descriptor order, so all
            // three are read without asking for indices.
            if (decodeSequentially()) {
                activationCode = decodeNullableSerializableElement(descriptor, 0, String.serializer(), null)
                matchesApiUrl = decodeNullableSerializableElement(descriptor, 1, String.serializer(), null)
                leaguesApiUrl = decodeNullableSerializableElement(descriptor, 2, String.serializer(), null)
            } else {
                while (true) {
                    // Otherwise elements may arrive in any order and any index above 2 throws. For
                    // example, input holding only leagues_api_url yields index 2 and then
                    // DECODE_DONE, which leaves the other two fields null.
                    when (val index = decodeElementIndex(descriptor)) {
                        CompositeDecoder.DECODE_DONE -> break
                        0 -> activationCode = decodeNullableSerializableElement(descriptor, index, String.serializer(), activationCode)
                        1 -> matchesApiUrl = decodeNullableSerializableElement(descriptor, index, String.serializer(), matchesApiUrl)
                        2 -> leaguesApiUrl = decodeNullableSerializableElement(descriptor, index, String.serializer(), leaguesApiUrl)
                        else -> throw UnknownFieldException(index)
                    }
                }
            }
        }
        
        return AppSettings(
            activationCode = activationCode,
            matchesApiUrl = matchesApiUrl,
            leaguesApiUrl = leaguesApiUrl
        )
    }
}
