/*
 * Opens the lecturer list twice under one login. With no extras it shows all lecturers, with each
 * row's name, course and learner summary and title in order. With DATA set to 1 it shows only the
 * one followed lecturer. Tapping that row must start LecturerDetailActivity with id 1.
 */
package com.solvotra.qudou.ui.course

import androidx.recyclerview.widget.RecyclerView
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import org.junit.Assert.assertEquals
import org.junit.Test

/** The lecturer list, all or followed; a row opens the lecturer. */
class LecturerListActivityTest : AppTestBase() {

    private fun LecturerListActivity.list() = findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * open waits for at least one row and then settles, so callers can read texts and click
     * children straight away.
     */
    private fun open(vararg extras: Pair<String, String>): LecturerListActivity {
        val a = launch<LecturerListActivity>(*extras)
        waitFor("lecturers") { a.list().adapter!!.itemCount > 0 }
        settle()
        return a
    }

    @Test
    fun listsAllOrFollowedAndOpensDetail() {
        login()
        assertEquals(listOf("林晓", "已开21课 | 34092人学习", "情感咨询师,婚恋专家", "周明远"), texts(open().list()).take(4))
        val followed = open("DATA" to "1")
        assertEquals(1, followed.list().adapter!!.itemCount)
        assertEquals("林晓", texts(followed.list())[0])
        followed.list().getChildAt(0).performClick()
        val next = nextStarted(followed)!!
        assertEquals(LecturerDetailActivity::class.java.name, next.component!!.className)
        assertEquals("1", next.getStringExtra("id"))
    }
}
