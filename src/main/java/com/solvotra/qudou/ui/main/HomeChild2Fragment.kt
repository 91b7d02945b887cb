/*
 * Shows one category page: the course list, a banner and a row of sub-tabs, all filled from
 * Api.HomeTab requests that send the pair catId and sid. onViewCreated builds both adapters before
 * it creates the loader, because the request listener is handed the course adapter. Tapping a
 * sub-tab writes its id into sid and refreshes, so sid is state shared by tab clicks, refreshData
 * and the parent that sets it. Only a refresh result replaces the banner and the sub-tabs. A
 * back-to-top button shows after the list scrolls past item 8, and onClick scrolls back and hides
 * it.
 */
package com.solvotra.qudou.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.solvotra.qudou.R
import com.solvotra.qudou.adapter.CourseAdapter
import com.solvotra.qudou.base.BaseFragment
import com.solvotra.qudou.entity.Course
import com.solvotra.qudou.entity.HomeTabEntity
import com.solvotra.qudou.entity.Link
import com.solvotra.qudou.network.Api
import com.solvotra.qudou.network.LoadData
import com.solvotra.qudou.network.SimpleListRequestListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.widget.view._FrameLayout

import org.jetbrains.anko.dip

/**
 * One category page. It loads Api.HomeTab for the pair (catId, sid) and shows a banner, a row of
 * sub-tabs and the course list.
 */
class HomeChild2Fragment : BaseFragment() {
    /**
     * Created in initRequest. The sub-tab click listener also uses it, so it must exist before any
     * tab is bound.
     */
    private lateinit var loadData: LoadData<HomeTabEntity>
    private lateinit var tabAdapter: _BaseRecyclerAdapter<HomeTabEntity.Sxlist>
    private lateinit var adapter: _BaseRecyclerAdapter<Course>

    /**
     * Set by the parent before the page loads. Every request sends catId and sid together, and a
     * sub-tab tap overwrites sid.
     */
    var catId: String? = null
    var sid: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home_child_2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initRequest()
    }

    /**
     * Must run before initRequest, because the listener built there reads the lateinit adapter.
     */
    private fun initView() {
        tabAdapter = object : _BaseRecyclerAdapter<HomeTabEntity.Sxlist>(R.layout.item_list_home_tab) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, tab: HomeTabEntity.Sxlist) {
                holder.getView<TextView>(R.id.tv_name).text = tab.name
                // The highlight comes from the server's is_on flag, not from the tap, so a tapped
                // tab only lights up when the refreshed sxlist arrives through _setItemToUpdate.
                holder.getView<TextView>(R.id.tv_name).isSelected = tab.is_on == "1"
                holder.getView<TextView>(R.id.tv_name).setOnClickListener {
                    sid = tab.id
                    loadData._refreshData(catId, sid)
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerViewTab).adapter = tabAdapter
        adapter = CourseAdapter(activity!!)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // The fragment itself is the listener, and its onClick override handles this view.
        requireView().findViewById<_FrameLayout>(R.id.layout_top).setOnClickListener(this)
        // Show the "back to top" button once the list has scrolled past the first items
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The cast assumes the list uses a LinearLayoutManager; any other manager throws
                // ClassCastException here.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val index = layoutManager.findLastVisibleItemPosition()
                // This runs only when the scroll state changes. A last visible position of 9 shows
                // the button, and 8 or less hides it.
                if (index > 8) {
                    if (requireView().findViewById<_FrameLayout>(R.id.layout_top).visibility != View.VISIBLE) {
                        requireView().findViewById<_FrameLayout>(R.id.layout_top).visibility = View.VISIBLE
                    }
                } else {
                    if (requireView().findViewById<_FrameLayout>(R.id.layout_top).visibility != View.GONE) {
                        requireView().findViewById<_FrameLayout>(R.id.layout_top).visibility = View.GONE
                    }
                }
            }
        })
    }

    private fun initRequest() {
        loadData = LoadData(Api.HomeTab, this)
        loadData._setOnLoadingListener(object : SimpleListRequestListener<HomeTabEntity>(requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout), loadData, adapter) {
            override fun onLoadComplete(api: Api, request: HttpRequest, result: IHttpResult<HomeTabEntity>) {
                // Calling super first keeps the list handling of SimpleListRequestListener before
                // the extra banner and tab work.
                super.onLoadComplete(api, request, result)
                // Loading more pages leaves the banner and sub-tabs as they are; only a refresh
                // replaces them.
                if (request.isRefresh) {
                    val iv_banner = requireView().findViewById<ImageView>(R.id.iv_banner);
                    Glide.with(iv_banner)
                            .load(result.data.ht_ad.img_url)
                            .apply(RequestOptions.bitmapTransform(RoundedCorners(iv_banner.dip(4))))
                            .into(iv_banner)

                    // The listener captures this result, so a tap opens the ad from the latest
                    // refresh.
                    requireView().findViewById<ImageView>(R.id.iv_banner).setOnClickListener {
                        goLink(result.data.ht_ad)
                    }
                    tabAdapter._setItemToUpdate(result.data.sxlist)
                }
            }
        })

        // The first load uses whatever sid holds at this moment, which is null unless the parent
        // set it.
        refreshData()
    }

    /**
     * Reloads with the current catId and sid. It throws if called before onViewCreated has set up
     * loadData.
     */
    fun refreshData() {
        loadData._refreshData(catId, sid)
    }

    fun goLink(link: Link) {
        link.goLink(activity!!)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.layout_top -> {
                // scrollToPosition jumps without a scroll, so the button is hidden here directly
                // instead of waiting for the scroll listener.
                requireView().findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
                requireView().findViewById<_FrameLayout>(R.id.layout_top).visibility = View.GONE
            }
        }
    }
}
