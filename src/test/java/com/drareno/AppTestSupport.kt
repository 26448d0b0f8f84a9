package com.drareno

import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

val app get() = RuntimeEnvironment.getApplication() as MainApplication

val host get() = app.reactNativeHost

/** Starts MainActivity (resumed) for [intent], started for a result by [caller] when one is given. */
fun launch(intent: Intent? = null, caller: String? = null): MainActivity {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
    caller?.let { shadowOf(controller.get()).setCallingPackage(it) }
    return controller.setup().get()
}

/** The data of each event JS received under [name]. */
fun events(name: String) = host.reactApplicationContext.emittedEvents.filter { it.name == name }.map { it.data }

fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
