/*
 * Shows one lecturer's profile, an optional audio sample and a paged list of their courses.
 * onCreate reads the lecturer id, builds the list and its load-more hook, then starts the detail
 * request. A successful detail response runs initData, which fills the header, sets up either the
 * player or the consult link, and shows the first page of courses. Later pages come from a second
 * request and are appended to the same adapter. That request's end-of-list check and the click
 * handler both read the detail stored in data, and playback goes through AudioPlayManager, which
 * gets this screen's listener and is stopped on destroy.
 */
package com.solvotra.qudou.ui.course

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.solvotra.qudou.R
import com.solvotra.qudou.adapter.CourseAdapter
import com.solvotra.qudou.base.BaseActivity
import com.solvotra.qudou.entity.LecturerDetailEntity
import com.solvotra.qudou.entity.LecturerMoreEntity
import com.solvotra.qudou.manager.AudioPlayManager
import com.solvotra.qudou.manager.UserInfoManager
import com.solvotra.qudou.network.Api
import com.solvotra.qudou.network.LoadData
import com.solvotra.qudou.network.LoadingHelper
import com.solvotra.qudou.network.SimpleRequestListener
import com.solvotra.qudou.ui.user.WebActivity
import com.solvotra.qudou.utils.CardUtils
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.utils._Uris
import org.jetbrains.anko.startActivity

class LecturerDetailActivity : BaseActivity() {

    companion object {
        private const val TITLE: String = "课程"
    }

