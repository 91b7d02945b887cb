/*
 * Binds course comments into RecyclerView rows: avatar, name, time, HTML content, an optional
 * reply line, and a fold toggle for long content. Rows are recycled, so each view bindViewHolder
 * touches is set on both branches. When the list is empty, the layout from getEmptyLayoutResource
 * is used and onBindEmptyViewHolder fills in its image and message.
 */
package com.solvotra.qudou.ui.course

import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.solvotra.qudou.entity.CourseDetailEntity
import com.solvotra.zhishi.R
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.utils._Span
import com.zhusx.core.utils._Views

import org.jetbrains.anko.dip

class CourseDetailCommentAdapter(private val detail: CourseDetailEntity, layoutRes: Int, list: List<CourseDetailEntity.Comment>, private val activity: CourseDetailsActivity, private val data: CourseDetailEntity) : _BaseRecyclerAdapter<CourseDetailEntity.Comment>(layoutRes, list) {

    override fun onBindEmptyViewHolder(holder: _ViewHolder?) {
        holder?.getView<ImageView>(R.id.iv_image)?.setImageResource(R.drawable.recode_null)
        holder?.getView<TextView>(R.id.tv_message)?.text = "暂无交流内容，沙发正等着你呢"
    }

    override fun bindViewHolder(holder: _ViewHolder, position: Int, comment: CourseDetailEntity.Comment) {
        val iv_header = holder.getView<ImageView>(R.id.iv_header)
        Glide.with(iv_header).load(comment.avatar).into(iv_header)
        holder.getView<TextView>(R.id.tv_name).text = comment.name
        holder.getView<TextView>(R.id.tv_date).text = comment.add_time
        //内容
        val tv_content = holder.getView<TextView>(R.id.tv_content)
        tv_content.text = Html.fromHtml(comment.content)
        //全文
        val tv_expand = holder.getView<TextView>(R.id.tv_expand)
        // Clears any three-line limit a recycled row kept from an earlier binding, before the line
        // count is measured.
        tv_content.maxLines = Int.MAX_VALUE
        // The text width is the value from _Views.getWidth less 70dp. With 1080 and a density of
        // 3, dip(70) is 210, which leaves 870 pixels.
        val width = _Views.getWidth(activity) - activity.dip(70)
        val line = _Views.getTextViewLine(tv_content, width)
        if (line > 3) {
            tv_expand.visibility = View.VISIBLE
            tv_content.maxLines = 3
            tv_expand.text = "全部"
            // The toggle uses the current maxLines as its state. A value of 3 means folded, so a
            // click expands the text and relabels the button; any other value folds it back.
            tv_expand.setOnClickListener {
                if (tv_content.maxLines == 3) {
                    tv_content.maxLines = Int.MAX_VALUE
                    tv_expand.text = "折叠"
                } else {
                    tv_content.maxLines = 3
                    tv_expand.text = "全部"
                }
            }
        } else {
            tv_expand.visibility = View.GONE
        }
        // The reply line is shown only when the reply name is non-null. The name is colored with
        // colorPrimary and the content with font_default.
        if (comment.reply.name == null)
            holder.getView<TextView>(R.id.tv_reply).visibility = View.GONE
        else {
            holder.getView<TextView>(R.id.tv_reply).visibility = View.VISIBLE
            holder.getView<TextView>(R.id.tv_reply).text = _Span.newSpan(comment.reply.name + ":")
                    .setTextColor(activity.resources.getColor(R.color.colorPrimary))
                    .append(comment.reply.content)
                    .setTextColor(activity.resources.getColor(R.color.font_default))
                    .build()
        }
    }

    override fun getEmptyLayoutResource(): Int = R.layout.layout_empty_comment


}
