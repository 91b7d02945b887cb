/*
 * Shows a course list whose title, tab row and request parameters depend on the "id" extra. Pages
 * come from Api.Ranking through a LoadData object, whose loading listener is built with the
 * smartRefreshLayout and the CourseAdapter. onCreate must create the adapter before initRequest,
 * because the listener receives it, and initRequest must run before initView, which starts the
 * first refresh. Ids "1" and "6" show a tab row and load by clicking a default tab; other known
 * ids refresh at once with the id alone.
 */
package com.solvotra.qudou.ui.course

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvotra.qudou.R
import com.solvotra.qudou.adapter.CourseAdapter
import com.solvotra.qudou.base.BaseActivity
import com.solvotra.qudou.entity.CourseEntity
import com.solvotra.qudou.network.Api
import com.solvotra.qudou.network.LoadData
import com.solvotra.qudou.network.SimpleListRequestListener
import kotlinx.android.synthetic.main.activity_ranking.*

class RankingActivity : BaseActivity(), View.OnClickListener {

    private lateinit var loadData: LoadData<CourseEntity>
    private lateinit var adapter: CourseAdapter
    private lateinit var rankingId: String
    // Price sort direction, false meaning price_down; it flips only when the price tab is tapped
    // while already selected.
    private var isUp = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "id" extra is required: a missing extra makes the !! throw a NullPointerException
        // before any layout is set.
        rankingId = intent?.getStringExtra("id")!!
        setContentView(R.layout.activity_ranking)
        adapter = CourseAdapter(this)
        initRequest()
        initView()
    }

    private fun initRequest() {
        loadData = LoadData(Api.Ranking, this)
        loadData._setOnLoadingListener(SimpleListRequestListener(smartRefreshLayout, loadData, adapter))
    }

    private fun initView() {
        recyclerView.adapter = adapter
        // An id outside "1" to "7" matches no branch, so no request is made and the title keeps
        // its layout value.
        when (rankingId) {
            "1" -> {
                tv_titleBar_title.text = "课程排行榜"
                adapter.setShowIndex(true)
                view_titleBar_line.visibility = View.GONE
                layout_rank.visibility = View.VISIBLE
                tv_sales.setOnClickListener(this)
                tv_hot.setOnClickListener(this)
                tv_price.setOnClickListener(this)
                // performClick goes through onClick, so the first load uses the same tab selection
                // and "rtype" value "3" as a user tap on sales.
                tv_sales.performClick()
            }
            "2" -> {
                tv_titleBar_title.text = "已学"
                loadData._refreshData(rankingId)
            }
            "3" -> {
                tv_titleBar_title.text = "收藏"
                loadData._refreshData(rankingId)
            }
            "4" -> {
                tv_titleBar_title.text = "免费"
                loadData._refreshData(rankingId)
            }
            "5" -> {
                tv_titleBar_title.text = "vip免费"
                loadData._refreshData(rankingId)
            }
            "6" -> {
                tv_titleBar_title.text = "乐果直播"
                view_titleBar_line.visibility = View.GONE
                layout_live.visibility = View.VISIBLE
                tv_room.setOnClickListener(this)
                tv_theater.setOnClickListener(this)
                // As with the sales tab, the first live load goes through onClick and sends
                // "btype" value "2".
                tv_room.performClick()
            }
            "7" -> {
                tv_titleBar_title.text = "乐果教室"
                loadData._refreshData(rankingId)
            }
        }
        layout_top.setOnClickListener(this)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // This cast throws if the list is given a layout manager that is not a
                // LinearLayoutManager.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // Show the back-to-top button once the list is scrolled past the first items
                if (layoutManager.findLastVisibleItemPosition() > 8) {
                    // Visibility is written only when it actually changes, and is checked on
                    // scroll state changes rather than on every scrolled pixel.
                    if (layout_top.visibility != View.VISIBLE)
                        layout_top.visibility = View.VISIBLE
                } else {
                    if (layout_top.visibility != View.GONE)
                        layout_top.visibility = View.GONE
                }
            }
        })
    }

    override fun onClick(v: View) {
        // Taps are ignored while a request is in flight, so the highlighted tab cannot move ahead
        // of the data shown; a tap on layout_top is dropped too.
        if (loadData._isLoading()) return
        when (v.id) {
            com.solvotra.zhishi.R.id.tv_sales -> {
                tv_sales.isSelected = true
                tv_hot.isSelected = false
                tv_price.isSelected = false
                // Leaving the price tab resets its drawable to the underline alone, which removes
                // the direction arrow.
                tv_price.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, 0, R.drawable.bottom_line
                )
                loadData._refreshData(rankingId, "rtype" to "3")
            }
            com.solvotra.zhishi.R.id.tv_hot -> {
                tv_sales.isSelected = false
                tv_hot.isSelected = true
                tv_price.isSelected = false
                tv_price.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, 0, R.drawable.bottom_line
                )
                loadData._refreshData(rankingId, "rtype" to "1")
            }
            com.solvotra.zhishi.R.id.tv_price -> {
                // Example: price is selected with isUp false, and a second tap sets isUp true,
                // shows l_p2 and sends "price_up". Coming from the sales tab, isUp is left as it
                // was.
                if (tv_price.isSelected) isUp = !isUp
                tv_sales.isSelected = false
                tv_hot.isSelected = false
                tv_price.isSelected = true
                if (isUp) {
                    tv_price.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0, 0, R.drawable.l_p2, R.drawable.bottom_line
                    )
                    loadData._refreshData(rankingId, "rtype" to "2", "by" to "price_up")
                } else {
                    tv_price.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0, 0, R.drawable.l_p3, R.drawable.bottom_line
                    )
                    loadData._refreshData(rankingId, "rtype" to "2", "by" to "price_down")
                }
            }
            com.solvotra.zhishi.R.id.tv_room -> {
                tv_theater.isSelected = false
                tv_room.isSelected = true
                loadData._refreshData(rankingId, "btype" to "2")
            }
            com.solvotra.zhishi.R.id.tv_theater -> {
                tv_theater.isSelected = true
                tv_room.isSelected = false
                loadData._refreshData(rankingId, "btype" to "1")
            }
            com.solvotra.zhishi.R.id.layout_top -> {
                recyclerView.scrollToPosition(0)
                // Hidden here right away, since scrollToPosition alone may not produce a scroll
                // state change that the listener above would react to.
                layout_top.visibility = View.GONE
            }
        }
    }
}
