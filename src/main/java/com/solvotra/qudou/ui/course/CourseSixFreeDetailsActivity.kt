/*
 * Shows the detail screen for one free course, identified by the "id" intent extra. It loads the
 * course details through a LoadData request, then fills the header player or cover image, the
 * lesson list, the tag chips, the lecturer card and the recommendations from the result. Tapping a
 * lesson re-runs the same request with that lesson's id, so initData redraws the whole screen in
 * place instead of opening a new activity. The loaded entity is kept in a field that onClick reads
 * and changes after collect or follow requests succeed, so those buttons rely on a detail load
 * having finished first. Video playback is released on every reload and on pause, and back presses
 * go to the player first.
 */
package com.solvotra.qudou.ui.course

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.TextView

import cn.jzvd.Jzvd

import com.bumptech.glide.Glide
import com.solvotra.qudou.R
import com.solvotra.qudou.adapter.CourseAdapter
import com.solvotra.qudou.base.BaseActivity
import com.solvotra.qudou.entity.CourseDetailEntity
import com.solvotra.qudou.entity.CourseHistoryItem
import com.solvotra.qudou.manager.UserInfoManager
import com.solvotra.qudou.network.Api
import com.solvotra.qudou.network.LoadData
import com.solvotra.qudou.network.LoadingHelper
import com.solvotra.qudou.network.SimpleProgressRequestListener
import com.solvotra.qudou.ui.main.MainActivity
import com.solvotra.qudou.ui.user.LoginActivity
import com.qiyukf.unicorn.api.ConsultSource
import com.qiyukf.unicorn.api.ProductDetail
import com.qiyukf.unicorn.api.Unicorn
import com.qiyukf.unicorn.api.YSFUserInfo
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IExe
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.manager._SQLManager
import com.zhusx.core.network.HttpRequest

import kotlinx.android.synthetic.main.activity_course_six_free_detail.*

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.json.JSONObject

class CourseSixFreeDetailsActivity : BaseActivity() {

    /**
     * Course id from the launching intent; it is used only for the first request, and later lesson
     * loads pass tree.id directly without updating this field.
     */
    private lateinit var id: String

    /**
     * Shared by the first load and by lesson taps; its loading listener sends every completed
     * result to initData.
     */
    private lateinit var infoData: LoadData<CourseDetailEntity>

    private lateinit var collectData: LoadData<Void>
    private lateinit var followData: LoadData<Void>

    /**
     * Set only in initData, so any onClick branch that reads it needs a completed detail load
     * first; reading an uninitialized lateinit property throws.
     */
    private lateinit var data: CourseDetailEntity

