/*
 * After login, opens WebActivity on the token's kefu_url and checks the title, the refusal of
 * mixed content, and the URL and headers that carry the token. It also checks that the served page
 * greets the user by nickname, which links the WebView client keeps out of the view, and that back
 * walks the page history before finishing.
 */
package com.solvotra.qudou.ui.user

import android.content.Intent
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import com.solvotra.qudou.manager.UserInfoManager
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** A web page opened with the token. */
class WebActivityTest : AppTestBase() {
    @Test
    fun pageLoadsWithTokenAndBackWalksHistory() {
        val user = login()
        val token = UserInfoManager.token!!
        // EXTRA_TITLE fills the title bar and "id" carries the address.
        val web = launch<WebActivity>(Intent.EXTRA_TITLE to "在线客服", "id" to token.kefu_url)
        assertEquals("在线客服", web.findViewById<TextView>(R.id.tv_titleBar_title).text)
        val view = web.findViewById<WebView>(R.id.webView)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.settings.mixedContentMode)
        val w = shadowOf(view)
        // The expected URL is kefu_url, then ?platform=android&token=, then the token itself.
        assertEquals("${token.kefu_url}?platform=android&token=${token.token}", w.lastLoadedUrl)
        val headers = w.lastAdditionalHttpHeaders
        assertEquals(token.token, headers["Authorization"])
        assertTrue(headers["App-Agent"]!!.startsWith("platform=android,package_name=com.solvotra.zhishi,"))
        // Fetches the same address outside the WebView; the page must contain the nickname
        // followed by ，您好.
        assertTrue(URL(w.lastLoadedUrl).readText().contains(user.other_name + "，您好"))
        // True for the weixin scheme keeps that link out of the WebView; false lets the ask page
        // load inside it.
        assertTrue(w.webViewClient.shouldOverrideUrlLoading(view, "weixin://dl"))
        assertFalse(w.webViewClient.shouldOverrideUrlLoading(view, token.ask_url))

        // With two entries, the first back press calls goBack and keeps the activity open; the
        // second finishes it.
        w.pushEntryToHistory(w.lastLoadedUrl)
        w.pushEntryToHistory(token.ask_url)
        web.onBackPressed()
        assertFalse(web.isFinishing)
        assertEquals(1, w.goBackInvocations)
        web.onBackPressed()
        assertTrue(web.isFinishing)
    }
}
