/*
 * Exercises the mine tab: the header for a logged-in or anonymous user, the menu rows and the
 * screen each opens, the push switch, the update check, the protocol rows and copying the agent
 * string. open launches MainActivity, waits for the protocol before tapping the tab, and keeps the
 * fragment's view in v for the helpers. opens clicks a view and reports the class of the next
 * started activity. state posts the event the fragment listens for and reads its two user lines,
 * so changes made to UserInfoManager show without reopening the tab.
 */
package com.solvotra.qudou.ui.main

import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import com.solvotra.qudou.manager.UserInfoManager
import com.solvotra.qudou.ui.course.CoursesActivity
import com.solvotra.qudou.ui.user.*
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The mine tab inside the main screen. */
class MineFragmentTest : AppTestBase() {

    private lateinit var main: MainActivity
    private lateinit var v: View

    private fun open() {
        main = launch()
        // Waiting for the protocol means the home load has finished before the tab is shown; the
        // protocol rows checked later are built from it.
        waitFor("home") { UserInfoManager.protocol != null }
        main.findViewById<View>(R.id.tab_mine).performClick()
        // isShown is true only once the fragment's view is attached and visible, not merely added.
        waitFor("mine tab") { main.supportFragmentManager.fragments.any { it is MineFragment && it.view?.isShown == true } }
        v = main.supportFragmentManager.fragments.first { it is MineFragment }.requireView()
    }

    private fun text(id: Int) = v.findViewById<TextView>(id).text.toString()

    /** The screen a click on [id] opens. */
    private fun opens(id: Int): String? {
        v.findViewById<View>(id).performClick()
        return nextStarted(main)?.component?.className
    }

    /** The user section after the login event. */
    private fun state(): List<String> {
        // The fragment redraws its user section on this event, so the reads below reflect the user
        // set just before.
        EventBus.getDefault().post("12131")
        return listOf(text(R.id.tv_desc), text(R.id.tv_sync))
    }

    @Test
    fun headerMenuSwitchUpdateProtocolsAndHeaders() {
        login()
        open()
        assertEquals("晓雨", text(R.id.tv_name))
        assertTrue(text(R.id.tv_desc).startsWith("VIP有效期至: 20"))
        assertEquals("查看权益", text(R.id.tv_sync))
        // Three menu rows and the avatar are checked in one pass, pairing each view id with the
        // activity it should open.
        assertEquals(listOf(OrderActivity::class, CouponActivity::class, CoursesActivity::class, UserInfoActivity::class).map { it.java.name },
            listOf(R.id.tv_order, R.id.tv_coupon, R.id.tv_courses, R.id.iv_header).map { opens(it) })

        // Reset so only toasts from the two switch clicks are counted.
        ShadowToast.reset()
        v.findViewById<View>(R.id.switch1).performClick()
        assertTrue(UserInfoManager.isOffPushGoods)
        v.findViewById<View>(R.id.switch1).performClick()
        assertFalse(UserInfoManager.isOffPushGoods)
        assertEquals(1, ShadowToast.shownToastCount()) // only on turning it off

        assertEquals("有更新", text(R.id.tv_update))
        v.findViewById<View>(R.id.tv_update).performClick()
        // With the update label showing, a click opens the new-version dialog.
        assertEquals("发现新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        val rows = v.findViewById<RecyclerView>(R.id.rv_more_item)
        assertEquals(listOf("用户协议", "隐私政策", "VIP服务协议"), texts(rows))
        rows.getChildAt(2).performClick()
        val web = nextStarted(main)!!
        // The third row opens the web screen with the title as EXTRA_TITLE and the article URL,
        // built on the test server's base URL, under "id".
        assertEquals(listOf("VIP服务协议", server.url() + "web/article/3"), listOf(web.getStringExtra(Intent.EXTRA_TITLE), web.getStringExtra("id")))

        v.findViewById<View>(R.id.tv_title).performClick()
        val clip = main.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // Clicking the title copies an agent string; it must name the package and must not contain
        // the session token.
        assertTrue(clip, clip.startsWith("App_Agent:platform=android,package_name=com.solvotra.zhishi"))
        assertFalse(clip, clip.contains(UserInfoManager.token!!.token))
    }

    @Test
    fun loginFirstAndEachVipState() {
        anonymous()
        open()
        assertEquals("注册/登录", text(R.id.tv_name))
        // Anonymous, each of these five views leads to LoginActivity.
        assertEquals(List(5) { LoginActivity::class.java.name }, listOf(R.id.tv_name, R.id.tv_order, R.id.tv_coupon, R.id.tv_courses, R.id.tv_sync).map { opens(it) })

        login("13800000002")
        // Each phone number logs in a user in another VIP state: an expired VIP here, one who
        // never bought it next.
        assertEquals(listOf("尊贵的用户，您的VIP已到期", "立即续费"), state())
        login("13900000003")
        assertEquals(listOf("开通VIP享受150节免费课程", "开通VIP"), state())
        // For a user without VIP the sync button leads to MainActivity.
        assertEquals(MainActivity::class.java.name, opens(R.id.tv_sync))
        // An empty phone number is the case that asks to bind a phone, and the button then opens
        // UserInfoActivity.
        UserInfoManager.user = UserInfoManager.user!!.copy(mobile_phone = "")
        assertEquals(listOf("登录手机号，同步订单和优惠券", "去同步"), state())
        assertEquals(UserInfoActivity::class.java.name, opens(R.id.tv_sync))
    }
}
