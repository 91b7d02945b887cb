/*
 * Drives CourseDetailsActivity against the stub server. It covers what course 101 shows,
 * collecting, following, tags, chapters, the buy dialog with its coupons and VIP route, the error
 * page for an unknown id, login prompts when nobody is logged in, and the play report. Effects are
 * checked on the server through the call-based helpers, not only on screen. open waits for the
 * title so each test starts with the course loaded. row forces a layout so list holders exist, and
 * dialog and dialogView read whichever dialog was shown last.
 */
package com.solvotra.qudou.ui.course

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import com.solvotra.qudou.entity.PayCallBack
import com.solvotra.qudou.manager.UserInfoManager
import com.solvotra.qudou.ui.main.MainActivity
import com.solvotra.qudou.ui.user.LoginActivity
import com.solvotra.qudou.ui.user.PayVIPActivity
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/** The course detail screen, its buy dialog and its player. */
class CourseDetailsActivityTest : AppTestBase() {

    private fun open(id: String, vararg extras: Pair<String, String>): CourseDetailsActivity {
        val a = launch<CourseDetailsActivity>("id" to id, *extras)
        // A non-empty title is the sign that the course answer has been applied.
        waitFor("course $id") { a.findViewById<TextView>(R.id.tv_title).text.isNotEmpty() }
        return a
    }

