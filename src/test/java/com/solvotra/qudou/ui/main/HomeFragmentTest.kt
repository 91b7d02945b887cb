/*
 * Checks the home page's pop-up web ad. The first ad loads its URL with platform and token query
 * parameters. Closing it through the JS interface named zt stores that URL in
 * UserInfoManager.k_home_popad, and the next start shows no new dialog. After the stored value is
 * changed to another URL the ad appears again, and closing it stores the served URL once more.
 */
package com.solvotra.qudou.ui.main

import android.webkit.WebView
import android.widget.TextView
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import com.solvotra.qudou.manager.UserInfoManager
import com.solvotra.qudou.utils.JsToAndroid
import com.solvotra.qudou.widget.FullWebDialog
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The pop-up web ad, closed through the JS bridge, stays closed until another ad comes. */
class HomeFragmentTest : AppTestBase() {
    /**
     * start returns only after the search hint from home data is set, so the checks that follow
     * run against a loaded home page.
     */
    private fun start() {
        val main = launch<MainActivity>()
        waitFor("home data") { main.findViewById<TextView>(R.id.tv_search)?.hint == "沟通" }
    }

    private fun ad() = ShadowDialog.getLatestDialog() as FullWebDialog
    private fun web(d: FullWebDialog) = shadowOf(d.findViewById<WebView>(R.id.webView))
    private fun bridge(d: FullWebDialog) = web(d).getJavascriptInterface("zt") as JsToAndroid

    @Test
    fun popAdClosedThroughBridgeDoesNotComeBack() {
        anonymous()
        val url = server.url() + "web/popad/1"
        start()
        val first = ad()
        assertTrue(first.isShowing)
        assertEquals("$url?platform=android&token=${UserInfoManager.token!!.token}", web(first).lastLoadedUrl)
        bridge(first).clickPopCloses("{}")
        assertFalse(first.isShowing)
        assertEquals(url, UserInfoManager.k_home_popad)

        start()
        // The latest dialog is still the first one, so the second start created no ad.
        assertSame(first, ShadowDialog.getLatestDialog())

        // A stored URL that differs from the served ad lets the ad show again.
        UserInfoManager.k_home_popad = server.url() + "web/popad/0"
        start()
        val second = ad()
        assertTrue(second !== first && second.isShowing)
        bridge(second).clickPopClose("{}")
        assertFalse(second.isShowing)
        // Closing through clickPopClose restores the served web/popad/1 address, not the value
        // seeded above.
        assertEquals(url, UserInfoManager.k_home_popad)
    }
}
