/*
 * Checks the customer service web page's URL and the chat opened through the Unicorn API from the
 * mine tab, the course detail and the 60-second detail screens. Unicorn here exposes openedSource
 * and userInfo as settable fields that hold the last launch. noChatYet clears both before each
 * test, so a value left over cannot pass an assertion. Each launch is told apart by its source
 * title, and the course screen also passes the course title as product detail.
 */
package com.solvotra.qudou.ui.user

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.qiyukf.unicorn.api.Unicorn
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import com.solvotra.qudou.manager.UserInfoManager
import com.solvotra.qudou.ui.course.CourseDetailsActivity
import com.solvotra.qudou.ui.course.CourseSixFreeDetailsActivity
import com.solvotra.qudou.ui.main.MainActivity
import com.solvotra.qudou.ui.main.MineFragment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The kefu web page, and the chat (the SDK's stand-in) opened from mine and from a course. */
class CustomerServiceActivityTest : AppTestBase() {

    @Before
    fun noChatYet() {
        Unicorn.openedSource = null
        Unicorn.userInfo = null
    }

    @Test
    fun loadsKefuPageWithToken() {
        anonymous()
        val a = launch<CustomerServiceActivity>()
        val token = UserInfoManager.token!!
        // The page URL is kefu_url with the token appended as a query: kefu_url "x" and token "t"
        // give "x?token=t".
        assertEquals(token.kefu_url + "?token=" + token.token, shadowOf(a.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun chatOpensFromMineAndFromCourse() {
        login()
        val main = launch<MainActivity>()
        main.findViewById<View>(R.id.tab_mine).performClick()
        settle()
        val mine = main.supportFragmentManager.fragments.first { it is MineFragment }
        mine.requireView().findViewById<View>(R.id.tv_service).performClick()
        assertEquals("个人中心_qudou-qq", Unicorn.openedSource!!.title)
        // userInfo data is a JSON array of key and value pairs carrying the user's name as
        // real_name.
        assertEquals("[{\"key\":\"real_name\",\"value\":\"晓雨\"}]", Unicorn.userInfo.data)
        val course = launch<CourseDetailsActivity>("id" to "101")
        // Clicking only after the title shows means the detail has loaded, and the product title
        // is taken from it.
        waitFor("course") { texts(course.window.decorView).contains("恋爱沟通的12堂必修课") }
        course.findViewById<View>(R.id.tv_service).performClick()
        assertEquals("课程详情页_qudou-qq", Unicorn.openedSource!!.title)
        assertEquals("恋爱沟通的12堂必修课", Unicorn.openedSource!!.productDetail.title)
        // Cleared so the next check proves the 60-second screen sets user info itself rather than
        // leaving the earlier value.
        Unicorn.userInfo = null
        val sixty = launch<CourseSixFreeDetailsActivity>("id" to "622")
        waitFor("60-second item") { sixty.findViewById<TextView>(R.id.tv_title).text.isNotEmpty() }
        sixty.findViewById<View>(R.id.tv_service).performClick()
        assertEquals("60秒详情页_qudou-qq", Unicorn.openedSource!!.title)
        assertEquals("[{\"key\":\"real_name\",\"value\":\"晓雨\"}]", Unicorn.userInfo.data)
    }
}
