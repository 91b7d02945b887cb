/*
 * Binds course tree rows. Each row shows a prefixed title, a media tag and a price, and marks the
 * row that matches the course in data. Tapping a row asks the activity's infoData to reload for
 * that row's zid.
 */
package com.solvotra.qudou.ui.course

import android.view.View
import android.widget.TextView

import com.solvotra.qudou.entity.CourseDetailEntity
import com.solvotra.zhishi.R
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder

class CourseTreeAdapter(private val entity: CourseDetailEntity, layoutRes: Int, list: List<CourseDetailEntity.CourseTree>?,
                        private val activity: CourseDetailsActivity, private val data: CourseDetailEntity) : _BaseRecyclerAdapter<CourseDetailEntity.CourseTree>(layoutRes, list){
    override fun bindViewHolder(holder: _ViewHolder, position: Int, tree: CourseDetailEntity.CourseTree) {
        holder.getView<TextView>(R.id.tv_name).text = "\u3164\u3164 "+tree.course_title
        // Values of medium_type other than 1, 2 and 3 leave tv_tag with whatever text a recycled
        // view held.
        when(tree.medium_type){
            "1"->{ holder.getView<TextView>(com.solvotra.qudou.R.id.tv_tag).text = "音频" }
            "2"->{ holder.getView<TextView>(com.solvotra.qudou.R.id.tv_tag).text = "视频" }
            "3"->{ holder.getView<TextView>(com.solvotra.qudou.R.id.tv_tag).text = "图文" }
        }

        holder.getView<TextView>(R.id.tv_price).text = tree.price
        // The tag layout shows only for the row whose zid equals data.course.zid and is hidden on
        // every other row, which also resets recycled rows.
        if(tree.zid==data.course.zid){
            holder.getView<View>(R.id.layout_tag).visibility = View.VISIBLE
        }else{
            holder.getView<View>(R.id.layout_tag).visibility = View.GONE
        }
        holder.getView<View>(R.id.layout_detail).setOnClickListener {
            activity.infoData._refreshData(activity.courseId, tree.zid)
        }
    }

}
