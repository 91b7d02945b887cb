/*
 * Starts MainActivity, taps the recommendation page's first banner and feeds the intent it starts
 * back into the same activity with newIntent. This moves the home pager to the category it names,
 * 婚姻家庭 with catId 6. That category page's sub-tabs filter its list, and pull-to-refresh fetches it
 * again, which shows up as a learner count that changed on the server.
 */
package com.solvotra.qudou.ui.main

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import com.solvotra.qudou.manager.UserInfoManager
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A home category page, reached through a link that names it. */
class HomeChild2FragmentTest : AppTestBase() {
    @Test
    fun categoryLinkOpensPageWithSubTabsAndPullToRefresh() {
        login()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first()
        waitFor("recommendation page") { home.childFragmentManager.fragments.any { it is HomeChildFragment && it.view != null } }
        val recommend = home.childFragmentManager.fragments.filterIsInstance<HomeChildFragment>().first()
        recommend.requireView().findViewById<View>(R.id.iv_banner1).performClick()
        // newIntent delivers the banner's intent to the running activity instead of starting a
        // second one. HomeChildFragmentTest shows this banner starts MainActivity with DATA 0 and
        // id 6.
        controller.newIntent(nextStarted(main)!!)
        settle()
        val pager = home.requireView().findViewById<ViewPager>(R.id.viewPager)
        assertEquals("婚姻家庭", pager.adapter!!.getPageTitle(pager.currentItem))

        // single fails if no category page, or more than one, has catId 6.
        val v = home.childFragmentManager.fragments.filterIsInstance<HomeChild2Fragment>().single { it.catId == "6" }.requireView()
        val tabs = v.findViewById<RecyclerView>(R.id.recyclerViewTab)
        val list = v.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("category 6") { texts(tabs) == listOf("全部", "夫妻相处", "婆媳关系") }
        assertTrue(texts(list).contains("婚姻保鲜的日常练习"))
        tap(tabs, "婆媳关系")
        waitFor("sub-tab 62") { !texts(list).contains("婚姻保鲜的日常练习") }
        assertEquals("婆媳相处的智慧", texts(list)[0])
        // After the tap only the third tab, 婆媳关系, is selected.
        assertEquals(listOf(false, false, true), (0 until tabs.childCount).map { tabs.getChildAt(it).findViewById<TextView>(R.id.tv_name).isSelected })

        // SendPlayInfo/114 raises the server's count, but the list keeps showing 2600 until it is
        // fetched again.
        call("SendPlayInfo/114", UserInfoManager.token!!.token)
        assertTrue(texts(list).any { it.startsWith("2600人在学") })
        v.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).autoRefresh()
        // The main looper is idled one second so the refresh started by autoRefresh can run and
        // load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor("refreshed") { texts(list).any { it.startsWith("2601人在学") } }
        // The refreshed list keeps the 婆媳关系 sub-tab, so 婚姻保鲜的日常练习 stays out.
        assertFalse(texts(list).contains("婚姻保鲜的日常练习"))
    }
}
