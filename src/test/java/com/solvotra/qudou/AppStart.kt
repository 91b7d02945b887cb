// The start (README): brings up the stub server, points the app at it, launches SplashActivity under Robolectric,
// follows the activities it starts, lets the main looper run and prints the screen shown and its visible texts.
// Asserts nothing; surefire's default includes do not match it, so `mvn test` does not run it.
package com.solvotra.qudou

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solvotra.qudou.ui.SplashActivity
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.server.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStart {
    companion object {
        @JvmStatic
        @BeforeClass
        fun server() {
            // before the app's Constant is loaded
            System.setProperty("qudou.host", StubServer.start(0).url())
        }
    }

    @Test
    fun start() {
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        while (true) {
            idle()
            val next = shadowOf(activity).nextStartedActivity?.takeIf { it.component != null } ?: break
            val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(cls, next).setup().get()
        }
        println("Screen: ${activity.javaClass.name}")
        texts(activity.window.decorView).forEach { println("  $it") }
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            println("Dialog: ${dialog.javaClass.name}")
            texts(dialog.window!!.decorView).forEach { println("  $it") }
        }
    }

    // lets the server's answers arrive and the posted work (timers included) run
    private fun idle() {
        repeat(20) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