    private lateinit var adapter: CourseAdapter
    /**
     * Lecturer id from the "id" extra, sent with the detail request and with every more-courses
     * request.
     */
    private lateinit var id: String
    private lateinit var loadData: LoadData<LecturerDetailEntity>
    private lateinit var moreData: LoadData<LecturerMoreEntity>
    /**
     * Detail from the first request, null until initData runs; the load-more completion reads its
     * page total and onClick reads its audio material.
     */
    private var data: LecturerDetailEntity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lecturer_detail)
        // The !! crashes the screen at start if the "id" extra is missing.
        id = intent?.getStringExtra("id")!!
        // initView runs first so adapter exists before any detail response can reach initData.
        initView()
        initRequest()
    }

    private fun initView() {
        adapter = CourseAdapter(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // The listener reads moreData, which initRequest assigns right after initView within
        // onCreate, so it is set before any user scroll can fire it.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener(object :
            OnLoadMoreListener {
            override fun onLoadMore(it: RefreshLayout) {
                // Requests the next page of courses for the same lecturer id that opened the screen.
                moreData._loadData(id)
            }

        })
    }

    private fun initRequest() {
        // Second request for the course pages after the first; its results are appended, never
        // replaced.
        moreData = LoadData(Api.LecturerInfoMore, this)
        moreData._setOnLoadingListener(object : SimpleRequestListener<LecturerMoreEntity>() {
            override fun onLoadComplete(
                api: Api,
                request: HttpRequest,
                result: IHttpResult<LecturerMoreEntity>
            ) {
                // Stops the load-more spinner with no delay, whether or not more pages remain.
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore(0)
                // The Elvis operator binds tighter than <=, so a missing total is compared as 0.
                if (data?.course_list?.pages?.total ?: 0 <= request.currentPage) {
                    // The total comes from the detail response, not from this one: with total 3, a
                    // reply whose currentPage is 3 turns load-more off, and that reply's items are
                    // still added below.
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(
                        false
                    )
                }
                // Appends this page's list after the courses already shown.
                adapter._addItemToUpdate(result.data.list)
            }

            override fun onLoadError(
                api: Api,
                request: HttpRequest,
                result: IHttpResult<LecturerMoreEntity>?,
                isLoadCache: Boolean,
                error: String?
            ) {
                // On failure only the spinner is stopped; load-more stays enabled, so the user can
                // pull again.
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore(0)
            }
        })
        loadData = LoadData(Api.LecturerInfo, this)
        loadData._setOnLoadingListener(object :
            LoadingHelper<LecturerDetailEntity>(findViewById(R.id.smartRefreshLayout), loadData) {
            override fun __onComplete(
                request: HttpRequest,
                result: IHttpResult<LecturerDetailEntity>
            ) {
                // Only a successful detail response reaches initData, which builds the header and
                // the first page from it.
                initData(result.data)
            }
        })
        // Starts the detail request; the rest of the screen is filled only when its result
        // arrives.
        loadData._refreshData(id)
    }

    private fun initData(data: LecturerDetailEntity) {
        // Stored first, so onClick and the load-more check can read it.
        this.data = data
        // Both views route their clicks to onClick below; they are wired only once detail exists,
        // which is why onClick can use data!!.
        findViewById<TextView>(R.id.tv_talk).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_play).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_image).apply {
            Glide.with(this).load(data.lecturer.main_img).into(this)
        }
        findViewById<TextView>(R.id.tv_desc).apply {
            text = data.lecturer.description
        }
        // Without audio material (null or blank), the consult link is shown instead of the player.
        if (data.lecturer.material.isNullOrBlank()) {
            findViewById<TextView>(R.id.tv_talk).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layout_play).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_talk).visibility = View.GONE
            findViewById<TextView>(R.id.tv_playTitle).apply {
                text = "${data.lecturer.other_name ?: ""}精品课程免费试听"
            }
            findViewById<LinearLayout>(R.id.layout_play).visibility = View.VISIBLE
            // Only user drags call seek, so progress set in code by onSeek never triggers a
            // re-seek; pressing the thumb pauses playback and releasing it starts it again.
            findViewById<SeekBar>(R.id.progressBar).setOnSeekBarChangeListener(object :
                SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    if (fromUser) {
                        AudioPlayManager.seek(progress)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    AudioPlayManager.pause()
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    AudioPlayManager.start()
                }

            })
            // The player starts with the teacher_detail_stop image; onSeek swaps in
            // teacher_detail_play and onFinish swaps back.
            findViewById<ImageView>(R.id.iv_play).apply {
                Glide.with(this).load(_Uris.fromResource(this@LecturerDetailActivity, R.drawable.teacher_detail_stop).toString()).into(this)
            }
            // Assigning the property replaces whatever listener AudioPlayManager held before, so
            // from now on this screen gets the callbacks.
            AudioPlayManager.listener = (object : AudioPlayManager.PlayListener {
                override fun onStart(total: Int) {
                    findViewById<SeekBar>(R.id.progressBar).isClickable = true
                    findViewById<SeekBar>(R.id.progressBar).isFocusable = true
                    // max uses the same units as the positions passed to onSeek, so progress maps
                    // directly. For example, total 125000 gives 125 s, which is 2 min 5 s, shown
                    // as "02:05"; only values below 10 get a leading zero, so 100 minutes or more
                    // show three digits.
                    findViewById<SeekBar>(R.id.progressBar).max = total
                    val duration = total / 1000
                    val durationMinutes = duration / 60
                    val durationSeconds = duration % 60
                    val m = if (durationMinutes < 10) "0$durationMinutes" else "$durationMinutes"
                    val s = if (durationSeconds < 10) "0$durationSeconds" else "$durationSeconds"
                    findViewById<TextView>(R.id.tv_total).text = "$m:$s"
                }

                override fun onSeek(seek: Int) {
                    findViewById<ImageView>(R.id.iv_play).apply {
                        Glide.with(this).load(_Uris.fromResource(this@LecturerDetailActivity, R.drawable.teacher_detail_play).toString()).into(this)
                    }
                    findViewById<SeekBar>(R.id.progressBar).progress = seek
                    // Formatted the same way as in onStart: seek 61000 becomes "01:01".
                    val playTime = seek / 1000
                    val minutes = playTime / 60
                    val seconds = playTime % 60
                    val m = if (minutes < 10) "0$minutes" else "$minutes"
                    val s = if (seconds < 10) "0$seconds" else "$seconds"
                    findViewById<TextView>(R.id.tv_current).text = "$m:$s"
                }

                override fun onFinish(success: Boolean) {
                    findViewById<ImageView>(R.id.iv_play).apply {
                        Glide.with(this).load(_Uris.fromResource(this@LecturerDetailActivity, R.drawable.teacher_detail_stop).toString()).into(this)
                    }
                }

            })
        }
        // The heading shows the course count from the detail's pages, not the number of rows
        // loaded.
        findViewById<TextView>(R.id.tv_title).text = "$TITLE(${data.course_list.pages.count})"
        findViewById<CardView>(R.id.cardView).apply {
            CardUtils.setCardShadowColor(
                this,
                resources.getColor(R.color.shade_start),
                resources.getColor(R.color.shade_end)
            )
        }
        // The first page replaces the adapter contents; later pages are appended by moreData.
        adapter._setItemToUpdate(data.course_list.list)
        // With more than one page, the next page is fetched at once without waiting for a pull;
        // with one page or none, load-more is turned off.
        if (data.course_list.pages.total > 1) {
            moreData._loadData(id)
        } else
            findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(false)
    }

    override fun onClick(v: View) {
        when (v.id) {
            com.solvotra.zhishi.R.id.iv_play -> {
                // data is non-null here because these listeners are set only inside initData.
                AudioPlayManager.play(data?.lecturer!!.material)
            }
            com.solvotra.zhishi.R.id.tv_talk -> {
                // The consult page receives the token's ask_url as its "id" extra, which is null
                // when there is no token.
                startActivity<WebActivity>(
                    Intent.EXTRA_TITLE to "专家咨询",
                    "id" to UserInfoManager.token?.ask_url
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops playback so audio does not continue after the screen is gone.
        AudioPlayManager.stop()
    }

}
