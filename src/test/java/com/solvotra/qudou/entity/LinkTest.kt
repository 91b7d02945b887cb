/*
 * Calls Link.goLink for each type from 1 to 11 on a bare Activity and reads back what it started
 * through opened, which prints the target class and its sorted extras. go builds a Link from a
 * type, a link (default "12") and a title. The test runs anonymous first so that a token with
 * ask_url exists. It logs in only at the end, to show that type 8 then leads to CouponActivity
 * instead of LoginActivity.
 */
package com.solvotra.qudou.entity

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.manager.UserInfoManager
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

/** Link.goLink: the screen each link type opens; the coupon link asks for a login first. */
class LinkTest : AppTestBase() {
    @Test
    fun eachTypeOpensItsScreen() {
        anonymous()
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The anonymous token's ask_url is the page that type 1 with the title 专家咨询, and type 10,
        // open in WebActivity.
        val ask = UserInfoManager.token!!.ask_url
        fun go(type: String, link: String = "12", title: String = "标题") = Link("", link, title, type).goLink(a).let { opened(a) }

        assertEquals("CourseDetailsActivity id=12", go("1"))
        assertEquals("WebActivity TITLE=专家咨询 id=$ask", go("1", title = "专家咨询"))
        assertEquals("LecturerDetailActivity id=12", go("2"))
        assertEquals("MainActivity DATA=0 id=12", go("3"))
        assertEquals("RankingActivity id=12", go("4"))
        assertEquals("WebActivity TITLE=标题 id=http://h/a", go("5", "http://h/a"))
        assertEquals("android.intent.action.VIEW http://h/a", go("6", "http://h/a"))
        assertEquals("MainActivity DATA=2", go("7"))
        assertEquals("LoginActivity", go("8"))
        // Type 9 starts nothing; the clipboard and toast checks that follow show it copied the
        // link and toasted the title.
        assertNull(go("9", "qudou_kefu", "客服微信号已复制"))
        assertEquals("qudou_kefu", (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        assertEquals("客服微信号已复制", ShadowToast.getTextOfLatestToast())
        assertEquals("WebActivity TITLE=标题 id=$ask", go("10"))
        // Type 11 starts no screen.
        assertNull(go("11"))
        login()
        assertEquals("CouponActivity", go("8"))
    }
}
