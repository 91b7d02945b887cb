/*
 * Drives RankingActivity through its id extra, where each id picks a list with its own title and
 * rows. Id 1 is the ranking with sort tabs, and id 6 is the live list with two tabs. Rows are read
 * from the CourseAdapter's listData, not from views, so the checks don't depend on layout. Every
 * tab click waits for the row ids to change. Further tests cover the back-to-top button and the
 * server error shown to an anonymous user.
 */
package com.solvotra.qudou.ui.course

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import com.solvotra.qudou.adapter.CourseAdapter
import com.solvotra.qudou.entity.Course
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** The lists by id, the ranking's sort tabs, the live tabs and back-to-top. */
class RankingActivityTest : AppTestBase() {

    private fun RankingActivity.rows(): List<Course> =
        (findViewById<RecyclerView>(R.id.recyclerView).adapter as CourseAdapter).listData

    private fun RankingActivity.title() = findViewById<TextView>(R.id.tv_titleBar_title).text.toString()

    /** Launches list [id] and waits for its first rows. */
    private fun open(id: String): RankingActivity {
        val a = launch<RankingActivity>("id" to id)
        waitFor("list $id") { a.rows().isNotEmpty() }
        return a
    }

    /**
     * The ids are captured before the click and the test waits until they differ. A tab that gives
     * back the same order would make the wait fail, so each tab pressed here must change the rows.
     */
    private fun RankingActivity.clickAndWait(id: Int) {
        val before = rows().map { it.id }
        findViewById<View>(id).performClick()
        waitFor("reload") { rows().map { it.id } != before }
    }

    @Test
    fun listsByIdShowTheirCourses() {
        login()
        val learned = open("2")
        assertEquals("已学", learned.title())
        assertEquals(listOf("104", "101"), learned.rows().map { it.id })
        assertTrue(texts(learned.window.decorView).contains("恋爱沟通的12堂必修课"))
        assertEquals(listOf("106", "103"), open("3").rows().map { it.id })
        assertEquals(listOf("104", "109", "123", "120", "115"), open("4").rows().map { it.id })
        assertEquals("vip免费", open("5").title())
        val classroom = open("7")
        assertEquals("乐果教室", classroom.title())
        assertEquals(listOf("110", "119", "125", "122"), classroom.rows().map { it.id })
    }

    @Test
    fun rankingTabsSendTheirSortAndRowsFollow() {
        anonymous()
        val a = open("1")
        assertEquals("课程排行榜", a.title())
        val sales = a.rows().map { it.course_sale.toInt() }
        // The default ranking orders rows by course_sale, highest first.
        assertEquals(sales.sortedDescending(), sales)
        // The first text in the list is the rank number, 1.
        assertEquals("1", texts(a.findViewById(R.id.recyclerView))[0])
        a.clickAndWait(R.id.tv_hot)
        assertEquals(listOf("101", "110", "103"), a.rows().take(3).map { it.id })
        assertTrue(a.findViewById<View>(R.id.tv_hot).isSelected)
        // The first press on price puts ¥99.00 first, and a second press reverses the order so 免费
        // comes first.
        a.clickAndWait(R.id.tv_price)
        assertEquals("¥99.00", a.rows()[0].price)
        a.clickAndWait(R.id.tv_price)
        assertEquals("免费", a.rows()[0].price)
        // Pressing sales deselects price. Pressing price afterwards keeps its last direction, with
        // 免费 first, instead of flipping to ¥99.00.
        a.clickAndWait(R.id.tv_sales)
        assertFalse(a.findViewById<View>(R.id.tv_price).isSelected)
        a.clickAndWait(R.id.tv_price)
        assertEquals("免费", a.rows()[0].price)
    }

    @Test
    fun liveHasRoomAndTheaterTabs() {
        anonymous()
        val a = open("6")
        assertEquals("乐果直播", a.title())
        assertEquals(listOf("121", "113"), a.rows().map { it.id })
        // The theater tab swaps the room rows 121 and 113 for 127 and 116 and becomes selected.
        a.clickAndWait(R.id.tv_theater)
        assertEquals(listOf("127", "116"), a.rows().map { it.id })
        assertTrue(a.findViewById<View>(R.id.tv_theater).isSelected)
    }

    @Test
    fun backToTopShowsWhenScrolledAndReturns() {
        anonymous()
        val a = open("1")
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        val top = a.findViewById<View>(R.id.layout_top)
        // assertNotEquals allows the hidden state to be either GONE or INVISIBLE.
        assertNotEquals(View.VISIBLE, top.visibility)
        list.smoothScrollToPosition(9)
        waitFor("back-to-top shown") { top.visibility == View.VISIBLE }
        top.performClick()
        // The click hides the button at once, with no wait.
        assertEquals(View.GONE, top.visibility)
    }

    @Test
    fun serverErrorIsShown() {
        anonymous()
        // The same id 2 that lists learned courses after login is refused for an anonymous user,
        // and the server's message appears as a toast.
        launch<RankingActivity>("id" to "2")
        waitFor("error toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
    }
}
