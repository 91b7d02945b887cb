/*
 * Covers two cases of the lecturer page. Lecturer 1 has preview audio: its course list fills two
 * pages without help, the last page arrives on pull-up for 21 distinct courses, and then pull-up
 * stops loading. Tapping play starts a preview whose length the shadow player reports. Lecturer 3
 * has no audio, so the player block is hidden and the consult entry opens WebActivity on the
 * server's ask page.
 */
package com.solvotra.qudou.ui.course

import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import com.solvotra.qudou.adapter.CourseAdapter
import com.solvotra.qudou.manager.AudioPlayManager
import com.solvotra.qudou.manager.UserInfoManager
import com.solvotra.qudou.ui.user.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** A lecturer's page, with the courses paged in, the audio preview, or the consult entry. */
class LecturerDetailActivityTest : AppTestBase() {

    private fun LecturerDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsLecturerWithAllCoursePagesAndPlaysPreview() {
        anonymous()
        // The audio URL is read from the server first so Robolectric's ShadowMediaPlayer can be
        // given media info for that exact source. Here the length is 125999 ms.
        val material = call("LecturerInfo/1", UserInfoManager.token!!.token)["data"].asJsonObject["lecturer"].asJsonObject["material"].asString
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(material), ShadowMediaPlayer.MediaInfo(125999, 0))
        val a = launch<LecturerDetailActivity>("id" to "1")
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        val refresh = a.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
        // The main looper is idled two seconds before each pull-up so pending loads and the
        // refresh layout's timing can pass. autoLoadMore returns whether a load was started, so
        // true means another page was fetched and false means loading more is off.
        fun loadMore() = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2)).let { refresh.autoLoadMore() }
        waitFor("two course pages") { list.adapter!!.itemCount == 20 }
        // The last page comes on pulling up, with no course twice; then pulling up is off.
        assertTrue(loadMore())
        waitFor("last course page") { list.adapter!!.itemCount == 21 }
        assertEquals(21, (list.adapter as CourseAdapter).listData.map { it.id }.distinct().size)
        assertFalse(loadMore())
        // The title count, 21, matches the rows loaded across all three pages.
        assertEquals("课程(21)", a.text(R.id.tv_title))
        assertEquals("林晓精品课程免费试听", a.text(R.id.tv_playTitle))
        // With preview audio present, the consult entry is hidden.
        assertEquals(View.GONE, a.findViewById<View>(R.id.tv_talk).visibility)
        a.findViewById<View>(R.id.iv_play).performClick()
        try {
            // 125999 ms is 125 whole seconds, which is 2 minutes 5 seconds, shown as 02:05.
            waitFor("preview started") { a.text(R.id.tv_total) == "02:05" }
        } finally {
            // AudioPlayManager is reached statically, so its player outlives the activity.
            // Stopping it in finally keeps a failed wait from leaving audio running into later
            // tests.
            AudioPlayManager.stop()
        }
    }

    @Test
    fun lecturerWithoutAudioOffersConsultPage() {
        anonymous()
        val a = launch<LecturerDetailActivity>("id" to "3")
        waitFor("lecturer") { a.text(R.id.tv_desc).isNotEmpty() }
        assertEquals(View.GONE, a.findViewById<View>(R.id.layout_play).visibility)
        a.findViewById<View>(R.id.tv_talk).performClick()
        val web = nextStarted(a)!!
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals("专家咨询", web.getStringExtra(Intent.EXTRA_TITLE))
        // The consult page's address is the test server's base URL plus web/ask, passed in the id
        // extra.
        assertEquals(server.url() + "web/ask", web.getStringExtra("id"))
    }
}
