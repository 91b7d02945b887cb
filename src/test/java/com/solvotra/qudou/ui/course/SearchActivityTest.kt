/*
 * Covers SearchActivity both when reached from the home page and when started directly with 沟通 as
 * the id extra. It is built with Robolectric.buildActivity so one instance can be paused, stopped
 * and destroyed before another starts, which shows that search history carries across instances. A
 * query submitted with the search action shows the results layout, where tv_2 and tv_3 narrow the
 * results. tv_cancel steps back from results to tags, and from tags out of the screen.
 */
package com.solvotra.qudou.ui.course

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import com.solvotra.qudou.manager.UserInfoManager
import com.solvotra.qudou.ui.main.MainActivity
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Search from the home page, its result tabs and its history. */
class SearchActivityTest : AppTestBase() {
    /**
     * Accepting an intent lets the one the home page started be replayed unchanged.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(SearchActivity::class.java, intent).setup()
    private fun open() = open(Intent(RuntimeEnvironment.getApplication(), SearchActivity::class.java).putExtra("id", "沟通"))
    private fun SearchActivity.results() = texts(findViewById(R.id.recyclerView))
    private fun SearchActivity.history() = findViewById<RecyclerView>(R.id.recyclerViewHistory)
    private fun SearchActivity.click(id: Int) = findViewById<View>(id).performClick().also { settle() }

    private fun SearchActivity.search(query: String) {
        // onEditorAction with IME_ACTION_SEARCH runs the same listener as the keyboard's search
        // key.
        findViewById<EditText>(R.id.edit_query).apply { setText(query); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        waitFor("results") { findViewById<View>(R.id.layout_list).isShown }
    }

    @Test
    fun searchFromHomeShowsThreeResultTabsAndEmptyQueryUsesHint() {
        login()
        val main = launch<MainActivity>()
        // The hint 沟通 comes from home data, and an empty query later falls back to it.
        waitFor("home data") { main.findViewById<TextView>(R.id.tv_search)?.hint == "沟通" }
        main.findViewById<View>(R.id.tv_search).performClick()
        val s = open(nextStarted(main)!!).get()
        assertEquals(listOf("沟通", "婚姻", "亲子", "情绪", "恋爱", "家庭", "成长", "表达"), texts(s.findViewById(R.id.recyclerViewTab)))

        s.search("恋")
        assertTrue(s.results().containsAll(listOf("恋爱沟通的12堂必修课", "异地恋经营指南", "恋爱中的边界感")))
        // tv_2 drops 异地恋经营指南, while tv_3 keeps it and drops 恋爱沟通的12堂必修课, so each tab shows a
        // different part of the results.
        s.click(R.id.tv_2)
        assertFalse(s.results().contains("异地恋经营指南"))
        s.click(R.id.tv_3)
        assertTrue(s.results().contains("异地恋经营指南"))
        assertFalse(s.results().contains("恋爱沟通的12堂必修课"))

        s.click(R.id.tv_cancel)
        assertTrue(s.findViewById<View>(R.id.layout_tag).isShown)
        // An empty query searches the hint word 沟通, which is why a 沟通 title appears.
        s.search("")
        assertTrue(s.results().contains("吵架不伤感情的沟通法"))
        s.click(R.id.tv_cancel)
        // History lists the latest search first: 沟通, from the empty query, comes before the
        // earlier 恋.
        assertEquals(listOf("沟通", "恋"), texts(s.history()))
        s.click(R.id.tv_cancel)
        assertTrue(s.isFinishing)
    }

    @Test
    fun historyIsKeptAcrossStartsAndRemovable() {
        anonymous()
        // History is seeded through UserInfoManager before the screen opens.
        UserInfoManager.keywords = listOf("婚姻", "亲子")
        val first = open()
        first.get().apply {
            tap(findViewById(R.id.recyclerViewTab), "婚姻")
            waitFor("results") { results().contains("婚姻保鲜的日常练习") }
            search("情绪")
        }
        // The first instance ends fully before the next opens, so the second reads history as the
        // first left it.
        first.pause().stop().destroy()

        val second = open()
        // From the seeded 婚姻 and 亲子, plus a tab tap on 婚姻 and a search for 情绪, the next instance
        // shows only 情绪 then 婚姻, and 亲子 is gone.
        assertEquals(listOf("情绪", "婚姻"), texts(second.get().history()))
        second.get().apply {
            (0 until history().childCount).map { history().getChildAt(it) }
                .single { it.findViewById<TextView>(R.id.tv_name).text == "情绪" }.findViewById<View>(R.id.iv_close).performClick()
            settle()
            assertEquals(listOf("婚姻"), texts(history()))
            tap(history(), "婚姻")
            waitFor("results") { results().contains("婚姻保鲜的日常练习") }
        }
        second.pause().stop().destroy()
        assertEquals(listOf("婚姻"), texts(open().get().history()))
    }
}
