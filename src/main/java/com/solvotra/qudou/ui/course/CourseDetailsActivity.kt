/*
 * Shows one course's details. It loads the course by id and zid, then fills the header media,
 * lecturer, outline, images, comments, recommendations and the buy button from the result, and
 * keeps a row of tabs in step with the scroll position. onCreate reads the intent extras,
 * registers with EventBus, wires clicks in initView and starts the load in initRequest, whose
 * completion calls initData. initData can run many times, because the go-home tab, the free button
 * and a PayCallBack event all reload infoData, so it rebuilds every adapter each time. The collect
 * and follow toggles send a status of 0 or 1 and change the shared data and labels only in their
 * success callbacks.
 */
package com.solvotra.qudou.ui.course

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import cn.jzvd.Jzvd
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.solvotra.qudou.R
import com.solvotra.qudou.adapter.CourseAdapter
import com.solvotra.qudou.base.BaseActivity
import com.solvotra.qudou.entity.CourseDetailEntity
import com.solvotra.qudou.entity.CourseHistoryItem
import com.solvotra.qudou.entity.PayCallBack
import com.solvotra.qudou.manager.UserInfoManager
import com.solvotra.qudou.network.Api
import com.solvotra.qudou.network.LoadData
import com.solvotra.qudou.network.LoadingHelper
import com.solvotra.qudou.network.SimpleProgressRequestListener
import com.solvotra.qudou.ui.main.MainActivity
import com.solvotra.qudou.ui.user.LoginActivity
import com.solvotra.qudou.widget.BuyCourseDialog
import com.qiyukf.unicorn.api.ConsultSource
import com.qiyukf.unicorn.api.ProductDetail
import com.qiyukf.unicorn.api.Unicorn
import com.qiyukf.unicorn.api.YSFUserInfo
import com.zhusx.core.interfaces.IExe
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.manager._SQLManager
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.utils._Lists
import com.zhusx.core.utils._Views
import kotlinx.android.synthetic.main.activity_course_detail.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.json.JSONObject

/**
 * 课程详情
 */
class CourseDetailsActivity : BaseActivity() {

    /**
     * Loads the course detail; every completed load, first or repeated, is handed to initData.
     */
    lateinit var infoData: LoadData<CourseDetailEntity>
    /**
     * The listeners of the collect and follow requests do nothing on completion, so each call in
     * onClick passes its own IExe whose success updates data and the label.
     */
    private lateinit var collectData: LoadData<Void>
    private lateinit var followData: LoadData<Void>
    lateinit var courseId: String
    /**
     * Set only by initData, so every click handler that reads it depends on a load having
     * finished.
     */
    private lateinit var data: CourseDetailEntity
    /**
     * Chapter id sent with the first request; "0" when the intent has no "zid" extra.
     */
    private var zid = "0"
    /**
     * The "DATA" extra, passed unchanged to BuyCourseDialog.
     */
    private var position: String? = null
    /**
     * Created once in initView and refilled by initData on each load.
     */
    private lateinit var payDialog: BuyCourseDialog