    /**
     * Created once in initView and refilled with the current course's extend_info on every load.
     */
    private lateinit var tag_adapter: _BaseRecyclerAdapter<CourseDetailEntity.ExtendInfo>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_six_free_detail)
        // A missing "id" extra throws a NullPointerException here, so every caller must supply it.
        id = intent?.getStringExtra("id")!!
        // initView must run before initRequest because initData writes to tag_adapter, which
        // initView creates.
        initView()
        initRequest()
    }

    private fun initView() {
        tv_collect.setOnClickListener(this)
        tv_follow.setOnClickListener(this)
        layout_lecturer.setOnClickListener(this)
        tv_home.setOnClickListener(this)
        tv_service.setOnClickListener(this)

        tag_adapter = object : _BaseRecyclerAdapter<CourseDetailEntity.ExtendInfo>(R.layout.item_course_tag) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, info: CourseDetailEntity.ExtendInfo) {
                holder.getView<TextView>(R.id.tv_name).text = info.name
                holder.getView<TextView>(R.id.tv_name).isSelected = true

                holder.getView<TextView>(R.id.tv_name).setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View?) {
                        // Each tag chip opens MainActivity with DATA set to 0 and that tag's
                        // category_id and extend_id.
                        startActivity<MainActivity>("DATA" to 0, "id" to info.category_id, "zid" to info.extend_id)
                    }

                })
            }
        }
        recyclerViewCourseTag.adapter = tag_adapter
    }

    private fun initRequest() {
        infoData = LoadData(Api.CourseSixInfo, this)
        infoData._setOnLoadingListener(object :
            LoadingHelper<CourseDetailEntity>(layout_content, infoData) {
            override fun __onComplete(request: HttpRequest?, result: IHttpResult<CourseDetailEntity>) {
                // Runs on every successful load, including reloads triggered from the lesson list.
                initData(result.data)
            }
        })
        // Sends the first detail request for the course id from the intent.
        infoData._refreshData(id)
        // The completion listeners for collect and follow do nothing; the UI is updated by the
        // IExe success callback that onClick passes with each call.
        collectData = LoadData(Api.CollectSixtySeconds, this)
        collectData._setOnLoadingListener(object : SimpleProgressRequestListener<Void>(this) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {

            }
        })
        followData = LoadData(Api.Follow, this)
        followData._setOnLoadingListener(object : SimpleProgressRequestListener<Void>(this) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {

            }
        })
    }

    private fun initData(data: CourseDetailEntity) {
        this.data = data
        // Stops the previous lesson's playback before jzvdStd is set up again with the new URL, so
        // switching lessons never leaves two sources running.
        Jzvd.releaseAllVideos()
        data?.let {
            it.course?.let { course ->
                tv_title.text = course.course_title
                tv_market.text = "免费"
                tv_count.text = "${course.course_sale}人次学习"

                // A null medium_type becomes "", which matches no branch, so iv_type keeps
                // whatever image it already showed; for example "2" selects the sp drawable.
                when (course.medium_type ?: "") {
                    "1" -> {
                        iv_type.setImageResource(R.drawable.yp)
                    }
                    "2" -> {
                        iv_type.setImageResource(R.drawable.sp)
                    }
                    "3" -> {
                        iv_type.setImageResource(R.drawable.tw)
                    }
                }
                // Style "1" always shows the static cover without the play overlay, whatever
                // can_play says; every other style shows the overlay and lets can_play choose
                // between the player and the cover.
                if(data.style == "1"){
                    jzvdStd.visibility = View.GONE
                    layout_topImage.visibility = View.VISIBLE
                    Glide.with(iv_image).load(course.course_img).into(iv_image)
                    iv_imagePlay.visibility = View.GONE
                }else{
                    iv_imagePlay.visibility = View.VISIBLE
                    //1是可播放，其他是不可播放
                    if (course.can_play == "1") {
                        jzvdStd.visibility = View.VISIBLE
                        layout_topImage.visibility = View.GONE
                        val thumbImageView = jzvdStd.thumbImageView
                        Glide.with(thumbImageView).load(course.course_img).into(thumbImageView)
                        // Medium type "1" is set up with an empty title, a thumbnail that can't be
                        // clicked and playMp3 turned on; every other type passes the course title
                        // and turns playMp3 off.
                        if(course.medium_type == "1"){
                            jzvdStd.setUp(course.play_url, "", 0)
                            jzvdStd.thumbImageView.isClickable = false
                            jzvdStd.playMp3 = true
                        }else{
                            jzvdStd.setUp(course.play_url, course.course_title, 0)
                            jzvdStd.playMp3 = false
                        }

                        // Autoplay happens only for style "3", and only inside the can_play "1"
                        // branch.
                        if(data.style == "3"){//自动播放
                            jzvdStd.startVideo()
                        }
                    } else {
                        jzvdStd.visibility = View.GONE
                        layout_topImage.visibility = View.VISIBLE
                        Glide.with(iv_image).load(course.course_img).into(iv_image)
                    }
                }

                iv_image.setOnClickListener(this)

                // Every load, including each lesson switch, writes a history record stamped with
                // the current time, and the record is saved asynchronously.
                val item = CourseHistoryItem()
                item.id = course.id
                item.zid = course.zid
                item.price = course.price
                item.name = course.course_title
                item.count = course.course_sale
                item.img = course.course_img
                item.createTime = System.currentTimeMillis()
                _SQLManager.saveAsync(item)

                recyclerViewCourseTag.visibility = View.VISIBLE
                tag_adapter._setItemToUpdate(course.extend_info)
            }
            // Only 1 counts as collected; any other value shows the uncollected label.
            if(it.is_collection == 1){
                tv_collect.text = "已收藏"
                tv_collect.isSelected = true
            }else{
                tv_collect.text = "+收藏"
                tv_collect.isSelected = false
            }
            tv_couses_title.text = "听课列表(${it.course_tree.size})"
            // A new adapter is built on each load, and its rows compare against the initData
            // parameter, so the highlight follows the lesson now shown.
            recyclerViewCourse.adapter =
                object :
                    _BaseRecyclerAdapter<CourseDetailEntity.CourseTree>(R.layout.item_grid_courses, it.course_tree) {

                    override fun bindViewHolder( holder: _ViewHolder, position: Int, tree: CourseDetailEntity.CourseTree ){
                        holder.getView<TextView>(R.id.tv_name).text = "\u3164\u3164 ${tree.course_title}"

                        when (tree.medium_type) {
                            "1" -> {
                                holder.getView<TextView>(R.id.tv_tag).text = "音频"
                            }
                            "2" -> {
                                holder.getView<TextView>(R.id.tv_tag).text = "视频"
                            }
                            "3" -> {
                                holder.getView<TextView>(R.id.tv_tag).text = "图文"
                            }
                        }

                        holder.getView<TextView>(R.id.tv_price).text = tree.price
                        // For example, with lesson ids A, B and C while B is shown, only B's
                        // layout_tag is visible.
                        if (tree.id == data.course.id) {
                            holder.getView<View>(R.id.layout_tag).visibility = View.VISIBLE
                        } else {
                            holder.getView<View>(R.id.layout_tag).visibility = View.GONE
                        }
                        holder.getView<View>(R.id.layout_detail).setOnClickListener {
                            // Reloads through infoData with the tapped lesson's id, which calls
                            // initData again and rebuilds this list.
                            infoData._refreshData(tree.id)
                        }
                    }
                }
            // Scrolls to the displayed lesson, for example scrollToPosition(4) when it is fifth;
            // if an id repeats, the last match's scroll wins.
            it.course_tree?.forEachIndexed { index, t ->
                if (t.id == it.course.id) {
                    recyclerViewCourse.scrollToPosition(index)
                }
            }

            if (it.course_desc?.lecturer == null) {
                layout_lecturer.visibility = View.GONE
            } else {
                it.course_desc?.lecturer?.let {
                    Glide.with(iv_header).load(it.info_img).into(iv_header)
                    tv_name.text = it.other_name
                    // Labels are shown on one line, so ["a","b"] becomes "a,b".
                    tv_job.text = it.labels.joinToString(",")
                    if (it.is_follow == 1) {
                        tv_follow.text = "已关注"
                        tv_follow.isSelected = true
                    } else {
                        tv_follow.text = "+关注"
                        tv_follow.isSelected = false
                    }
                }
            }
            it.course_desc?.let{
                // The follow box image is shown only when follow_box exists, and a tap hands off
                // to its own goLink.
                it.follow_box?.let {follow->
                    iv_follow.visibility = View.VISIBLE
                    Glide.with(iv_follow).load(follow.img_url).into(iv_follow)
                    iv_follow.setOnClickListener(object :View.OnClickListener{
                        override fun onClick(view: View?) {
                            follow.goLink(this@CourseSixFreeDetailsActivity)
                        }

                    })
                }
            }
            // The recommendation section is made visible only for a non-empty list; when the list
            // is null or empty, layout_category keeps its current visibility.
            it.recommend_tree?.let { recommend_tree ->
                if (recommend_tree.isNotEmpty()) {
                    layout_category.visibility = View.VISIBLE
                    recyclerViewCourseDir.adapter = CourseAdapter(this@CourseSixFreeDetailsActivity, it.recommend_tree)
                }
            }

            tv_buy.textColor = Color.parseColor("#493E28")
            // Rounded background with a 40dp radius
            val buyColor = Color.parseColor("#EAD9B7")
            // dip converts 40 dp to pixels using the screen density, so at density 3.0 the corner
            // radius is 120 px.
            val buyRadius = dip(40)
            val buyBackground = GradientDrawable()
            buyBackground.cornerRadius = buyRadius.toFloat()
            buyBackground.setColor(buyColor)
            tv_buy.backgroundDrawable = buyBackground
        }
    }

    /**
     * One listener serves the collect, follow, lecturer, home and service views registered in
     * initView.
     */
    override fun onClick(v : View){
        when (v.id) {
            R.id.tv_collect -> {
                // A logged-out user gets a toast and the login screen, and no request is sent.
                if (!UserInfoManager.isLogin) {
                    showToast("请先登录")
                    startActivity<LoginActivity>()
                    return
                }
                // Sends status "0" to remove the collection when it is collected and "1"
                // otherwise; data.is_collection and the label change only in the success callback,
                // so a failed request leaves both as they were.
                if (data.is_collection == 1) {
                    collectData._refreshDataWithExtra(object :IExe<Void>{
                        override fun success(result: IHttpResult<Void>) {
                            data.is_collection = 0
                            tv_collect.text = "+收藏"
                            tv_collect.isSelected = false
                        }
                    }, data.course.id, "status" to "0")
                } else {
                    collectData._refreshDataWithExtra(object :IExe<Void>{
                        override fun success(result: IHttpResult<Void>) {
                            data.is_collection = 1
                            tv_collect.text = "已收藏"
                            tv_collect.isSelected = true
                        }
                    }, data.course.id, "status" to "1")
                }
            }
            R.id.tv_follow -> {
                if (!UserInfoManager.isLogin) {
                    showToast("请先登录")
                    startActivity<LoginActivity>()
                    return
                }
                // Mirrors the collect toggle, using the lecturer id and that lecturer's is_follow
                // flag.
                if(data.course_desc.lecturer?.is_follow == 1){
                    followData._refreshDataWithExtra(object :IExe<Void>{
                        override fun success(result: IHttpResult<Void>) {
                            data.course_desc.lecturer?.is_follow = 0
                            tv_follow.text = "+关注"
                            tv_follow.isSelected = false
                        }
                    }, data.course_desc.lecturer?.id, "status" to "0")
                }else{
                    followData._refreshDataWithExtra(object :IExe<Void>{
                        override fun success(result: IHttpResult<Void>) {
                            data.course_desc.lecturer?.is_follow = 1
                            tv_follow.text = "已关注"
                            tv_follow.isSelected = true
                        }
                    }, data.course_desc.lecturer?.id, "status" to "1")
                }
            }
            R.id.layout_lecturer -> {
                // The lecturer's id is passed as the "id" extra, and a null lecturer passes null.
                startActivity<LecturerDetailActivity>("id" to data.course_desc.lecturer?.id)
            }
            R.id.tv_home -> {
                startActivity<MainActivity>()
            }
            R.id.tv_service -> {
                // Builds the customer service entry point, and the product card below describes
                // the course now shown.
                var consult = ConsultSource("", "60秒详情页_qudou-qq", null)
                consult.groupId = 480851530L
                val productDetail = ProductDetail.Builder()
                    .setShow(1)
                    .setSendByUser(false)//组装发送的消息是由 客户或者客服发出
                    .setNote("免费")
                    .setTitle(data.course.course_title)
                    .setDesc("${data.course.course_sale}人学习")
                    .setPicture(data.course.course_img)
                    .setUrl(data.course.web_url)
                    .build()
                consult.productDetail = productDetail//商品详情
                //用户登录时候调用,方便获取自定义字段
                if(UserInfoManager.user != null){
                    val ysfUserInfo = YSFUserInfo()
                    // JSONObject.quote escapes the name into a JSON string literal, so quotes or
                    // backslashes in it can't break the array.
                    ysfUserInfo.data = "[{\"key\":\"real_name\",\"value\":${JSONObject.quote(UserInfoManager.user?.other_name)}}]";
                    Unicorn.setUserInfo(ysfUserInfo)
                }

                // Opens the customer service chat screen with the consult source assembled above.
                Unicorn.openServiceActivity(v.context, "在线客服", consult)
            }
        }
    }

    override fun onBackPressed() {
        // When the player handles the press, for example by leaving fullscreen, backPress returns
        // true and the activity stays open.
        if (Jzvd.backPress()) {
            return
        }
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // Releases playback whenever the screen leaves the foreground, so audio or video does not
        // keep running behind other screens.
        Jzvd.releaseAllVideos()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
