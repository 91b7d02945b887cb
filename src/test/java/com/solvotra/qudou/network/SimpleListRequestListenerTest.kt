/*
 * Checks paging on RankingActivity against the stub server, whose list has 36 items in pages of
 * 10. Pages are appended until the short fourth page, after which load-more is off. A
 * pull-to-refresh then brings back page 1 alone and turns load-more on again. loadMore idles the
 * main looper before and after SmartRefreshLayout.autoLoadMore, so the previous finish animation
 * is over and the new request has been sent.
 */
package com.solvotra.qudou.network

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import com.solvotra.qudou.adapter.CourseAdapter
import com.solvotra.qudou.ui.course.RankingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The paging rule (CourseEntity.hasNextPage: page against total) as the list listener applies it. */
class SimpleListRequestListenerTest : AppTestBase() {

    /**
     * Two seconds of virtual main-looper time, which covers the refresh layout's animations.
     */
    private fun animate() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /** Pulls up as a user would, once the last answer's animation is over; false when load-more is off. */
    private fun loadMore(refresh: SmartRefreshLayout): Boolean {
        animate()
        return refresh.autoLoadMore().also { animate() }
    }

    @Test
    fun appendsNextPagesAndStopsOnTheLast() {
        anonymous()
        val a = launch<RankingActivity>("id" to "1")
        val rows = (a.findViewById<RecyclerView>(R.id.recyclerView).adapter as CourseAdapter)
        val refresh = a.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
        waitFor("page 1") { rows.listData.size == 10 }
        val first = rows.listData.toList()
        assertTrue(loadMore(refresh))
        waitFor("page 2") { rows.listData.size == 20 }
        assertEquals(first, rows.listData.take(10))
        // Item positions keep counting across pages, so the first row of page 2 is "11".
        assertEquals("11", rows.listData[10].position)
        assertTrue(loadMore(refresh))
        waitFor("page 3") { rows.listData.size == 30 }
        assertTrue(loadMore(refresh))
        // 36 rows are three full pages plus 6; the fourth page reaches the total, so the next pull
        // returns false.
        waitFor("page 4") { rows.listData.size == 36 }
        assertFalse(loadMore(refresh))
        refresh.autoRefresh()
        animate()
        waitFor("refreshed") { rows.listData.size == 10 }
        // Refresh replaces the list instead of appending to it, so exactly the first ten rows come
        // back.
        assertEquals(first, rows.listData)
        assertTrue(loadMore(refresh))
    }
}
