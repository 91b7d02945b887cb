/*
 * Tests the home recommendation page inside MainActivity as an anonymous user. page() launches the
 * activity, keeps it in main and waits until HomeChildFragment has a view, and child() looks the
 * fragment up again on each call. The first test taps each part of the page and reads back,
 * through opened(main), which screen and extras it started, then scrolls the recommend grid to
 * load more pages. The second test plays the sixty-second audio through AudioPlayManager, seeks by
 * dragging the SeekBar, and pauses it.
 */
package com.solvotra.qudou.ui.main

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import com.solvotra.qudou.manager.AudioPlayManager
import com.solvotra.qudou.manager.UserInfoManager
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The home recommendation page. */
class HomeChildFragmentTest : AppTestBase() {
    private lateinit var main: MainActivity

    /**
     * Returns null until HomeFragment has attached a HomeChildFragment, which the wait in page()
     * relies on.
     */
    private fun child() = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>()
        .flatMap { it.childFragmentManager.fragments }.filterIsInstance<HomeChildFragment>().firstOrNull()

    private fun page(): View {
        anonymous()
        main = launch()
        waitFor("recommendation page") { child()?.view != null }
        return child()!!.requireView()
    }

    @Test
    fun partsShowAndOpenTheirScreensAndGridPagesOnScroll() {
        val v = page()
        fun click(id: Int) = v.findViewById<View>(id).performClick()
        assertTrue(texts(v).containsAll(listOf("60秒学会温柔地说“不”", "|第22期", "林晓", "已开21课 | 34092人学习", "热门好课", "新课速递", "为你推荐")))
        val banners = v.findViewById<ViewPager>(R.id.viewPager)
        (0 until banners.childCount).map { banners.getChildAt(it) }.single { it.left == banners.scrollX }.performClick()
        assertEquals("CourseDetailsActivity id=101", opened(main))
        tap(v, "排行榜")
        assertEquals("RankingActivity id=1", opened(main))
        click(R.id.iv_banner1)
        assertEquals("MainActivity DATA=0 id=6", opened(main))
        click(R.id.iv_htAd)
        assertEquals("WebActivity TITLE=专家咨询 id=" + UserInfoManager.token!!.ask_url, opened(main))
        tap(v, "林晓")
        assertEquals("LecturerDetailActivity id=1", opened(main))
        tap(v, "分手后的自我修复")
        assertEquals("CourseDetailsActivity DATA=1 id=109", opened(main))
        click(R.id.iv_red)
        // For an anonymous user, iv_red opens LoginActivity.
        assertEquals("LoginActivity", opened(main))
        click(R.id.iv_close)
        assertFalse(v.findViewById<View>(R.id.layout_red).isShown)

        val grid = v.findViewById<RecyclerView>(R.id.recyclerViewRecommend)
        // The grid starts with 10 items. Scrolling to the last loaded position, first 9 and then
        // 19, adds ten more each time, and the last page stops at the total from
        // data.recommend.pages.count.
        assertEquals(10, grid.adapter!!.itemCount)
        grid.scrollToPosition(9)
        waitFor("second page") { grid.adapter!!.itemCount == 20 }
        grid.scrollToPosition(19)
        waitFor("third page") { grid.adapter!!.itemCount == 30 }
        grid.scrollToPosition(29)
        waitFor("last page") { grid.adapter!!.itemCount == child()!!.data!!.recommend!!.pages.count }
    }

    @Test
    fun sixtySecondAudioPlaysSeeksAndPauses() {
        val v = page()
        val material = child()!!.data!!.sixty_seconds!!.material
        // Registering 60_000 ms for the material is what makes the SeekBar max 60000 once playback
        // starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(material), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val icon = v.findViewById<ImageView>(R.id.iv_play)
        val bar = v.findViewById<SeekBar>(R.id.progressBar)
        v.findViewById<View>(R.id.iv_header).performClick()
        waitFor("playing") { shadowOf(icon.drawable).createdFromResId == R.drawable.pause }
        assertEquals(60_000, bar.max)

        // Touch events go straight to the SeekBar at half its height. An x of half the width aims
        // the thumb at the middle.
        fun touch(action: Int, x: Float) = bar.onTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.height / 2f, 0))
        touch(MotionEvent.ACTION_DOWN, 0f)
        touch(MotionEvent.ACTION_MOVE, bar.width / 2f)
        val player = AudioPlayManager.mMediaPlayer!!
        // While the thumb is held the player is paused, and it resumes only on release.
        assertFalse(player.isPlaying)
        touch(MotionEvent.ACTION_UP, bar.width / 2f)
        assertTrue(player.isPlaying)
        settle()
        // Half of 60000 is 30000. The 20000 to 40000 window allows for the thumb's offset and any
        // playing done during settle.
        assertTrue(player.currentPosition in 20_000..40_000)

        v.findViewById<View>(R.id.iv_header).performClick()
        assertFalse(player.isPlaying)
        assertEquals(R.drawable.play, shadowOf(icon.drawable).createdFromResId)
        // AudioPlayManager holds the player beyond this test, so it is stopped here.
        AudioPlayManager.stop()
    }
}