    private fun text(a: CourseDetailsActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun row(list: RecyclerView, i: Int): View {
        list.measure(0, 0)
        // Measure, then a 1000 x 4000 layout so the lists bind holders for the rows asked for;
        // otherwise the holder lookup returns null and the !! throws.
        list.layout(0, 0, 1000, 4000)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * The user's orders as the server lists them, each as a JSON object so fields can be read by
     * name.
     */
    private fun orders(token: String) = call("OrderList", token)["data"].asJsonObject["course_list"].asJsonObject["list"].asJsonArray
        .map { it.asJsonObject }

    /**
     * Collecting course 101 puts it first in this Ranking/3 list and uncollecting empties it, as
     * the collect checks below show.
     */
    private fun collected(token: String) = call("Ranking/3", token)["data"].asJsonObject["course_list"].asJsonObject["list"].asJsonArray

    private fun buy(a: CourseDetailsActivity) {
        a.findViewById<View>(R.id.tv_buy).performClick()
        // Settles so the dialog and whatever the tap set off have run before the dialog is read.
        settle()
    }

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun dialogView(id: Int): View = dialog().findViewById(id)

    @Test
    fun showsCourseAndActsOnIt() {
        login("13900000011")
        val token = UserInfoManager.token!!.token
        val a = open("101")
        val shown = texts(a.window.decorView)
        listOf("恋爱沟通的12堂必修课", "|共5节（已经更新完毕~）", "第5节 常见误区", "林晓", "听完第一节就用上了，和男朋友聊天顺畅多了。",
            "相关推荐", "约会中的聊天技巧", "购买课程").forEach { assertTrue(it, it in shown) }
        a.findViewById<View>(R.id.tab_comment).performClick()
        // Only the comment tab is selected after the tap.
        assertEquals(listOf(false, false, false, true), listOf(R.id.tab_home, R.id.tab_category, R.id.tab_ppt, R.id.tab_comment)
            .map { a.findViewById<View>(it).isSelected })

        a.findViewById<View>(R.id.tv_collect).performClick()
        waitFor("collected") { text(a, R.id.tv_collect) == "已收藏" }
        // The collect is checked on the server as well as on the button label.
        assertEquals("101", collected(token)[0].asJsonObject["id"].asString)
        a.findViewById<View>(R.id.tv_collect).performClick()
        waitFor("uncollected") { text(a, R.id.tv_collect) == "+收藏" }
        assertEquals(0, collected(token).size())

        a.findViewById<View>(R.id.tv_follow).performClick()
        waitFor("followed") { text(a, R.id.tv_follow) == "已关注" }
        assertEquals("1", call("LecturerList", token, "is_follow" to "1")["data"].asJsonObject["lecturers"].asJsonArray[0].asJsonObject["id"].asString)

        row(a.findViewById(R.id.recyclerViewTag), 0).findViewById<View>(R.id.tv_name).performClick()
        val tag = nextStarted(a)!!
        assertEquals(MainActivity::class.java.name, tag.component!!.className)
        // The tag opens MainActivity with DATA 0, the tag id "5" and zid "0".
        assertEquals(listOf(0, "5", "0"), listOf(tag.getIntExtra("DATA", -1), tag.getStringExtra("id"), tag.getStringExtra("zid")))

        row(a.findViewById(R.id.recyclerViewCourseDir), 1).performClick()
        waitFor("chapter 2") { text(a, R.id.tv_title) == "第2节 找到原因" }
        // Picking the second chapter reloads the screen with that chapter's title, and the top
        // image stays visible.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layout_topImage).visibility)

        buy(a)
        assertTrue(dialog().isShowing)
        dialogView(R.id.tv_submit).performClick()
        // Submitting the default choices makes one paid order, status "2", at the full ¥39.90, and
        // closes the dialog.
        waitFor("paid and closed") { !dialog().isShowing }
        val order = orders(token).single()
        assertEquals(listOf("101", "2", "¥39.90"), listOf("id", "status", "show_price").map { order[it].asString })
    }

    @Test
    fun buyDialogChoices() {
        login("13900000012")
        val token = UserInfoManager.token!!.token
        val a = open("101")
        buy(a)
        fun coupon(i: Int) = row(dialogView(R.id.recyclerViewTab) as RecyclerView, i).findViewById<TextView>(R.id.tv_name)
        assertEquals("不使用", coupon(0).text)
        // Picking coupon 1 and then "不使用" leaves no coupon, so the first order costs ¥39.90. The
        // second order uses coupon 1 and costs ¥29.90. The dialog reopens with "不使用" selected, so
        // the third order is full price again.
        coupon(1).performClick()
        coupon(0).performClick()
        dialogView(R.id.tv_submit).performClick()
        waitFor("first order") { orders(token).size == 1 && !dialog().isShowing }
        buy(a)
        coupon(1).performClick()
        dialogView(R.id.tv_submit).performClick()
        waitFor("second order") { orders(token).size == 2 && !dialog().isShowing }
        buy(a)
        assertTrue(coupon(0).isSelected)
        dialogView(R.id.tv_submit).performClick()
        waitFor("third order") { orders(token).size == 3 && !dialog().isShowing }
        assertEquals(listOf("¥39.90", "¥29.90", "¥39.90"), orders(token).map { it["show_price"].asString })
        assertEquals(listOf("2", "2", "2"), orders(token).map { it["status"].asString })

        buy(a)
        // The second row of the price list hides the coupon section. Submit then opens
        // PayVIPActivity with id "1" and SPM "course_101" and makes no order, so the count stays
        // at 3.
        row(dialogView(R.id.recyclerView) as RecyclerView, 1).performClick()
        assertEquals(View.GONE, dialogView(R.id.layout_coupon).visibility)
        dialogView(R.id.tv_submit).performClick()
        val vip = nextStarted(a)!!
        assertEquals(PayVIPActivity::class.java.name, vip.component!!.className)
        assertEquals("1", vip.getStringExtra("id"))
        assertEquals("course_101", vip.getStringExtra("SPM"))
        assertEquals(3, orders(token).size)
    }

    @Test
    fun unknownCourseShowsServerMessageAndRetries() {
        anonymous()
        val a = launch<CourseDetailsActivity>("id" to "999")
        // The safe call covers the time before the error view exists.
        waitFor("error") { a.findViewById<TextView>(R.id.tv_error)?.isShown == true }
        assertEquals("课程不存在", text(a, R.id.tv_error))
        assertEquals(View.GONE, a.findViewById<View>(R.id.layout_content).visibility)
        a.findViewById<View>(R.id.tv_reload).performClick()
        // Reload shows the loading layout at once, before the new answer arrives.
        assertTrue(a.findViewById<View>(R.id.layout_loading).isShown)
        waitFor("error again") { a.findViewById<TextView>(R.id.tv_error)?.isShown == true }
    }

    @Test
    fun loggedOutActionsAskForLogin() {
        anonymous()
        val a = open("101")
        // Each of the five actions toasts "请先登录" and starts LoginActivity. nextStarted takes the
        // intent off Robolectric's queue, so each pass sees only its own.
        for (id in listOf(R.id.tv_collect, R.id.tv_follow, R.id.tv_comment, R.id.tv_buy, R.id.iv_image)) {
            a.findViewById<View>(id).performClick()
            assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
            assertEquals(LoginActivity::class.java.name, nextStarted(a)!!.component!!.className)
        }
        assertEquals(listOf("+收藏", "+关注"), listOf(text(a, R.id.tv_collect), text(a, R.id.tv_follow)))
        // No buy dialog opened for the logged-out buy tap.
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)

        // Reloaded after a payment as a VIP, for whom the course is free: the button no longer buys.
        login()
        // This is the event PayHelp posts after paying; the screen reloads on it, now for the
        // logged-in user.
        EventBus.getDefault().post(PayCallBack(true))
        waitFor("reloaded as bought") { text(a, R.id.tv_buy) != "购买课程" }
        a.findViewById<View>(R.id.tv_buy).performClick()
        // Once bought, the buy button starts no screen and opens no dialog.
        assertEquals(null, nextStarted(a))
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    @Test
    fun playingReportsToServer() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        login("13900000013")
        val token = UserInfoManager.token!!.token
        // The zid extra is what the player reports along with the course id.
        val a = open("101", "zid" to "1011")
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.jzvdStd).visibility)
        fun learned() = call("Ranking/2", token)["data"].asJsonObject["course_list"].asJsonObject["list"].asJsonArray
        // CourseVideoPlayer.startVideo sends SendPlayInfo once playback starts; the server then
        // lists course 101 in Ranking/2.
        waitFor("play report") { learned().size() == 1 }
        assertEquals("101", learned()[0].asJsonObject["id"].asString)
    }
}
