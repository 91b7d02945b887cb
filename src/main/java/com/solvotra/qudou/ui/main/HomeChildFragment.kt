/*
 * Builds a home-screen page entirely from a HomeEntity that the caller assigns to data before the
 * view is created. The sections are banner, audio clip, ad tiles, lecturer pager, category grid,
 * course lists, ads and recommended courses, and each is hidden when its part of data is missing
 * or empty. Only the recommended-course grid fetches more from the network: binding its last item
 * asks homeMoreData for the next page, and the result is appended to the shared adapter field. The
 * audio clip is driven through the AudioPlayManager singleton, whose listener this fragment
 * replaces and whose playback it stops in onDestroy.
 */
package com.solvotra.qudou.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.appbar.AppBarLayout
import com.solvotra.qudou.R
import com.solvotra.qudou.adapter.CourseAdapter
import com.solvotra.qudou.base.BaseFragment
import com.solvotra.qudou.entity.Course
import com.solvotra.qudou.entity.HomeEntity
import com.solvotra.qudou.entity.HomeMoreEntity
import com.solvotra.qudou.entity.Link
import com.solvotra.qudou.manager.AudioPlayManager
import com.solvotra.qudou.manager.UserInfoManager
import com.solvotra.qudou.network.Api
import com.solvotra.qudou.network.LoadData
import com.solvotra.qudou.network.SimpleRequestListener
import com.solvotra.qudou.ui.course.AudioListActivity
import com.solvotra.qudou.ui.course.CourseDetailsActivity
import com.solvotra.qudou.ui.course.LecturerDetailActivity
import com.solvotra.qudou.ui.course.LecturerListActivity
import com.zhusx.core.adapter._BasePagerAdapter
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.utils._Views
import com.zhusx.core.widget._CirclePageIndicatorView
import com.zhusx.core.widget._LooperViewPager
import com.zhusx.core.widget.view._FrameLayout

import de.hdodenhof.circleimageview.CircleImageView

import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity

class HomeChildFragment : BaseFragment() {

