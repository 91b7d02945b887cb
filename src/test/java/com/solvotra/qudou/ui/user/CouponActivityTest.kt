/*
 * Loads the logged-in user's coupons in CouponActivity and checks each tab's rows and where each
 * row's use button leads. The tall screen qualifier lets the RecyclerView lay out every row, since
 * rows reads only attached children. frame idles the main looper 50 ms, so a tab change or adapter
 * update is laid out before rows are read. tab returns each row as its name and use label joined
 * by a bar.
 */
package com.solvotra.qudou.ui.user

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Coupons by tab, and where "use" leads. */
@Config(qualifiers = "h2000dp")
class CouponActivityTest : AppTestBase() {

    private lateinit var a: CouponActivity

    /**
     * Only laid-out children are returned, not every adapter item.
     */
    private fun rows(): List<View> = a.findViewById<RecyclerView>(R.id.recyclerView).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun tab(i: Int): List<String> {
        a.findViewById<TabLayout>(R.id.tabLayout).getTabAt(i)!!.select()
        frame()
        return rows().map { it.text(R.id.tv_name) + "|" + it.text(R.id.tv_use) }
    }

    @Test
    fun tabsAndUseJumps() {
        login()
        a = launch()
        // Four is the number of coupons expected on the first tab; waiting for it keeps the rows
        // from being read from a partly filled list.
        waitFor("coupons") { a.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount == 4 }
        frame()
        assertEquals(listOf("新人专享券", "满30元使用", "10"), rows()[0].let { listOf(it.text(R.id.tv_name), it.text(R.id.tv_type), it.text(R.id.tv_money)) })
        // Where "use" leads, by jump type 2 (a course), 1 (a category), 0 (home), 3 (the VIP tab).
        val jumps = rows().map { row ->
            row.findViewById<View>(R.id.tv_use).performClick()
            // Each intent is reduced to short class name, "id" extra and DATA extra; a category
            // coupon, for example, gives "MainActivity 6 0".
            nextStarted(a)!!.let { it.component!!.shortClassName.substringAfterLast('.') + " " + it.getStringExtra("id") + " " + it.extras?.get("DATA") }
        }
        assertEquals(listOf("CourseDetailsActivity 101 null", "MainActivity 6 0", "MainActivity null null", "MainActivity null 2"), jumps)
        assertEquals(listOf("注册礼券|已经\n使用"), tab(1))
        rows()[0].findViewById<View>(R.id.tv_use).performClick()
        // A used coupon's button starts nothing.
        assertNull(nextStarted(a))
        assertEquals(listOf("限时体验券|已经\n过期"), tab(2))
        // Back on tab 0 the four usable rows return, so the list is rebuilt for each tab.
        assertEquals(4, tab(0).count { it.endsWith("|立即\n使用") })
    }
}
