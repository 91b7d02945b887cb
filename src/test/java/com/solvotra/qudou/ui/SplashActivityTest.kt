/*
 * Covers the consent dialog SplashActivity shows on first start, reaching its views through
 * Robolectric's latest dialog. Agreeing closes the dialog, sets isReadProtocol, fetches a token
 * from the stub server and finishes into MainActivity. Declining finishes without consent, so the
 * next launch shows the dialog again. The dialog text carries two clickable spans, and the first
 * opens WebActivity with the user agreement.
 */
package com.solvotra.qudou.ui

import android.app.Activity
import android.text.Spannable
import android.text.style.ClickableSpan
import android.widget.TextView
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import com.solvotra.qudou.manager.UserInfoManager
import com.solvotra.qudou.ui.main.MainActivity
import com.solvotra.qudou.ui.user.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** The consent dialog on first start. */
class SplashActivityTest : AppTestBase() {

    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id)

    @Test
    fun agreeLoadsTokenAndOpensMain() {
        val splash = launch<SplashActivity>()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        dialogText(R.id.tv_agree).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // The token request runs on OkHttp threads, so the splash finishes only after waitFor has
        // let the answer reach the main looper.
        waitFor("main screen") { splash.isFinishing }
        assertEquals(MainActivity::class.java.name, nextStarted(splash)!!.component!!.className)
        assertTrue(UserInfoManager.isReadProtocol)
        // The token's url equals the stub server's url, which shows the token came from that
        // server.
        assertEquals(server.url(), UserInfoManager.token!!.url)
    }

    @Test
    fun declineClosesAndAsksAgainNextStart() {
        val splash = launch<SplashActivity>()
        dialogText(R.id.tv_noagree).performClick()
        // No waiting is needed: declining finishes at once, without a request.
        assertTrue(splash.isFinishing)
        assertFalse(UserInfoManager.isReadProtocol)
        launch<SplashActivity>()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun protocolLinksOpenWebPages() {
        val splash: Activity = launch<SplashActivity>()
        val content = dialogText(R.id.tv_content)
        val spans = (content.text as Spannable).getSpans(0, content.text.length, ClickableSpan::class.java)
        assertEquals(2, spans.size)
        // The span's onClick is called directly with the content view, as a tap on that link would
        // call it.
        spans[0].onClick(content)
        val web = nextStarted(splash)!!
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals("用户协议", web.getStringExtra(android.content.Intent.EXTRA_TITLE))
    }
}
