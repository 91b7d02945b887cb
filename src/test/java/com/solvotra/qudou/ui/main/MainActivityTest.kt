/*
 * Drives MainActivity under Robolectric through its bottom tabs, the back key and the intents it
 * accepts, checking which content fragment is visible. start builds the activity and waits until
 * the home fragment's pager has an adapter, so later pager reads find pages. tab and intent settle
 * after each action, so the assertions see the fragment transaction it caused. The tab pages are
 * fetched again from the test server through the URL each web view last loaded.
 */
package com.solvotra.qudou.ui.main

import android.content.Intent
import android.view.View
import android.webkit.WebView
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import com.solvotra.qudou.manager.UserInfoManager
import com.zhusx.core.widget.view._ViewPager
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.net.URL

/** The main screen's tabs and back-to-exit; switchTab and the DATA intents. */
class MainActivityTest : AppTestBase() {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Read through the controller on every use, so it only works after start has run.
     */
    private val main get() = controller.get()

    private fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // homePage and the category checks read currentItem and child fragments, and these are
        // absent until the adapter is set.
        waitFor("home page") { home().view?.findViewById<_ViewPager>(R.id.viewPager)?.adapter != null }
    }

    private fun home() = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
    /**
     * single throws on zero or on two visible fragments in the container, so every call also
     * proves the previous tab was hidden.
     */
    private fun shown() = main.supportFragmentManager.fragments.single { it.id == R.id.layout_content && !it.isHidden }
    private fun homePage() = home().requireView().findViewById<_ViewPager>(R.id.viewPager).currentItem
    private fun tab(id: Int) = main.findViewById<View>(id).performClick().also { settle() }
    /**
     * newIntent delivers the intent to the running activity rather than starting a new one.
     */
    private fun intent(i: Intent) = controller.newIntent(i).also { settle() }

    /** The page the shown tab's web view loaded, as the server serves it. */
    private fun page() = URL(shadowOf(shown().requireView().findViewById<WebView>(R.id.webView)).lastLoadedUrl).readText()

    @Test
    fun tabsShowTheirPagesAndBackTwiceExits() {
        val user = login()
        start()
        tab(R.id.tab_plan)
        assertTrue(shown() is PlanFragment)
        assertTrue(page().contains(user.other_name + "，你已学习"))
        tab(R.id.tab_vip)
        assertTrue(shown() is VipFragment)
        assertTrue(page().contains("VIP有效期至 "))
        tab(R.id.tab_mine)
        assertTrue(texts(shown().requireView()).contains(user.other_name))
        tab(R.id.tab_home)
        assertTrue(shown() is HomeFragment)

        // The first press only shows the toast and keeps the activity; the second finishes it.
        main.onBackPressed()
        assertEquals("再次点击退出", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun noVipUrlHidesVipTabAndIntentsPickTabsAndCategories() {
        anonymous()
        // An empty vip_url is the case that hides the VIP tab; copy keeps the rest of the
        // anonymous token.
        UserInfoManager.token = UserInfoManager.token!!.copy(vip_url = "")
        start()
        assertEquals(View.GONE, main.findViewById<View>(R.id.tab_vip).visibility)
        // With the VIP tab gone, index 3 still reaches mine and 1 still reaches plan, so switchTab
        // indexes do not shift.
        main.switchTab(3).also { settle() }
        assertTrue(shown() is MineFragment)
        main.switchTab(1).also { settle() }
        assertTrue(shown() is PlanFragment)

        intent(Intent().putExtra("DATA", 3))
        assertTrue(shown() is MineFragment)
        // Category 7 is page 3, built when moved to; category 6 is page 2, built then beside it.
        for ((id, sid, inSub, notInSub) in listOf(listOf("7", "72", "如何和青春期孩子说话", "睡前故事的力量"),
                listOf("6", "62", "婆媳相处的智慧", "婚姻保鲜的日常练习"))) {
            intent(Intent().putExtra("DATA", 0).putExtra("id", id).putExtra("zid", sid))
            assertTrue(shown() is HomeFragment)
            // The pager page is the category id minus 4: "7" gives page 3 and "6" gives page 2.
            assertEquals(id.toInt() - 4, homePage())
            val category = home().childFragmentManager.fragments.filterIsInstance<HomeChild2Fragment>().single { it.catId == id }.requireView()
            // The sub-tab given as zid shows one of its own titles and not a title from another
            // sub-tab of the same category.
            waitFor("sub-tab $sid") { texts(category).contains(inSub) && !texts(category).contains(notInSub) }
        }
        // An intent without DATA sends the home pager back to page 0.
        intent(Intent())
        assertEquals(0, homePage())
    }
}
