/*
 * Opens the lecturer list without logging in and waits for five lecturers. Tapping the second
 * row's ask button shows a dialog of five categories, and picking the third one closes the dialog.
 * It then starts LectureAskActivity with that lecturer's id and name and the category's id and
 * label.
 */
package com.solvotra.qudou.ui.course

import android.app.Dialog
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** The lecturers to ask, and the category picked before asking. */
class LectureAskListActivityTest : AppTestBase() {

    @Test
    fun pickingCategoryOpensQuestionForm() {
        anonymous()
        val a = launch<LectureAskListActivity>()
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("lecturers") { list.adapter!!.itemCount == 5 }
        settle()
        // The first two texts are the first row's name and title, which confirms the row order
        // before the second row is used.
        assertEquals(listOf("林晓", "情感咨询师,婚恋专家"), texts(list).take(2))
        list.getChildAt(1).findViewById<View>(R.id.tv_ask).performClick()
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        val cats = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        settle()
        assertEquals(listOf("恋爱困惑", "婚姻矛盾", "亲子沟通", "情绪压力", "职场表达"), texts(cats))
        // Position 2 is the third category, 亲子沟通. Its id 3 must reach the form as zid, with the
        // label as DATA.
        cats.getChildAt(2).performClick()
        assertFalse(dialog.isShowing)
        val next = nextStarted(a)!!
        assertEquals(LectureAskActivity::class.java.name, next.component!!.className)
        assertEquals("2", next.getStringExtra("id"))
        assertEquals("周明远", next.getStringExtra("NAME"))
        assertEquals("3", next.getStringExtra("zid"))
        assertEquals("亲子沟通", next.getStringExtra("DATA"))
    }
}
