/*
 * Shows the user's course viewing history as a list. It builds a row adapter, attaches it to the
 * RecyclerView, then queries stored CourseHistoryItem rows from the local database and hands the
 * result to the adapter. Tapping a row opens CourseDetailsActivity for that course.
 */
package com.solvotra.qudou.ui.user

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.solvotra.qudou.R
import com.solvotra.qudou.base.BaseActivity
import com.solvotra.qudou.entity.CourseHistoryItem
import com.solvotra.qudou.ui.course.CourseDetailsActivity
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IComplete
import com.zhusx.core.manager._SQLManager
import org.jetbrains.anko.startActivity

class HistoryActivity : BaseActivity() {

    private lateinit var adapter: _BaseRecyclerAdapter<CourseHistoryItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        initView()

    }

    private fun initView() {
        adapter = object : _BaseRecyclerAdapter<CourseHistoryItem>(R.layout.item_list_home_video) {

            override fun bindViewHolder(holder: _ViewHolder, position: Int, item: CourseHistoryItem) {
                Glide.with(holder.getView<ImageView>(R.id.iv_image)).load(item.img).into(holder.getView<ImageView>(R.id.iv_image))
                holder.getView<TextView>(R.id.tv_name).text=item.name
                // Because count is concatenated with a fixed suffix, a count of "35" shows as
                // "35人在学".
                holder.getView<TextView>(R.id.tv_count).text=item.count+"人在学"
                holder.getView<TextView>(R.id.tv_price).text=item.price
                holder.rootView.setOnClickListener {
                    // Forwards the row's id and zid as extras to CourseDetailsActivity.
                    startActivity<CourseDetailsActivity>("id" to item.id,"zid" to item.zid)
                }
            }
        }
        // The adapter is attached before the query runs, so the loaded list has a view to fill.
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter


        // Reads history rows sorted by createTime descending, so the most recent come first, with
        // limit(0, 20) applied. The rows arrive through complete, which passes them straight to
        // the adapter.
        _SQLManager.query(this, CourseHistoryItem::class.java)
            .orderDesc("createTime")
            .limit(0, 20)
            .list(object : IComplete<List<CourseHistoryItem>> {
                override fun complete(items: List<CourseHistoryItem>) {
                    adapter._setItemToUpdate(items)
                }
            })
    }

}
