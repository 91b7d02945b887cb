/*
 * Walks the free audio list through paging, the lecturer filter and playback in the row. row
 * forces a measure and a tall layout so RecyclerView binds a holder for the asked position. The
 * second page is loaded by touch events that drag the refresh layout upward. Playback runs on
 * ShadowMediaPlayer, and the activity's media field exposes the current player for the isPlaying
 * and release checks.
 */
package com.solvotra.qudou.ui.course

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** The free audio list: paged, filtered by lecturer, played in the row. */
class AudioListActivityTest : AppTestBase() {

    private fun row(list: RecyclerView, i: Int): View {
        // A zero measure spec is UNSPECIFIED; the 8000 px layout then gives room for every row, so
        // findViewHolderForAdapterPosition finds the holder instead of returning null, which would
        // throw on the !!.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 8000)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun titles(list: RecyclerView) =
        (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(R.id.tv_title).text.toString() }

    @Test
    fun pagesFiltersAndPlays() {
        // Gives every source a 60 000 ms duration and no preparation delay, so prepare can
        // complete and playback can start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        anonymous()
        val a = launch<AudioListActivity>()
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("page 1") { list.adapter!!.itemCount == 10 }
        assertEquals("60秒学会温柔地说“不”|第22期", titles(list)[0])

        val srl = a.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
        // Moves the list to the last of its ten rows and settles, so that the upward drag reaches
        // load-more.
        list.scrollToPosition(9)
        settle()
        // The drag starts at 80% of the layout height and moves up 10 px per event while above
        // 20%. On an 800 px layout it goes from 640 to 160 in 48 moves.
        var y = srl.height * 0.8f
        fun touch(action: Int) = srl.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, srl.width / 2f, y, 0))
        touch(MotionEvent.ACTION_DOWN)
        while (y > srl.height * 0.2f) { y -= 10; touch(MotionEvent.ACTION_MOVE) }
        touch(MotionEvent.ACTION_UP)
        // Advancing 100 ms of virtual time on each check lets the load-more animation run and the
        // request be sent while waiting.
        waitFor("page 2") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); list.adapter!!.itemCount == 20 }
        assertEquals("每天十分钟的陪伴|第12期", titles(list)[10])

        a.findViewById<View>(R.id.tv_lecturer).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_more_techures).visibility)
        val lecturers = a.findViewById<RecyclerView>(R.id.rv_more_techures_content)
        // The third lecturer must be 周明远. Picking that lecturer filters the list to 7 items, puts
        // the name on the filter button and hides the panel.
        row(lecturers, 2).findViewById<TextView>(R.id.tv_name).apply { assertEquals("周明远", text) }.performClick()
        waitFor("lecturer's items") { list.adapter!!.itemCount == 7 }
        assertEquals("一句话化解冷战|第21期", titles(list)[0])
        assertEquals("周明远", a.findViewById<TextView>(R.id.tv_lecturer).text)
        assertEquals(View.GONE, a.findViewById<View>(R.id.ll_more_techures).visibility)

        fun state() = row(list, 0).findViewById<TextView>(R.id.tv_listener).text.toString()
        // "免费听" is the idle label and "暂停" is the label while playing.
        assertEquals("免费听", state())
        row(list, 0).findViewById<View>(R.id.ll_play).performClick()
        // Prepare completes through the looper, so the label changes only after waiting.
        waitFor("playing") { state() == "暂停" }
        assertEquals(true, a.media!!.isPlaying)
        row(list, 0).findViewById<View>(R.id.ll_play).performClick()
        assertEquals("免费听", state())
        assertEquals(false, a.media!!.isPlaying)

        // Another row while the first is paused releases that player; back to the first row before the
        // second is prepared plays the first again, and only it shows playing.
        val paused = a.media!!
        row(list, 1).findViewById<View>(R.id.ll_play).performClick()
        // END is the shadow state of a released player, so choosing another row let go of the
        // paused one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).state)
        row(list, 0).findViewById<View>(R.id.ll_play).performClick()
        settle()
        assertEquals("暂停", state())
        assertEquals(true, a.media!!.isPlaying)
        // Row 1 was tapped before row 0 was tapped again, yet only row 0 shows the playing label.
        assertEquals("免费听", row(list, 1).findViewById<TextView>(R.id.tv_listener).text.toString())

        // A tap on the row body, not on ll_play, opens the detail screen with that item's id, 618
        // for the second filtered row.
        row(list, 1).performClick()
        val next = nextStarted(a)!!
        assertEquals(CourseSixFreeDetailsActivity::class.java.name, next.component!!.className)
        assertEquals("618", next.getStringExtra("id"))
    }
}
