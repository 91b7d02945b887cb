/*
 * Opens the free sixty-second item 622 as a logged-in user and checks its title, price, chapter
 * count, lecturer and action labels. It then switches to the second chapter, collects it and
 * follows its lecturer. Each change is confirmed on screen and again through server calls made
 * with the same token.
 */
package com.solvotra.qudou.ui.course

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import com.solvotra.qudou.manager.UserInfoManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The 60-second free detail: chapters, collect, follow. */
class CourseSixFreeDetailsActivityTest : AppTestBase() {

    @Test
    fun showsItemAndActsOnIt() {
        login("13900000031")
        val token = UserInfoManager.token!!.token
        val a = launch<CourseSixFreeDetailsActivity>("id" to "622")
        fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
        waitFor("item") { text(R.id.tv_title).isNotEmpty() }
        val shown = texts(a.window.decorView)
        listOf("60秒学会温柔地说“不”", "免费", "听课列表(8)", "林晓", "+收藏", "+关注").forEach { assertTrue(it, it in shown) }

        val chapters = a.findViewById<RecyclerView>(R.id.recyclerViewCourse)
        // Measuring with unspecified specs and laying the list out at 4000 by 1000 makes
        // RecyclerView bind rows. Without a layout, findViewHolderForAdapterPosition(1) returns
        // null and the !! throws.
        chapters.measure(0, 0)
        chapters.layout(0, 0, 4000, 1000)
        chapters.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.layout_detail).performClick()
        waitFor("second item") { text(R.id.tv_title) == "怎样回应伴侣的抱怨" }

        a.findViewById<View>(R.id.tv_collect).performClick()
        waitFor("collected") { text(R.id.tv_collect) == "已收藏" }
        // The collect state is read back from the server with the token taken right after login,
        // so it reflects this user's record for item 619.
        assertEquals(1, call("CourseSixInfo/619", token)["data"].asJsonObject["is_collection"].asInt)
        a.findViewById<View>(R.id.tv_follow).performClick()
        waitFor("followed") { text(R.id.tv_follow) == "已关注" }
        // With is_follow 1 the server returns only followed lecturers, so the followed lecturer
        // must come first, with id 1.
        assertEquals("1", call("LecturerList", token, "is_follow" to "1")["data"].asJsonObject["lecturers"].asJsonArray[0].asJsonObject["id"].asString)
    }
}
