/*
 * Opens a 60-second item and several courses, then checks that HistoryActivity lists them newest
 * first with a repeat moved to the top, and that rows reopen CourseDetailsActivity. open waits for
 * the title, so each visit ends before the next starts and the order is fixed.
 */
package com.solvotra.qudou.ui.user

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import com.solvotra.qudou.ui.course.CourseDetailsActivity
import com.solvotra.qudou.ui.course.CourseSixFreeDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** The courses and 60-second items opened, newest first, read back from SQLite. */
class HistoryActivityTest : AppTestBase() {

    private fun open(id: String, vararg extras: Pair<String, String>) {
        val a = launch<CourseDetailsActivity>("id" to id, *extras)
        waitFor("course $id") { a.findViewById<TextView>(R.id.tv_title).text.isNotEmpty() }
    }

    @Test
    fun listsOpenedCoursesNewestFirst() {
        anonymous()
        val sixty = launch<CourseSixFreeDetailsActivity>("id" to "622")
        waitFor("60-second item") { sixty.findViewById<TextView>(R.id.tv_title).text.isNotEmpty() }
        open("101")
        open("103")
        open("102", "zid" to "1022")
        // Opening 101 again makes it the newest, and it is listed once, not twice.
        open("101")
        val history = launch<HistoryActivity>()
        val list = history.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("history") { list.adapter!!.itemCount > 0 }
        // A 4000 px layout gives every row a view holder before findViewHolderForAdapterPosition
        // is called.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 4000)
        val names = (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tv_name).text.toString()
        }
        // The order is 101 (reopened), 102 shown by its lesson title because of zid, 103, then the
        // 60-second item opened first.
        assertEquals(listOf("恋爱沟通的12堂必修课", "第2节 找到原因", "吵架不伤感情的沟通法", "60秒学会温柔地说“不”"), names)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val next = nextStarted(history)!!
        assertEquals(CourseDetailsActivity::class.java.name, next.component!!.className)
        // The row keeps both the course id and the zid.
        assertEquals(listOf("102", "1022"), listOf(next.getStringExtra("id"), next.getStringExtra("zid")))
        // A 60-second row opens course detail too, which shows the item.
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        // The started intent is built into an activity to check the screen it leads to.
        val item = Robolectric.buildActivity(CourseDetailsActivity::class.java, nextStarted(history)).setup().get()
        waitFor("60-second item in course detail") { item.findViewById<TextView>(R.id.tv_title).text.toString() == "60秒学会温柔地说“不”" }
        assertTrue(texts(item.window.decorView).containsAll(listOf("林晓", "可免费学习")))
    }
}
