/*
 * Logs in, opens the list of owned courses and waits for its two rows. Their order is checked by
 * the index of each title in the collected texts. Clicking the first row must start
 * CourseDetailsActivity with id 105.
 */
package com.solvotra.qudou.ui.course

import androidx.recyclerview.widget.RecyclerView
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** My courses, a paged list whose rows open the course. */
class CoursesActivityTest : AppTestBase() {

    @Test
    fun listsOwnedCoursesAndOpensOne() {
        login()
        val a = launch<CoursesActivity>()
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("my courses") { list.adapter!!.itemCount == 2 }
        settle()
        val shown = texts(list)
        assertEquals(0, shown.indexOf("异地恋经营指南"))
        assertTrue(shown.indexOf("走出暧昧期：如何确认关系") > 0)
        list.getChildAt(0).performClick()
        val next = nextStarted(a)!!
        assertEquals(CourseDetailsActivity::class.java.name, next.component!!.className)
        assertEquals("105", next.getStringExtra("id"))
    }
}