    /**
     * Registers with EventBus here, paired with the unregister in onDestroy, so PayCallBack events
     * reach changeStoreInfo only while the activity exists. initView runs before initRequest
     * because the load's completion needs payDialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_detail)
        // The launcher must pass an "id" string extra; without it this line throws.
        courseId = intent?.getStringExtra("id")!!
        zid = intent?.getStringExtra("zid") ?: "0"
        position = intent?.getStringExtra("DATA")
        EventBus.getDefault().register(this)
        initView()
        initRequest()
    }

    /**
     * Routes every listed view's click to onClick, starts with the home tab selected, and shows
     * the back-to-top button whenever the scroll view is below the top.
     */
    private fun initView() {
        payDialog = BuyCourseDialog(this, position)
        tv_collect.setOnClickListener(this)
        tv_comment.setOnClickListener(this)
        tv_follow.setOnClickListener(this)
        layout_lecturer.setOnClickListener(this)
        tab_home.setOnClickListener(this)
        tab_category.setOnClickListener(this)
        tab_comment.setOnClickListener(this)
        tab_ppt.setOnClickListener(this)
        tv_free.setOnClickListener(this)
        tv_home.setOnClickListener(this)
        tv_service.setOnClickListener(this)
        layout_toTop.setOnClickListener(this)
        tab_goHome.setOnClickListener(this)
        tab_home.isSelected = true

        // Picks the tab that matches the section at the top of the view. The first true branch
        // wins, a top of 0 is treated as that section having no position, and each branch writes
        // only when its tab is not already selected, so repeated scroll events leave the state
        // alone.
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
            layout_toTop.visibility = if (scrollY <= 0) View.GONE else View.VISIBLE
            // Example with category top 0, ppt top 1200 and comment top 2000: at scrollY 900 the
            // third branch picks home; at 1500 the third and fourth fail (1500 < 1200 is false)
            // and the fifth picks ppt; at 2100 only the else remains and picks comment.
            when {
                layout_category.top != 0 && scrollY < layout_category.top ->
                    if (!tab_home.isSelected) {
                        tab_home.isSelected = true
                        tab_category.isSelected = false
                        tab_comment.isSelected = false
                        tab_ppt.isSelected = false
                    }
                layout_category.top != 0 && layout_ppt.top == 0 && scrollY < layout_comment.top ->
                    if (!tab_category.isSelected) {
                        tab_home.isSelected = false
                        tab_category.isSelected = true
                        tab_comment.isSelected = false
                        tab_ppt.isSelected = false
                    }
                layout_ppt.top != 0 && scrollY < layout_ppt.top && layout_category.top == 0 ->
                    if (!tab_home.isSelected) {
                        tab_home.isSelected = true
                        tab_category.isSelected = false
                        tab_comment.isSelected = false
                        tab_ppt.isSelected = false
                    }
                layout_ppt.top != 0 && scrollY < layout_ppt.top ->
                    if (!tab_category.isSelected) {
                        tab_home.isSelected = false
                        tab_category.isSelected = true
                        tab_comment.isSelected = false
                        tab_ppt.isSelected = false
                    }
                layout_ppt.top != 0 && scrollY < layout_comment.top ->
                    if (!tab_ppt.isSelected) {
                        tab_ppt.isSelected = true
                        tab_home.isSelected = false
                        tab_category.isSelected = false
                        tab_comment.isSelected = false
                    }
                scrollY < layout_comment.top ->
                    if (!tab_home.isSelected) {
                        tab_home.isSelected = true
                        tab_category.isSelected = false
                        tab_comment.isSelected = false
                        tab_ppt.isSelected = false
                    }
                else ->
                    if (!tab_comment.isSelected) {
                        tab_home.isSelected = false
                        tab_ppt.isSelected = false
                        tab_category.isSelected = false
                        tab_comment.isSelected = true
                    }
            }
        })
    }

    /**
     * Only infoData fires immediately, with courseId and zid; collectData and followData wait for
     * taps in onClick.
     */
    private fun initRequest() {
        infoData = LoadData(Api.CourseInfo, this)
        // LoadingHelper ties the request to layout_content; on success the entity goes straight to
        // initData.
        infoData._setOnLoadingListener(object : LoadingHelper<CourseDetailEntity>(layout_content, infoData) {
            override fun __onComplete(request: HttpRequest?, result: IHttpResult<CourseDetailEntity>) =
                initData(result.data)
        })
        infoData._refreshData(courseId, zid)
        collectData = LoadData(Api.Collect, this)
        collectData._setOnLoadingListener(object : SimpleProgressRequestListener<Void>(this) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {}
        })
        followData = LoadData(Api.Follow, this)
        followData._setOnLoadingListener(object : SimpleProgressRequestListener<Void>(this) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {}
        })
    }

    /**
     * Fills every section from a loaded entity. Because reloads call it again, it first stops any
     * playing video and clears the buy button's listener before setting views from the new data.
     */
    @SuppressLint("SetTextI18n")
    private fun initData(data: CourseDetailEntity) {
        this.data = data
        payDialog.initData(data)
        Jzvd.releaseAllVideos()
        // The style value decides which tabs and blocks show. "1" shows the outline only when
        // course_tree has entries, and shows tv_free when the first entry's is_free is "1". "2"
        // hides the outline and the free button. "3" shows layout_course1, and the go-home tab
        // only when there is more than one tree entry. Any other value leaves these views as they
        // were.
        when (data.style) {
            "1" -> {
                tab_goHome.visibility = View.GONE
                tab_home.text = "课程主页"
                if (data.course_tree.isNullOrEmpty()) {
                    tab_category.visibility = View.GONE
                    layout_category.visibility = View.GONE
                } else {
                    tab_category.visibility = View.VISIBLE
                    layout_category.visibility = View.VISIBLE
                }
                layout_course1.visibility = View.GONE
                data.course_tree?.firstOrNull()?.let { tree ->
                    if (tree.is_free == "1") tv_free.visibility = View.VISIBLE
                    else tv_free.visibility = View.GONE
                }
            }
            "2" -> {
                tab_goHome.visibility = View.GONE
                tab_home.text = "课程详情"
                tab_category.visibility = View.GONE
                layout_category.visibility = View.GONE
                layout_course1.visibility = View.GONE
                tv_free.visibility = View.GONE
            }
            "3" -> {
                if (_Lists.size(data.course_tree) > 1) tab_goHome.visibility = View.VISIBLE
                else tab_goHome.visibility = View.GONE
                tab_home.text = "课程详情"
                tab_category.visibility = View.GONE
                layout_category.visibility = View.GONE
                layout_course1.visibility = View.VISIBLE
                tv_free.visibility = View.GONE
            }
        }
        data.course?.let { info ->
            tv_title.text = info.course_title
            tv_market.text = info.price
            tv_count.text = "${info.course_sale}人次学习    共${info.chapter_count}节"
            // A null medium_type maps to "", which matches no branch, so the icon keeps whatever
            // it showed before.
            when (info.medium_type ?: "") {
                "1" -> iv_type.setImageResource(R.drawable.yp)
                "2" -> iv_type.setImageResource(R.drawable.sp)
                "3" -> iv_type.setImageResource(R.drawable.tw)
            }
            if (info.vip_is_free == 1) {
                tv_vip.visibility = View.VISIBLE
                tv_vip.text = "VIP免费"
            } else tv_vip.visibility = View.GONE
            // Style "1" always shows the static image. Other styles show the player only when
            // can_play is "1", and only style "3" starts playback at once.
            if (data.style == "1") {
                jzvdStd.visibility = View.GONE
                layout_topImage.visibility = View.VISIBLE
                iv_image.apply {
                    Glide.with(this).load(info.course_img).into(this)
                }
                iv_imagePlay.visibility = View.GONE
            } else {
                iv_imagePlay.visibility = View.VISIBLE
                if (info.can_play == "1") {//可以播放
                    jzvdStd.setCourseId(courseId)
                    jzvdStd.setZid(info.zid)
                    jzvdStd.visibility = View.VISIBLE
                    layout_topImage.visibility = View.GONE
                    Glide.with(jzvdStd.thumbImageView).load(info.course_img).into(jzvdStd.thumbImageView)
                    // Audio (medium_type "1") is set up with an empty title, an unclickable
                    // thumbnail and the player's MP3 mode; other types use the course title.
                    if(info.medium_type == "1") {
                        jzvdStd.setUp(info.play_url, "", 0)
                        jzvdStd.thumbImageView.isClickable = false
                        jzvdStd.setPlayMp3(true)
                    }else{
                        jzvdStd.setUp(info.play_url, info.course_title, 0)
                        jzvdStd.setPlayMp3(false)
                    }
                    if(data.style == "3") jzvdStd.startVideo()
                } else {//不可以播放
                    jzvdStd.visibility = View.GONE
                    layout_topImage.visibility = View.VISIBLE
                    Glide.with(iv_image).load(info.course_img).into(iv_image)
                }
            }
            // A tap on the static image reaches onClick, which asks for a login and then offers
            // the pay dialog unless can_play is "1".
            iv_image.setOnClickListener(this)
            //历史记录
            val history = CourseHistoryItem()
            history.id = info.id
            history.zid = info.zid
            history.price = info.price
            history.name = info.course_title
            history.count = info.course_sale
            history.img = info.course_img
            // Every load, reloads included, records a history row stamped with the current time in
            // milliseconds.
            history.createTime = System.currentTimeMillis()
            _SQLManager.saveAsync(history)
        }
        // Each load replaces the adapters with new instances that receive the activity and the
        // entity.
        recyclerViewTag.adapter = CourseExtendInfoAdapter(
            data,
            R.layout.item_list_courses_tag,
            data.course.extend_info,
            this,
            data)
        // The lecturer block hides when course_desc or its lecturer is null. Otherwise labels are
        // joined with commas, so ["a","b"] shows as "a,b", and the follow label reflects
        // is_follow, where 1 means followed.
        if (data.course_desc?.lecturer == null) layout_lecturer.visibility = View.GONE
        else {
            data.course_desc?.lecturer?.let { lecturer ->
                iv_header.apply {
                    Glide.with(this).load(lecturer.info_img).into(this)
                }
                tv_name.text = lecturer.other_name
                tv_job.text = lecturer.labels.joinToString(",")
                if (lecturer.is_follow == 1) {
                    tv_follow.text = "已关注"
                    tv_follow.isSelected = true
                } else {
                    tv_follow.text = "+关注"
                    tv_follow.isSelected = false
                }
            }
        }
        // The follow image and the ad appear only when their boxes exist, and each opens through
        // CourseLinkClickListener with its box.
        data.course_desc?.follow_box?.let { follow_box ->
            iv_follow.visibility = View.VISIBLE
            iv_follow.apply {
                Glide.with(this)
                    .load(follow_box.img_url)
                    .into(this)
            }
            iv_follow.setOnClickListener(CourseLinkClickListener(follow_box, this, data))
        }
        if (data.course_desc?.desc_ad != null) {
            val ad = data.course_desc?.desc_ad
            layout_ad.visibility = View.VISIBLE
            iv_Ad.apply {
                Glide.with(this).load(data.course_desc?.desc_ad?.img_url).into(this)
            }
            iv_Ad.setOnClickListener(CourseLinkClickListener(ad!!, this, data))
        }
        recyclerViewCourse.adapter = CourseTreeAdapter(data, R.layout.item_grid_courses, data.course_tree, this, data)
        // Scrolls the outline to the entry whose zid matches the current course; if several match,
        // the last one wins because each match scrolls again.
        data.course_tree?.forEachIndexed { i, info ->
            if (info.zid == data.course.zid)
                recyclerViewCourse.scrollToPosition(i)
        }
        // Images are sized to the width from _Views.getWidth minus 20 dp in pixels; at density 3,
        // a width of 1080 gives 1080 - 60 = 1020.
        recyclerViewImage.adapter = CourseImageAdapter(
            _Views.getWidth(this) - dip(20), data, R.layout.item_list_image,
            data.course_desc?.content, this, data)
        // When the tree is empty or null the count text is not written, so it keeps its earlier
        // value.
        if (!data.course_tree.isNullOrEmpty())
            tv_coursesDirCount.text = "|共${data.course_tree.size}节（已经更新完毕~）"
        recyclerViewCourseDir.adapter = CourseListAdapter(data, data.course_tree, this, data)

        if (data.is_collection == 1) {
            tv_collect.text = "已收藏"
            tv_collect.isSelected = true
        } else {
            tv_collect.text = "+收藏"
            tv_collect.isSelected = false
        }
        // A null comments list becomes an empty list, so the adapter always receives a list.
        recyclerViewComment.adapter = CourseDetailCommentAdapter(
            data, R.layout.item_list_courses_comment,
            data.comments ?: arrayListOf(), this, data)
        // The recommendation block is shown and given an adapter only when recommend_tree has
        // entries.
        if (!data.recommend_tree.isNullOrEmpty()) {
            layout_recommend.visibility = View.VISIBLE
            recyclerViewRecommend.adapter = CourseAdapter(this, data.recommend_tree)
        }
        // Off-sale courses get grey styling and only the unbought state sets a click listener, so
        // a reload clears the last one. The same GradientDrawable setup is repeated for each of
        // the three states.
        tv_buy.setOnClickListener(null)
        // is_on_sale 0 takes precedence over is_buy, so an off-sale course shows the grey label
        // even if it was bought.
        if (data.course?.is_on_sale == 0) {
            tv_buy.text = "已下架"
            tv_buy.setTextColor(Color.parseColor("#666666"))
            val color = Color.parseColor("#E5E5E5")
            tv_buy.backgroundDrawable = GradientDrawable().apply {
                cornerRadius = dip(40).toFloat()
                setColor(color)
            }
        } else {
            if (data.course.is_buy == 1) {
                tv_buy.setTextColor(Color.parseColor("#493E28"))
                val color = Color.parseColor("#EAD9B7")
                tv_buy.backgroundDrawable = GradientDrawable().apply {
                    cornerRadius = dip(40).toFloat()
                    setColor(color)
                }
                // The purchased-state text is chosen in this order: VIP free plus a VIP user, then
                // a price of zero, then the is_free flag.
                if (data.course.vip_is_free == 1 && data.is_vip == 1) {
                    tv_buy.text = "您是尊贵的会员 可免费学习"
                } else if (data.course.price.toDoubleOrNull() == 0.0) {
                    tv_buy.text = "可免费学习"
                } else {
                    if (data.course.is_free == "1") tv_buy.text = "可免费学习"
                    else tv_buy.text = "您已购买 可免费学习"
                }
            } else {
                tv_buy.setTextColor(Color.parseColor("#FFFFFF"))
                val color = resources.getColor(R.color.theme)
                tv_buy.backgroundDrawable = GradientDrawable().apply {
                    cornerRadius = dip(40).toFloat()
                    setColor(color)
                }
                tv_buy.text = "购买课程"
                // Buying needs a login; a logged-out tap shows a toast and opens LoginActivity
                // instead of the dialog.
                tv_buy.setOnClickListener {
                    if (!UserInfoManager.isLogin) {
                        showToast("请先登录")
                        startActivity<LoginActivity>()
                        return@setOnClickListener
                    }
                    payDialog.show()
                }
            }
        }
        // The PPT section and its tab show only when course_desc.ppt is present, and the indicator
        // is bound to the new pager on each load.
        if (data.course_desc?.ppt == null) {
            layout_ppt.visibility = View.GONE
            tab_ppt.visibility = View.GONE
        } else {
            layout_ppt.visibility = View.VISIBLE
            tab_ppt.visibility = View.VISIBLE
            viewPagerPPT.adapter = CourseDetailImagePagerAdapter(R.layout.lib_page_image, data.course_desc.ppt, this, data)
            indicatorView.setupWithViewPager(viewPagerPPT)
        }
        // Runs onClick's layout_toTop branch, so every load starts with the scroll view at 0 and
        // the app bar at offset 0.
        layout_toTop.performClick()
    }

    /**
     * Moves the app bar by setting its behavior's offset directly; a negative value pushes it up
     * by that many pixels, and nothing happens if the behavior is not an AppBarLayout.Behavior.
     */
    private fun setAppBarOffset(offset: Int) {
        val params = appBarLayout.layoutParams as CoordinatorLayout.LayoutParams
        (params.behavior as? AppBarLayout.Behavior)?.setTopAndBottomOffset(offset)
    }

    /**
     * Handles every click registered in initView, plus iv_image. The section tabs push the app bar
     * up by layout_top's height, scroll to the section's top and select only that tab, after which
     * the scroll listener keeps the selection in step.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tab_home -> {
                setAppBarOffset(-layout_top.height)
                scrollView.scrollTo(0, layout_detail.top)
                tab_ppt.isSelected = false
                tab_home.isSelected = true
                tab_category.isSelected = false
                tab_comment.isSelected = false
            }
            R.id.tab_category -> {
                setAppBarOffset(-layout_top.height)
                scrollView.scrollTo(0, layout_category.top)
                tab_ppt.isSelected = false
                tab_home.isSelected = false
                tab_category.isSelected = true
                tab_comment.isSelected = false
            }
            R.id.tab_comment -> {
                setAppBarOffset(-layout_top.height)
                scrollView.scrollTo(0, layout_comment.top)
                tab_ppt.isSelected = false
                tab_home.isSelected = false
                tab_category.isSelected = false
                tab_comment.isSelected = true
            }
            R.id.tab_ppt -> {
                setAppBarOffset(-layout_top.height)
                scrollView.scrollTo(0, layout_ppt.top)
                tab_ppt.isSelected = true
                tab_home.isSelected = false
                tab_category.isSelected = false
                tab_comment.isSelected = false
            }
            // Reloads the course with zid 0; the result arrives through initData like the first
            // load.
            R.id.tab_goHome -> infoData._refreshData(courseId, 0)
            R.id.tv_free -> {
                // Reloads with the first outline entry's zid, or with null when the tree is empty.
                infoData._refreshData(courseId, data.course_tree.firstOrNull()?.zid)
            }
            R.id.layout_lecturer -> startActivity<LecturerDetailActivity>("id" to data.course_desc.lecturer?.id)
            // Collecting needs a login. Status "0" removes and "1" adds, chosen from the current
            // is_collection; data and the label change only on success, so a failed request leaves
            // both unchanged.
            R.id.tv_collect -> {
                if (!UserInfoManager.isLogin) {
                    showToast("请先登录")
                    startActivity<LoginActivity>()
                    return
                }
                if (data.is_collection == 1) {
                    collectData._refreshDataWithExtra(object : IExe<Void> {
                        override fun success(result: IHttpResult<Void>?) {
                            data.is_collection = 0
                            tv_collect.text = "+收藏"
                            tv_collect.isSelected = false
                        }
                    }, data.course.id, "status" to "0")
                } else {
                    collectData._refreshDataWithExtra(object : IExe<Void> {
                        override fun success(result: IHttpResult<Void>?) {
                            data.is_collection = 1
                            tv_collect.text = "已收藏"
                            tv_collect.isSelected = true
                        }
                    }, data.course.id, "status" to "1")
                }
            }
            R.id.tv_comment -> {
                if (!UserInfoManager.isLogin) {
                    showToast("请先登录")
                    startActivity<LoginActivity>()
                    return
                }
                startActivity<CommentActivity>(
                    "id" to data.course.id,
                    Intent.EXTRA_TITLE to data.course.course_title)
            }
            // Follows the same pattern as collect, keyed by the lecturer's id and its is_follow
            // value.
            R.id.tv_follow -> {
                if (!UserInfoManager.isLogin) {
                    showToast("请先登录")
                    startActivity<LoginActivity>()
                    return
                }
                if (data.course_desc.lecturer?.is_follow == 1) {
                    followData._refreshDataWithExtra(object : IExe<Void> {
                        override fun success(result: IHttpResult<Void>?) {
                            data.course_desc.lecturer?.is_follow = 0
                            tv_follow.text = "+关注"
                            tv_follow.isSelected = false
                        }
                    }, data.course_desc.lecturer?.id, "status" to "0")
                } else {
                    followData._refreshDataWithExtra(object : IExe<Void> {
                        override fun success(result: IHttpResult<Void>?) {
                            data.course_desc.lecturer?.is_follow = 1
                            tv_follow.text = "已关注"
                            tv_follow.isSelected = true
                        }
                    }, data.course_desc.lecturer?.id, "status" to "1")
                }
            }
            R.id.layout_toTop -> {
                scrollView.scrollTo(0, 0)
                setAppBarOffset(0)
            }
            // This listener exists only after initData has set it on iv_image.
            R.id.iv_image -> {
                if (!UserInfoManager.isLogin) {
                    showToast("请先登录")
                    startActivity<LoginActivity>()
                    return
                }
                if (data.course.can_play == "1") return //可以观看，那么这时不会弹出购买dialog
                payDialog.show()
            }
            // Opens the Unicorn support screen with a product card built from the course title,
            // sales count, image and web link.
            R.id.tv_service -> {
                val source = ConsultSource("", "课程详情页_qudou-qq", null)
                source.groupId = 480851530
                source.productDetail = ProductDetail.Builder()
                    .setShow(1)
                    .setSendByUser(false)
                    .setNote("免费")
                    .setTitle(data.course.course_title)
                    .setDesc("${data.course.course_sale}人学习")
                    .setPicture(data.course.course_img)
                    .setUrl(data.course.web_url)
                    .build()
                // Only a logged-in user sends a name. JSONObject.quote escapes it, so a name such
                // as a"b becomes "a\"b" and the array stays valid JSON.
                UserInfoManager.user?.let { user ->
                    val userInfo = YSFUserInfo()
                    userInfo.data = "[{\"key\":\"real_name\",\"value\":${JSONObject.quote(user.other_name)}}]"
                    Unicorn.setUserInfo(userInfo)
                }
                Unicorn.openServiceActivity(v.context, "在线客服", source)
            }
            R.id.tv_home -> startActivity<MainActivity>()
        }
    }

    /**
     * Lets the player consume the back press first; the activity closes only when Jzvd.backPress
     * returns false.
     */
    override fun onBackPressed() {
        if (Jzvd.backPress()) return
        super.onBackPressed()
    }

    /**
     * Stops all players whenever the activity is paused.
     */
    override fun onPause() {
        super.onPause()
        Jzvd.releaseAllVideos()
    }

    /**
     * Runs on the main thread for each PayCallBack posted to EventBus. It closes the pay dialog
     * and calls _reLoadData on infoData, so initData runs again and redraws the buy button from
     * the returned entity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeStoreInfo(info: PayCallBack) {
        payDialog.dismiss()
        infoData._reLoadData()
    }

    /**
     * Pairs with the register in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
