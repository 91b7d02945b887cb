package com.solvotra.qudou

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.solvotra.qudou.entity.TokenEntity
import com.solvotra.qudou.entity.User
import com.solvotra.qudou.manager.AudioPlayManager
import com.solvotra.qudou.manager.UserInfoManager
import com.solvotra.qudou.network.Retrofits
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Shared set-up of the job tests: a fresh stub server per test, the app pointed at it, and helpers that let the
 * server's answers reach the main looper.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer.start(0)
        Constant.BASE_HOST = server.url()
        Retrofits.resetUrl()
        // A new process starts these plain fields empty; the sandbox keeps statics from the test before.
        UserInfoManager.protocol = null
        UserInfoManager.keywords = null
        AudioPlayManager.mMediaPlayer = null
        AudioPlayManager.listener = null
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper until [done] holds (answers come from OkHttp's threads). */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Lets in-flight requests finish and their answers run. */
    fun settle() {
        repeat(30) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    inline fun <reified T : Activity> launch(vararg extras: Pair<String, String>): T {
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), T::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /** The next activity [from] started, as a class name. */
    fun nextStarted(from: Activity): Intent? = shadowOf(from).nextStartedActivity

    /** Every visible text under [view]. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    /** Talks to the server as the app does, without a screen. */
    fun call(api: String, token: String, vararg fields: Pair<String, String>): JsonObject {
        val c = URL(server.url() + "api/" + api).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Authorization", token)
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        c.outputStream.use { out ->
            out.write(fields.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray())
        }
        return c.inputStream.reader().use { Gson().fromJson(it, JsonObject::class.java) }
    }

    /** Consent given, a token held and [phone] logged in through SendCode and Login, as the login screen does. */
    fun login(phone: String = "13800000001"): User {
        UserInfoManager.isReadProtocol = true
        val token = Gson().fromJson(call("Token", "")["data"], TokenEntity::class.java)
        UserInfoManager.token = token
        call("SendCode", token.token, "mobile" to phone, "type" to "1")
        val answer = call("Login", token.token, "mobile" to phone, "captcha" to server.codeFor(phone))
        val user = Gson().fromJson(answer["data"].asJsonObject["user_data"], User::class.java)
        UserInfoManager.user = user
        return user
    }

    /** Consent given and a fresh token held, nobody logged in. */
    fun anonymous() {
        UserInfoManager.isReadProtocol = true
        UserInfoManager.token = Gson().fromJson(call("Token", "")["data"], TokenEntity::class.java)
    }

    /** Taps [text] under [root] as a user would: clicks the nearest view that takes clicks. */
    fun tap(root: View, text: String) {
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var v: View = find(root) ?: error("no text $text")
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /** The screen [from] opened last and its extras: "WebActivity TITLE=t id=u" (no component: action and data). */
    fun opened(from: Activity): String? = nextStarted(from)?.let { i ->
        (i.component?.className?.substringAfterLast('.') ?: "${i.action} ${i.data}") +
            i.extras?.let { e -> e.keySet().sorted().joinToString("") { " ${it.substringAfterLast('.')}=${e.get(it)}" } }.orEmpty()
    }
}
