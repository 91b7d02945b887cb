/*
 * Loads Api.Home once when the view is created, and the result builds the whole screen. The result
 * stores the data, sets the search hint and creates one HomeChild2Fragment per category with its
 * catId. It then puts a recommendation page in front of those in the pager and links the tabs. It
 * also writes follow_box and protocol into UserInfoManager, and it may open a popup ad.
 * moveToCategory needs the stored data and fragments, so it does nothing before the load
 * completes.
 */
package com.solvotra.qudou.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter

import com.google.android.material.tabs.TabLayout
import com.solvotra.qudou.R
import com.solvotra.qudou.base.BaseFragment
import com.solvotra.qudou.entity.HomeEntity
import com.solvotra.qudou.manager.UserInfoManager
import com.solvotra.qudou.network.Api
import com.solvotra.qudou.network.LoadData
import com.solvotra.qudou.network.SimpleRequestListener
import com.solvotra.qudou.ui.course.SearchActivity
import com.solvotra.qudou.widget.FullWebDialog
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.widget.view._ViewPager

import org.jetbrains.anko.support.v4.startActivity

class HomeFragment : BaseFragment() {
    /**
     * Stays null until the first load, so moveToCategory's safe call does nothing before then.
     */
    private var data: HomeEntity? = null
    /**
     * Index i holds the page for cat_list[i], which is pager position i + 1.
     */
    private var fragments = mutableListOf<HomeChild2Fragment>()

    private lateinit var homeData: LoadData<HomeEntity>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRequest()
    }

    private fun initRequest() {
        homeData = LoadData(Api.Home, this)
        homeData._setOnLoadingListener(object : SimpleRequestListener<HomeEntity>() {
            override fun onLoadComplete(api: Api, request: HttpRequest, result: IHttpResult<HomeEntity>) {
                initView(result.data)
            }
        })
        homeData._refreshData()
    }

    /**
     * No matching cat_id means no change. Each match sets its page, so with duplicates the last
     * one wins. An id equal to cat_list[2].cat_id updates fragments[2] and selects position 3.
     */
    fun moveToCategory(id: String, sid: String?) {
        data?.cat_list?.forEachIndexed { index, category ->
            // Page 0 is the recommendation tab, so category pages are shifted by one
            val position = index + 1
            if (category.cat_id == id) {
                // sid is set before either refreshData or the page's own first load reads it.
                fragments[index].sid = sid
                // Setting currentItem would not reload a page the pager has already built (the one
                // shown or a neighbour), so such a page is refreshed with the new sid; a page not
                // built yet loads with it when the pager builds it.
                if (fragments[index].view != null) {
                    fragments[index].refreshData()
                }
                requireView().findViewById<_ViewPager>(R.id.viewPager).currentItem = position
            }
        }
    }


    private fun initView(data: HomeEntity) {
        this.data = data

        UserInfoManager.mineAd = data.follow_box
        requireView().findViewById<TextView>(R.id.tv_search).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_search).hint = data.placeholder

        data.cat_list.forEach { category ->
            val fragment = HomeChild2Fragment()
            // catId must be set before the pager builds the page, because the page's first request
            // reads it.
            fragment.catId = category.cat_id
            fragments.add(fragment)
        }
        requireView().findViewById<_ViewPager>(R.id.viewPager).adapter = object : FragmentPagerAdapter(childFragmentManager) {
            // One recommendation page is reused; getItem gives it the current data each time it is
            // asked.
            val homeFragment = HomeChildFragment()
            override fun getItem(position: Int): Fragment {
                if (position == 0) {
                    homeFragment.data = data
                    return homeFragment
                } else {
                    return fragments[position - 1]
                }
            }

            // The count includes the recommendation page, so five categories give six pages.
            override fun getCount() = data.cat_list.size + 1

            override fun getPageTitle(position: Int): CharSequence {
                return if (position == 0) "推荐" else data.cat_list[position - 1].cat_name
            }
        }

        // Tab titles come from getPageTitle, so this has to run after the adapter is set.
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById<_ViewPager>(R.id.viewPager))

        // A null pop_ad skips both the reset and the dialog.
        if (data.pop_ad != null) {
            // A different popup ad resets the stored one so it is shown again
            if (data.pop_ad.isNotEmpty()) {
                if (UserInfoManager.k_home_popad?.isNotBlank() == true && !data.pop_ad.equals(UserInfoManager.k_home_popad)) {
                    UserInfoManager.k_home_popad = null
                }
            }

            // Only an ad with an address and a blank stored value open the dialog. This method only
            // clears k_home_popad and never writes a new one.
            if (data.pop_ad.isNotEmpty() && UserInfoManager.k_home_popad.isNullOrBlank()) {
                val fullWebDialog = FullWebDialog(activity!!)
                fullWebDialog.setUrl(data.pop_ad)
                fullWebDialog.show()
            }
        }

        UserInfoManager.protocol = data.protocol
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_search -> {
                val hint = requireView().findViewById<TextView>(R.id.tv_search).hint
                // The search hint, which is the server's placeholder, is passed under "id". A null
                // or empty hint sends an empty string instead.
                startActivity<SearchActivity>("id" to if (hint.isNullOrEmpty()) "" else hint)
            }
        }
    }
}
