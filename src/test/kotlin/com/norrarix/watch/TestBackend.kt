package com.norrarix.watch

import android.content.Context
import android.os.Looper
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.norrarix.watch.security.NativeSecrets
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A backend for tests: each collection's records list is the JSON array the test gives. */
class TestBackend(private val records: Map<String, String>) : AutoCloseable {
    val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val items = records[request.requestUrl!!.pathSegments.getOrNull(2)]
                    ?: return MockResponse().setResponseCode(404)
                return MockResponse().setBody("""{"page":1,"perPage":500,"totalItems":0,"totalPages":1,"items":$items}""")
            }
        }
        server.start()
        Firebase.remoteConfig.setDefaultsAsync(
            mapOf(NativeSecrets.getPbHostKey() to server.hostName, NativeSecrets.getPbPortKey() to server.port.toString())
        )
    }

    override fun close() = server.shutdown()
}

/** Runs the main looper until [condition] holds, for work that comes back from other threads. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Begins behind the licence check, as the tests do: a saved activation code. */
fun saveCode() {
    RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        .edit().putString("saved_code", "test-code").commit()
}
