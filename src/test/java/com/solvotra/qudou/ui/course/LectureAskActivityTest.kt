/*
 * Launches the question form with a lecturer id, a name, a category id and a category label, and
 * checks the greeting built from the name and label. A blank question is refused with a toast and
 * the screen stays open. A filled question and phone number finish the screen with a confirmation
 * toast naming the lecturer and a RESULT_OK result.
 */
package com.solvotra.qudou.ui.course

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The question form; an empty question is refused, a filled one is sent. */
class LectureAskActivityTest : AppTestBase() {

    @Test
    fun refusesEmptyQuestionThenSubmits() {
        login()
        val a = launch<LectureAskActivity>("id" to "2", "NAME" to "周明远", "zid" to "3", "DATA" to "亲子沟通")
        assertEquals("hi,我是周明远，想请问关于\"亲子沟通\"的什么问题呢", a.findViewById<TextView>(R.id.tv_name).text.toString())
        // Two spaces, not an empty string: text that is only whitespace is refused like empty
        // text.
        a.findViewById<EditText>(R.id.edit_message).setText("  ")
        a.findViewById<TextView>(R.id.tv_submit).performClick()
        settle()
        assertEquals("请详细描述您的问题、困惑", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        a.findViewById<EditText>(R.id.edit_message).setText("孩子不愿意和我说话怎么办")
        a.findViewById<EditText>(R.id.edit_phone).setText("13800000001")
        a.findViewById<TextView>(R.id.tv_submit).performClick()
        // The submission takes a round trip, so the test waits for finishing instead of checking
        // it at once.
        waitFor("submitted") { a.isFinishing }
        assertEquals("提问已提交，周明远老师会尽快回复您", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }
}
