/*
 * Opens CommentActivity as a user would: from course 101's detail screen, building the activity
 * from the intent that screen started. Each test logs in with its own number. firstComment asks
 * the server for course 101's info and returns the content of its first comment, which shows
 * whether a comment reached the course. A filled comment finishes the screen with RESULT_OK and
 * comes back first. An empty one is refused with a toast and leaves the server's first comment
 * unchanged.
 */
package com.solvotra.qudou.ui.course

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import com.solvotra.qudou.manager.UserInfoManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Commenting on a course, opened from its detail screen. */
class CommentActivityTest : AppTestBase() {

    private fun openFromDetail(): CommentActivity {
        val detail = launch<CourseDetailsActivity>("id" to "101")
        // The title is filled only when the course answer has arrived, so the comment button is
        // tapped on a loaded screen.
        waitFor("course") { detail.findViewById<TextView>(R.id.tv_title).text.isNotEmpty() }
        detail.findViewById<View>(R.id.tv_comment).performClick()
        val intent: Intent = nextStarted(detail)!!
        return Robolectric.buildActivity(CommentActivity::class.java, intent).setup().get()
    }

    private fun firstComment(token: String) =
        call("CourseInfo/101/0", token)["data"].asJsonObject["comments"].asJsonArray[0].asJsonObject["content"].asString

    @Test
    fun commentReachesTheCourse() {
        login("13900000021")
        val a = openFromDetail()
        assertEquals("恋爱沟通的12堂必修课", a.findViewById<TextView>(R.id.tv_name).text.toString())
        a.findViewById<EditText>(R.id.edit_message).setText("讲得真好")
        a.findViewById<View>(R.id.tv_submit).performClick()
        waitFor("sent") { a.isFinishing }
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals("讲得真好", firstComment(UserInfoManager.token!!.token))
    }

    @Test
    fun emptyCommentIsRefused() {
        login("13900000022")
        val a = openFromDetail()
        // Taken before the tap, so the later comparison shows that nothing new was stored.
        val before = firstComment(UserInfoManager.token!!.token)
        a.findViewById<View>(R.id.tv_submit).performClick()
        // Gives any request the tap might have sent time to arrive before the toast and the server
        // are checked.
        settle()
        assertEquals("请输入评价内容", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        assertEquals(before, firstComment(UserInfoManager.token!!.token))
    }
}
