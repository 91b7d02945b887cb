/*
 * Calls the JavaScript interface registered as "zt" straight from Kotlin, first on a WebActivity
 * page and then on the plan tab inside MainActivity. In the page test, go runs one call and
 * returns opened(web). That result is compared with strings such as "CourseDetailsActivity id=101
 * zid=null", or with null where nothing opens. The calls are made first with only an anonymous
 * token, where the account-only ones lead to LoginActivity, and then again after login(). The tab
 * test checks that a category call brings the home tab forward on the matching pager page, and
 * that clickOnHome switches tabs without finishing MainActivity.
 */
package com.solvotra.qudou.utils

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import com.solvotra.qudou.manager.UserInfoManager
import com.solvotra.qudou.ui.main.HomeFragment
import com.solvotra.qudou.ui.main.MainActivity
import com.solvotra.qudou.ui.main.PlanFragment
import com.solvotra.qudou.ui.user.WebActivity
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Each call of the JS bridge "zt", from a web page and from the plan tab. */
class JsToAndroidTest : AppTestBase() {
    /**
     * Fetches the object the WebView exposes to page script under "zt", so its methods run as a
     * page would call them.
     */
    private fun bridge(root: View) = shadowOf(root.findViewById<WebView>(R.id.webView)).getJavascriptInterface("zt") as JsToAndroid

    @Test
    fun webPageCallsOpenTheirScreensLoginFirstWhereNeeded() {
        anonymous()
        val ask = UserInfoManager.token!!.ask_url
        // Opens a new page on each call; the first page finishes after clickOnCategory, so the
        // last check opens another.
        fun page() = launch<WebActivity>(Intent.EXTRA_TITLE to "计划", "id" to UserInfoManager.token!!.plan_url)
        val web = page()
        val zt = bridge(web.window.decorView)
        fun go(call: JsToAndroid.() -> Unit) = zt.call().let { opened(web) }

        // Pop-up calls open nothing and leave k_home_popad unset.
        assertNull(go { clickPopShow("{}") })
        assertNull(go { clickPopCloses("{}") })
        assertNull(go { clickPopClose("{}") })
        assertNull(UserInfoManager.k_home_popad)
        assertEquals("LectureAskListActivity", go { clickGoAskLecturer("{}") })
        assertEquals("LoginActivity", go { clickGoLogin("{}") })
        assertEquals("LoginActivity", go { clickGoBonus("{}") })
        // id and zid go from the JSON into the extras; a missing zid gives null, and a missing id
        // opens nothing.
        assertEquals("CourseDetailsActivity id=101 zid=null", go { clickGoCourse("""{"id":"101"}""") })
        assertEquals("CourseDetailsActivity id=101 zid=3", go { clickGoCourse("""{"id":"101","zid":"3"}""") })
        assertNull(go { clickGoCourse("{}") })
        assertEquals("LecturerDetailActivity id=2", go { clickGoLecDetails("""{"tid":"2"}""") })
        // is_follow 0 opens the list anonymously with DATA=0; is_follow 1 needs an account.
        assertEquals("LecturerListActivity DATA=0", go { clickGoTutorList("""{"is_follow":"0"}""") })
        assertEquals("LoginActivity", go { clickGoTutorList("""{"is_follow":"1"}""") })
        // Opens the ask_url page under the title 专家咨询.
        assertEquals("WebActivity TITLE=专家咨询 id=$ask", go { clickGoAsk("{}") })
        // Tabs 1 and 3 open rankings anonymously; tab 2 needs an account.
        assertEquals("RankingActivity id=1", go { clickGoTab("""{"id":"1"}""") })
        assertEquals("LoginActivity", go { clickGoTab("""{"id":"2"}""") })
        assertEquals("RankingActivity id=3", go { clickGoFollow("{}") })
        assertEquals("LoginActivity", go { clickGoVipSale("{}") })
        assertEquals("LauncherUI", go { clickOpenWx("{}") })

        login()
        assertEquals("CouponActivity", go { clickGoBonus("{}") })
        assertEquals("LecturerListActivity DATA=1", go { clickGoTutorList("""{"is_follow":"1"}""") })
        assertEquals("RankingActivity id=2", go { clickGoTab("""{"id":"2"}""") })
        // spm and id are passed on as extras.
        assertEquals("PayVIPActivity SPM=vip_page id=1", go { clickGoVipSale("""{"id":"1","spm":"vip_page"}""") })
        // Without cat_name nothing opens and the page stays. With cat_name, MainActivity gets 6 as
        // both DATA and id, and the page finishes.
        assertNull(go { clickOnCategory("""{"cat_id":6}""") })
        assertFalse(web.isFinishing)
        assertEquals("MainActivity DATA=6 id=6", go { clickOnCategory("""{"cat_id":6,"cat_name":"婚姻家庭"}""") })
        assertTrue(web.isFinishing)

        val other = page()
        bridge(other.window.decorView).clickOnHome()
        assertEquals("MainActivity DATA=0", opened(other))
        assertTrue(other.isFinishing)
    }

    @Test
    fun planTabCallsSwitchMainTabs() {
        anonymous()
        val main = launch<MainActivity>()
        // The search hint marks that the home data has loaded.
        waitFor("home data") { main.findViewById<TextView>(R.id.tv_search)?.hint == "沟通" }
        // Clicks the plan tab and lets pending work run.
        fun tab() = main.findViewById<View>(R.id.tab_plan).performClick().also { settle() }
        tab()
        // single() fails unless exactly one fragment of each type is attached.
        val plan = main.supportFragmentManager.fragments.filterIsInstance<PlanFragment>().single()
        val home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        val pager = home.requireView().findViewById<ViewPager>(R.id.viewPager)
        val zt = bridge(plan.requireView())

        // Category 7 is expected to select pager page 3 and bring the home tab forward.
        zt.clickOnCategory("""{"cat_id":7,"cat_name":"亲子教育"}""")
        waitFor("category 7") { pager.currentItem == 3 }
        assertTrue(plan.isHidden && !home.isHidden)
        tab()
        assertFalse(plan.isHidden)
        // Inside MainActivity, clickOnHome only swaps tabs: the plan tab hides, home shows, and
        // the activity stays open.
        zt.clickOnHome()
        settle()
        assertTrue(plan.isHidden && !home.isHidden)
        assertFalse(main.isFinishing)
    }
}
