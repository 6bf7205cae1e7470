package com.syraro.usb

import android.app.Service
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

// Test helpers that play the host's part: the main looper, and the services that Android would run.

fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // a frame's worth of the main looper's clock, so layout passes run too
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}

fun nextStartedService(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService

/** Runs the service that the app last started, as Android would. */
inline fun <reified T : Service> runStartedService(): ServiceController<T> =
    Robolectric.buildService(T::class.java, nextStartedService()).create().startCommand(0, 1)
