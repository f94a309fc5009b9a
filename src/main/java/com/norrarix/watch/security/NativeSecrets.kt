package com.norrarix.watch.security

import com.norrarix.watch.MyApplication
import com.norrarix.watch.R

/**
 * Remote Config keys of the backend's host and port, and their defaults. The defaults are the
 * settings `backend_host` and `backend_port` in res/values/backend.xml.
 */
object NativeSecrets {
    fun getPbHostKey(): String = "pb_host"

    fun getPbPortKey(): String = "pb_port"

    fun getDefaultPbHost(): Any = MyApplication.instance.getString(R.string.backend_host)

    fun getDefaultPbPort(): Int = MyApplication.instance.resources.getInteger(R.integer.backend_port)
}
