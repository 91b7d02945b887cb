package com.solvotra.qudou.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.solvotra.qudou.R
import com.solvotra.qudou.entity.Course
import com.solvotra.qudou.ui.course.CourseDetailsActivity
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import org.jetbrains.anko.startActivity

/**
 * Course rows (cover, title, learners and chapters, price). A row opens CourseDetailsActivity for
 * its course, handing on the row's position for the order.
 */
class CourseAdapter(private val context: Context, list: List<Course>? = null) :
    _BaseRecyclerAdapter<Course>(R.layout.item_list_course, list) {

    /** Shows the rank number (1, 2, 3...) in front of each row, for the ranking list. */
    private var showIndex = false

    fun setShowIndex(show: Boolean) {
        showIndex = show
        notifyDataSetChanged()
    }

    override fun bindViewHolder(holder: _ViewHolder, position: Int, course: Course) {
        val image = holder.getView<ImageView>(R.id.iv_image)
        Glide.with(image).load(course.course_img).into(image)
        holder.getView<TextView>(R.id.tv_index).apply {
            visibility = if (showIndex) View.VISIBLE else View.GONE
            text = (position + 1).toString()
        }
        holder.getView<TextView>(R.id.tv_name).text = course.course_title
        holder.getView<TextView>(R.id.tv_desc).text = "${course.course_sale}人在学  共${course.chapter_count}节"
        holder.getView<TextView>(R.id.tv_price).text = course.price
        holder.rootView.setOnClickListener {
            context.startActivity<CourseDetailsActivity>("id" to course.id, "DATA" to course.position)
        }
    }
}