    /**
     * Pages through recommended courses; created in initRequest before initView, so it exists by
     * the time the recommend adapter can call it.
     */
    private lateinit var homeMoreData: LoadData<HomeMoreEntity>
    /**
     * Must be set before onViewCreated; initView reads it with !! at the lecturer check, so a null
     * value throws there.
     */
    var data: HomeEntity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home_child_1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initRequest runs first so homeMoreData is initialised before any recommend item is bound
        // and can trigger a load.
        initRequest()
        initView()
    }

    private fun initRequest() {
        homeMoreData = LoadData(Api.HomeMore, this)
        homeMoreData._setOnLoadingListener(object : SimpleRequestListener<HomeMoreEntity>() {
            override fun onLoadComplete(api: Api, request: HttpRequest, result: IHttpResult<HomeMoreEntity>) {

                // Appends the new page to the recommend adapter; this listener only fires after a
                // load started from that adapter's own bind, so the lateinit adapter is already
                // assigned.
                adapter._addItemToUpdate(result.data.recommend)
            }
        })
    }

    private fun initView() {

        // The back-to-top button is shown once the app bar has scrolled past 800dp
        val showHeight = -requireActivity().dip(800)
        // AppBarLayout reports a vertical offset of zero when fully expanded and growing negative
        // as it collapses, so it is compared against a negative threshold.
        requireView().findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {

            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // Example at density 3: showHeight is -2400px, so an offset of -2500 shows the
                // button and -2000 hides it.
                if (verticalOffset < showHeight) {
                    // The visibility is checked first so the view is only written when it really
                    // changes, not on every scroll callback.
                    if (requireView().findViewById<_FrameLayout>(R.id.layout_top).visibility != View.VISIBLE)
                        requireView().findViewById<_FrameLayout>(R.id.layout_top).visibility = View.VISIBLE
                } else {
                    if (requireView().findViewById<_FrameLayout>(R.id.layout_top).visibility != View.GONE)
                        requireView().findViewById<_FrameLayout>(R.id.layout_top).visibility = View.GONE
                }
            }
        })

        // Stores the hot keywords in shared UserInfoManager state; this becomes null when data or
        // its keywords are missing.
        UserInfoManager.keywords = data?.hot_keywords

        // The fragment itself is the click listener, and onClick dispatches on the view id.
        requireView().findViewById<TextView>(R.id.tv_moreLecturer).setOnClickListener(this)

        // Banner pages open their link on tap; the looper pager and the indicator below share the
        // same pager instance.
        requireView().findViewById<_LooperViewPager>(R.id.viewPager).setAdapter(object : _BasePagerAdapter<Link>(R.layout.lib_page_image, data?.banner) {
            override fun bindViewHolder(holder: _ViewsHolder, position: Int, link: Link) {
                val imgView = holder.getView<ImageView>(android.R.id.icon)
                Glide.with(imgView)
                        .load(link.img_url)
                        .into(imgView)
                holder.rootView.setOnClickListener {
                    goLink(link)
                }
            }
        })

        requireView().findViewById<_CirclePageIndicatorView>(R.id.indicatorView).setupWithViewPager(requireView().findViewById<_LooperViewPager>(R.id.viewPager))

        // The audio section stays hidden unless sixty_seconds exists; the seek bar and player
        // callbacks are only wired in that case.
        if (data?.sixty_seconds != null) {
            requireView().findViewById<LinearLayout>(R.id.layout_phase).visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.tv_title).text = data!!.sixty_seconds!!.title
            // The subtitle is shown after a "|" separator.
            requireView().findViewById<TextView>(R.id.tv_phase).text = "|" + data!!.sixty_seconds!!.subtitle
            Glide.with(requireView().findViewById<CircleImageView>(R.id.iv_header)).load(data?.sixty_seconds!!.index_cover).into(requireView().findViewById<CircleImageView>(R.id.iv_header))
            // Tapping the avatar starts playback of the clip's material via onClick.
            requireView().findViewById<CircleImageView>(R.id.iv_header).setOnClickListener(this)

            requireView().findViewById<SeekBar>(R.id.progressBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // setProgress from onSeek also reaches this callback, but with fromUser false,
                    // so only user drags seek and there is no feedback loop.
                    if (fromUser) {
                        AudioPlayManager.seek(progress)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    // Playback pauses while the thumb is held and resumes on release, so progress
                    // updates don't fight the drag.
                    AudioPlayManager.pause()
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    AudioPlayManager.start()
                }
            })
            // Assigning the singleton's listener replaces whatever listener was there before;
            // these callbacks use requireView, so they need this fragment's view to still exist.
            AudioPlayManager.listener = (object : AudioPlayManager.PlayListener {
                override fun onStart(total: Int) {
                    requireView().findViewById<SeekBar>(R.id.progressBar).setClickable(true)
                    requireView().findViewById<SeekBar>(R.id.progressBar).setFocusable(true)
                    // The seek bar's range is set to the total length that the player reports, and
                    // seek positions share those units.
                    requireView().findViewById<SeekBar>(R.id.progressBar).setMax(total)
                }

                override fun onSeek(seek: Int) {
                    // Each progress tick also forces the pause icon, so the button reflects that
                    // playback is running.
                    requireView().findViewById<ImageView>(R.id.iv_play).setImageResource(R.drawable.pause)
                    requireView().findViewById<SeekBar>(R.id.progressBar).setProgress(seek)
                }

                override fun onFinish(success: Boolean) {
                    // Called on success or failure alike; the play icon is restored either way.
                    requireView().findViewById<ImageView>(R.id.iv_play).setImageResource(R.drawable.play)
                }
            })
        }
        requireView().findViewById<_FrameLayout>(R.id.layout_top).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_more).setOnClickListener(this)

        // When non-empty, exactly the first three entries are used, so the list must hold at least
        // three links or the get(1)/get(2) calls throw.
        if (data?.three_block_ad == null || data?.three_block_ad!!.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.ll_three).visibility = View.GONE
        } else {
            // Each tile is rounded to 4dp and opens its own link.
            Glide.with(requireView().findViewById<ImageView>(R.id.iv_banner1)).load(data?.three_block_ad?.get(0)?.img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(requireView().findViewById<ImageView>(R.id.iv_banner1).context.dip(4)))).into(requireView().findViewById<ImageView>(R.id.iv_banner1))
            requireView().findViewById<ImageView>(R.id.iv_banner1).setOnClickListener {
                goLink(data!!.three_block_ad!![0])
            }
            Glide.with(requireView().findViewById<ImageView>(R.id.iv_banner2)).load(data?.three_block_ad?.get(1)?.img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(requireView().findViewById<ImageView>(R.id.iv_banner2).context.dip(4)))).into(requireView().findViewById<ImageView>(R.id.iv_banner2))
            requireView().findViewById<ImageView>(R.id.iv_banner2).setOnClickListener {
                goLink(data!!.three_block_ad!![1])
            }
            Glide.with(requireView().findViewById<ImageView>(R.id.iv_banner3)).load(data?.three_block_ad?.get(2)?.img_url).apply(RequestOptions.bitmapTransform(RoundedCorners(requireView().findViewById<ImageView>(R.id.iv_banner3).context.dip(4)))).into(requireView().findViewById<ImageView>(R.id.iv_banner3))
            requireView().findViewById<ImageView>(R.id.iv_banner3).setOnClickListener {
                goLink(data!!.three_block_ad!![2])
            }
        }
        // Unlike the sections above, this check dereferences data with !!, so a null data fails
        // here.
        if (data!!.lecturers == null || data!!.lecturers!!.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.ll_lec).visibility = View.GONE
        } else {
            //师资
            requireView().findViewById<_LooperViewPager>(R.id.viewPagerLecturer).setAdapter(object : _BasePagerAdapter<List<HomeEntity.Lecturer>>(R.layout.item_list_home_lecturers, data!!.lecturers) {
                // Every page list must contain at least one lecturer, because index 0 is read
                // unconditionally.
                override fun bindViewHolder(holder: _ViewsHolder, position: Int, lecturers: List<HomeEntity.Lecturer>) {

                    val imgView = holder.getView<ImageView>(R.id.iv_header)
                    Glide.with(imgView).load(lecturers[0].index_img).apply(RequestOptions.bitmapTransform(RoundedCorners(imgView.context.dip(4)))).into(imgView)

                    holder.getView<TextView>(R.id.tv_name).text = lecturers[0].other_name

                    // Combines the lecturer's course count and popularity into one line.
                    holder.getView<TextView>(R.id.tv_student).text = "已开" + lecturers[0].course_count + "课 | " + lecturers[0].popularity + "人学习"
                    // Labels are joined with two spaces.
                    holder.getView<TextView>(R.id.tv_tag).text = lecturers[0].labels.joinToString("  ")
                    holder.getView<View>(R.id.layout_1).setOnClickListener {

                        requireActivity().startActivity<LecturerDetailActivity>(Pair("id", lecturers[0].id))
                    }

                    // The second slot is only filled when the page has two or more lecturers;
                    // otherwise its views keep their layout defaults.
                    if (lecturers.size >= 2) {
                        val imgView = holder.getView<ImageView>(R.id.iv_header2)
                        Glide.with(imgView).load(lecturers[1].index_img).apply(RequestOptions.bitmapTransform(RoundedCorners(imgView.context.dip(4)))).into(imgView)

                        holder.getView<TextView>(R.id.tv_name2).text = lecturers[1].other_name

                        holder.getView<TextView>(R.id.tv_student2).text = "已开" + lecturers[1].course_count + "课 | " + lecturers[1].popularity + "人学习"
                        holder.getView<TextView>(R.id.tv_tag2).text = lecturers[1].labels.joinToString("  ")
                        holder.getView<View>(R.id.layout_2).setOnClickListener {
                            requireActivity().startActivity<LecturerDetailActivity>(Pair("id", lecturers[1].id))
                        }
                    }

                }
            })

            requireView().findViewById<_CirclePageIndicatorView>(R.id.lecturerIndicatorView).setupWithViewPager(requireView().findViewById<_LooperViewPager>(R.id.viewPagerLecturer))
        }
        //四分类
        requireView().findViewById<RecyclerView>(R.id.recyclerViewCategory).adapter = object : _BaseRecyclerAdapter<Link>(R.layout.item_grid_home_category, data?.four_block_ad) {
            override fun bindViewHolder(viewHolder: _ViewHolder, position: Int, link: Link) {
                val item = viewHolder.rootView
                val layoutParams = item.layoutParams
                // Four tiles share the screen width minus 20dp; at 1080px wide and density 3 that
                // is (1080 - 60) / 4 = 255px each.
                layoutParams.width = (_Views.getWidth(activity!!) - requireActivity().dip(20)) / 4
                viewHolder.rootView.layoutParams = layoutParams

                val imgView = viewHolder.getView<ImageView>(R.id.iv_image)
                Glide.with(imgView)
                        .load(link.img_url)
                        .into(imgView)

                viewHolder.getView<TextView>(R.id.tv_name).text = link.title

                viewHolder.rootView.setOnClickListener {
                    goLink(link)
                }
            }
        }

        //二分类
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = object : _BaseRecyclerAdapter<HomeEntity.CourseList>(R.layout.item_list_home_course, data?.course_list) {
            override fun bindViewHolder(viewHolder: _ViewHolder, position: Int, courseList: HomeEntity.CourseList) {
                viewHolder.getView<TextView>(R.id.tv_title).text = courseList.title

                // Each course group gets a fresh LinearLayoutManager and CourseAdapter every time
                // the row is bound, including on rebinds.
                viewHolder.getView<RecyclerView>(R.id.recyclerView).layoutManager = object : LinearLayoutManager(activity!!, RecyclerView.VERTICAL, false) {

                    override fun canScrollVertically(): Boolean {
                        return true
                    }
                }
                viewHolder.getView<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
                viewHolder.getView<RecyclerView>(R.id.recyclerView).adapter = CourseAdapter(activity!!, courseList.list)
            }
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = object : LinearLayoutManager(activity!!, RecyclerView.VERTICAL, false) {

            override fun canScrollVertically(): Boolean {
                return true
            }
        }

        //广告位
        data?.ht_ad?.let { link ->
            requireView().findViewById<_FrameLayout>(R.id.layout_ad).visibility = View.VISIBLE
            Glide.with(requireView().findViewById<ImageView>(R.id.iv_htAd))
                    .load(link.img_url)
                    .apply(RequestOptions.bitmapTransform(RoundedCorners(requireView().findViewById<ImageView>(R.id.iv_htAd).context.dip(4))))
                    .into(requireView().findViewById<ImageView>(R.id.iv_htAd))
            requireView().findViewById<ImageView>(R.id.iv_htAd).setOnClickListener { goLink(link) }
        }

        // An empty or null list hides both the title and the grid, and adapter then stays
        // uninitialised, which is safe only because nothing else reads it in that case.
        if (data?.recommend?.list.isNullOrEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.ll_tjtitle).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recyclerViewRecommend).visibility = View.GONE

        } else {
            //推荐课程
            adapter = object : _BaseRecyclerAdapter<Course>(R.layout.item_grid_home_course, data?.recommend?.list) {
                override fun bindViewHolder(viewHolder: _ViewHolder, position: Int, course: Course) {
                    val imgView = viewHolder.getView<ImageView>(R.id.iv_image)

                    Glide.with(imgView).load(course.course_img).apply(RequestOptions.bitmapTransform(RoundedCorners(imgView.context.dip(4)))).into(imgView)
                    viewHolder.getView<TextView>(R.id.tv_title).text = course.course_title

                    // Shows the course's sale count followed by a learner suffix.
                    viewHolder.getView<TextView>(R.id.tv_count).text = course.course_sale.toString() + "人在学"
                    viewHolder.getView<TextView>(R.id.tv_price).text = course.price

                    // itemCount grows as pages are appended, so the trigger moves to the new last
                    // item after each load.
                    if (position == itemCount - 1) {
                        // Paging trigger: binding the last recommended item asks for the next page
                        // while the next page number is within the server's total. With total 3,
                        // pages 2 and 3 load; once next page reaches 4, binding the last item does
                        // nothing.
                        if (data!!.recommend!!.pages.total >= homeMoreData._getNextPage()) {
                            homeMoreData._loadData()
                        }
                    }
                    viewHolder.rootView.setOnClickListener {
                        requireActivity().startActivity<CourseDetailsActivity>(Pair("id", course.id))
                    }
                }
            }
            // Lays the recommended courses out in a two-column vertical grid.
            requireView().findViewById<RecyclerView>(R.id.recyclerViewRecommend).layoutManager = object : GridLayoutManager(activity!!, 2, RecyclerView.VERTICAL, false) {
                override fun canScrollVertically(): Boolean {
                    return true
                }
            }
            requireView().findViewById<RecyclerView>(R.id.recyclerViewRecommend).setHasFixedSize(true)
            // The grid shares the adapter field that receives the paged results.
            requireView().findViewById<RecyclerView>(R.id.recyclerViewRecommend).adapter = adapter
        }
        //红包图
        data?.hb_fc?.let { ad ->
            if (!ad.img_url.isNullOrBlank()) {
                requireView().findViewById<FrameLayout>(R.id.layout_red).visibility = View.VISIBLE
                Glide.with(requireView().findViewById<ImageView>(R.id.iv_red))
                        .load(ad.img_url)
                        .into(requireView().findViewById<ImageView>(R.id.iv_red))
                requireView().findViewById<ImageView>(R.id.iv_red).setOnClickListener { goLink(ad) }
                // Closing only hides the overlay in this view; it shows again the next time the
                // view is built.
                requireView().findViewById<ImageView>(R.id.iv_close).setOnClickListener {
                    requireView().findViewById<FrameLayout>(R.id.layout_red).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Only assigned in initView's non-empty recommend branch.
     */
    private lateinit var adapter: _BaseRecyclerAdapter<Course>
    /**
     * Ids not listed here do nothing; iv_header only reaches this when the audio section was set
     * up, and it still dereferences sixty_seconds with !!.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_header -> {
                AudioPlayManager.play(data?.sixty_seconds!!.material)
            }
            R.id.tv_moreLecturer -> requireActivity().startActivity<LecturerListActivity>()
            R.id.layout_top -> {
                // Resets both the recommend list and the collapsed app bar so the page returns
                // fully to the top.
                requireView().findViewById<RecyclerView>(R.id.recyclerViewRecommend).scrollToPosition(0)
                scrollToTop(0)
            }
            R.id.tv_more -> requireActivity().startActivity<AudioListActivity>()
        }
    }

    /**
     * Moves the app bar by setting its behavior's offset directly; 0 means fully expanded, and a
     * non-Behavior layout leaves it unchanged.
     */
    private fun scrollToTop(top: Int) {
        val params = requireView().findViewById<AppBarLayout>(R.id.appBarLayout).layoutParams
        val behavior = (params as CoordinatorLayout.LayoutParams).behavior
        if (behavior is AppBarLayout.Behavior) {
            behavior.setTopAndBottomOffset(top)
        }
    }

    fun goLink(link: Link) {
        // Delegates navigation to the link itself; activity!! throws if the fragment is no longer
        // attached.
        link.goLink(activity!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the shared player when the fragment is destroyed, so the clip does not keep
        // playing after the page is gone.
        AudioPlayManager.stop()
    }

}
