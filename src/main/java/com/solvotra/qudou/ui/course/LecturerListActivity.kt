/*
 * Lists lecturers, filtered by a follow flag from the launching intent, and opens the detail
 * screen for whichever row is tapped. initView builds the row adapter. initRequest then hands that
 * adapter to SimpleListRequestListener together with the refresh layout and requests the list with
 * the is_follow parameter.
 */
package com.solvotra.qudou.ui.course

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.solvotra.qudou.R
import com.solvotra.qudou.base.BaseActivity
import com.solvotra.qudou.entity.LecturersEntity
import com.solvotra.qudou.network.Api
import com.solvotra.qudou.network.LoadData
import com.solvotra.qudou.network.SimpleListRequestListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import org.jetbrains.anko.startActivity

class LecturerListActivity : BaseActivity() {

    private lateinit var adapter: _BaseRecyclerAdapter<LecturersEntity.Lecturer>
    private lateinit var loadData: LoadData<LecturersEntity>
    /**
     * "0" unless the intent supplies a "DATA" extra; it is sent unchanged as is_follow.
     */
    private var isFollow: String = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lecturers)
        isFollow = intent?.getStringExtra("DATA") ?: "0"
        // initView must run first, because initRequest passes adapter, a lateinit, to the listener
        // and would throw if it were still unset.
        initView()
        initRequest()
    }

    private fun initRequest() {
        loadData = LoadData(Api.LecturerList, this)
        loadData._setOnLoadingListener(
            SimpleListRequestListener(
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout),
                loadData,
                adapter
            )
        )
        loadData._refreshData(
            "is_follow" to isFollow
        )
    }

    private fun initView() {
        adapter = object :
            _BaseRecyclerAdapter<LecturersEntity.Lecturer>(R.layout.item_list_lecturer) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, t: LecturersEntity.Lecturer) {
                holder.getView<ImageView>(com.solvotra.zhishi.R.id.iv_header).apply {
                    Glide.with(this)
                        .load(t.index_img)
                        .into(this)
                }
                holder.getView<TextView>(com.solvotra.zhishi.R.id.tv_name).apply {
                    text = t.other_name
                }
                holder.getView<TextView>(com.solvotra.zhishi.R.id.tv_courses)
                    .apply { text = "已开${t.course_count}课 | ${t.popularity}人学习" }
                holder.getView<TextView>(com.solvotra.zhishi.R.id.tv_desc).apply {
                    // Labels are shown joined by commas; an empty list leaves the text empty.
                    text = t.labels.joinToString(",")
                }
                // Tapping a row opens LecturerDetailActivity with the "id" extra that it requires
                // at start.
                holder.rootView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        startActivity<LecturerDetailActivity>(
                            "id" to t.id
                        )
                    }
                })
                // The background is reset to white on every bind.
                holder.rootView.setBackgroundColor(Color.parseColor("#FFFFFF"))
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = this@LecturerListActivity.adapter
        }
    }
}
