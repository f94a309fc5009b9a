/*
 * Checks that the settings and presence classes turn into JSON and back through their serializers,
 * and that malformed input is refused. roundTrip compares both directions against one exact
 * string, so key names, key order and the dropping of default values are all fixed at once. The
 * second test decodes objects that lack a required key or carry an unknown one, and expects
 * SerializationException each time.
 */
package com.norrarix.watch

import com.norrarix.watch.data.repository.SupabaseRepository.ViewerPresence
import com.norrarix.watch.data.repository.SupabaseRepositoryViewerPresenceSerializer
import com.norrarix.watch.ui.activation.ActivationSettings
import com.norrarix.watch.ui.activation.ActivationSettingsSerializer
import com.norrarix.watch.ui.tv.TvActivationSettings
import com.norrarix.watch.ui.tv.TvActivationSettingsSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SettingsSerializersTest {
    /**
     * Encoding must match json character for character, so field order and left-out defaults both
     * count; decoding must give a value equal to the given one by the class's equals.
     */
    private fun <T> roundTrip(serializer: KSerializer<T>, value: T, json: String) {
        assertEquals(json, Json.encodeToString(serializer, value))
        assertEquals(value, Json.decodeFromString(serializer, json))
    }

    @Test
    fun settingsClassesEncodeAndDecodeThroughTheirSerializers() {
        // The null third field is absent from the JSON, and "{}" decodes to the no-argument
        // instance, so every field of AppSettings has a default.
        roundTrip(AppSettingsSerializer, AppSettings("c1", "/m", null), """{"activation_code":"c1","matches_api_url":"/m"}""")
        assertEquals(AppSettings(), Json.decodeFromString(AppSettingsSerializer, "{}"))
        roundTrip(TvAppSettingsSerializer, TvAppSettings("c2"), """{"activation_code":"c2"}""")
        roundTrip(TvAppSettingsSerializer, TvAppSettings(), "{}")
        roundTrip(ActivationSettingsSerializer, ActivationSettings("c3"), """{"activation_code":"c3"}""")
        roundTrip(ActivationSettingsSerializer, ActivationSettings(), "{}")
        roundTrip(TvActivationSettingsSerializer, TvActivationSettings("c4"), """{"activation_code":"c4"}""")
        // Unlike the snake_case keys above, these keys are camelCase.
        roundTrip(ViewerPresence.serializer(), ViewerPresence("u1", "2026-01-01"), """{"userId":"u1","joinedAt":"2026-01-01"}""")
    }

    @Test
    fun missingRequiredFieldsAndUnknownKeysAreRefused() {
        // Presence without joinedAt is missing a required key; the other two objects carry a key
        // the class lacks, which the default Json configuration refuses.
        assertThrows(SerializationException::class.java) { Json.decodeFromString(SupabaseRepositoryViewerPresenceSerializer, """{"userId":"u1"}""") }
        assertThrows(SerializationException::class.java) { Json.decodeFromString(ActivationSettingsSerializer, """{"code":"x"}""") }
        assertThrows(SerializationException::class.java) { Json.decodeFromString(AppSettingsSerializer, """{"activation_code":"x","extra":1}""") }
    }
}
