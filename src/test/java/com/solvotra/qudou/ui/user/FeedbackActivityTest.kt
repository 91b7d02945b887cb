/*
 * Submits feedback from FeedbackActivity and checks both outcomes: a complete form closes with
 * RESULT_OK and a thanks toast, and an incomplete one shows a toast naming the first missing part
 * and stays open. The refusal test relies on the reason check running before the content check.
 */
package com.solvotra.qudou.ui.user

import android.app.Activity
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Feedback with a reason, content and contact; no reason or no content is refused. */
class FeedbackActivityTest : AppTestBase() {

    private fun FeedbackActivity.submit() = findViewById<TextView>(R.id.tv_submit).performClick()

    @Test
    fun sendsReasonContentAndContact() {
        login()
        val a = launch<FeedbackActivity>()
        a.findViewById<RadioButton>(R.id.rb_3).performClick()
        a.findViewById<EditText>(R.id.edit_message).setText("希望增加倍速播放")
        a.findViewById<EditText>(R.id.edit_account).setText("wx_xiaoyu")
        a.submit()
        // Finishing is the sign that the feedback was sent.
        waitFor("sent") { a.isFinishing }
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }

    @Test
    fun refusesMissingReasonThenMissingContent() {
        anonymous()
        val a = launch<FeedbackActivity>()
        a.findViewById<EditText>(R.id.edit_message).setText("闪退")
        a.submit()
        assertEquals("请选择原因", ShadowToast.getTextOfLatestToast())
        // With a reason picked and the text cleared, the failure moves on to the content check.
        a.findViewById<RadioButton>(R.id.rb_1).performClick()
        a.findViewById<EditText>(R.id.edit_message).setText("")
        a.submit()
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast())
        // settle runs any queued work, so a late close would still show in the isFinishing check.
        settle()
        assertFalse(a.isFinishing)
    }
}
