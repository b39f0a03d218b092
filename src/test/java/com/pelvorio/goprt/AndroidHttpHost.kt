package com.pelvorio.goprt

import java.net.HttpURLConnection
import org.junit.runner.notification.RunListener

/**
 * Makes the test host's HttpURLConnection take PATCH, as Android's does (ClientApi.patchStatus):
 * Robolectric runs the JVM's java.net, whose method list lacks it. Registered as a surefire
 * listener, so it applies in every test JVM before the first test.
 */
class AndroidHttpHost : RunListener() {
    init {
        val methods = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val list = methods.get(null) as Array<String>
        if ("PATCH" !in list) list[list.indexOf("TRACE")] = "PATCH"
    }
}
