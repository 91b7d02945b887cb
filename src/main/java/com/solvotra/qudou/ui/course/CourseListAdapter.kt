/*
 * Lists course entries where the first row uses a larger card with cover image and price, and
 * every later row uses a compact layout with a free or paid badge and a duration.
 * __getItemViewType picks the type by position and getLayoutResource maps that type to a layout,
 * so both must stay in step with the branches in bindViewHolder. Tapping any row asks the
 * activity's infoData to reload using that row's zid.
 */
package com.solvotra.qudou.ui.course

import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.solvotra.qudou.entity.CourseDetailEntity
import com.solvotra.zhishi.R
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder

class CourseListAdapter(private val entity: CourseDetailEntity, list: List<CourseDetailEntity.CourseTree>?,
                        private val activity: CourseDetailsActivity, private val data: CourseDetailEntity) : _BaseRecyclerAdapter<CourseDetailEntity.CourseTree>(list){
    override fun bindViewHolder(holder: _ViewHolder, position: Int, course: CourseDetailEntity.CourseTree) {
        val type = __getItemViewType(position)
        if(type==0){
            Glide.with(holder.getView<ImageView>(R.id.iv_image)).load(course.course_img).into(holder.getView<ImageView>(R.id.iv_image))
            holder.getView<TextView>(R.id.tv_name).text = course.course_title
            holder.getView<TextView>(R.id.tv_count).text = course.course_sale+"人在学"
            holder.getView<TextView>(R.id.tv_price).text = course.price
            // Values of medium_type other than 1, 2 and 3 leave iv_logo untouched, so a recycled
            // view keeps the icon from its previous item.
            when(course.medium_type){
                "1"->{ holder.getView<ImageView>(R.id.iv_logo).setImageResource(com.solvotra.qudou.R.drawable.yp) }
                "2"->{ holder.getView<ImageView>(R.id.iv_logo).setImageResource(com.solvotra.qudou.R.drawable.sp) }
                "3"->{ holder.getView<ImageView>(R.id.iv_logo).setImageResource(com.solvotra.qudou.R.drawable.tw) }
            }

        }else{
            // Every row gets the free badge when data.is_vip is 1. Otherwise a row gets it only
            // when its is_free is the string 1.
            if(data.is_vip==1){
                holder.getView<ImageView>(R.id.iv_image).setImageResource(com.solvotra.qudou.R.drawable.ic_course_detail_free)

            }else if(course.is_free=="1"){
                holder.getView<ImageView>(R.id.iv_image).setImageResource(com.solvotra.qudou.R.drawable.ic_course_detail_free)

            }else{
                holder.getView<ImageView>(R.id.iv_image).setImageResource(com.solvotra.qudou.R.drawable.ic_course_detail_p)
            }

            holder.getView<TextView>(R.id.tv_name).text = course.course_title
            holder.getView<TextView>(R.id.tv_count).text = course.course_sale+"人在学"
            holder.getView<TextView>(com.solvotra.qudou.R.id.tv_time).text = course.course_time
            when(course.medium_type){
                "1"->{ holder.getView<ImageView>(R.id.iv_logo).setImageResource(com.solvotra.qudou.R.drawable.yp) }
                "2"->{ holder.getView<ImageView>(R.id.iv_logo).setImageResource(com.solvotra.qudou.R.drawable.sp) }
                "3"->{ holder.getView<ImageView>(R.id.iv_logo).setImageResource(com.solvotra.qudou.R.drawable.tw) }
            }
        }

        holder.rootView.setOnClickListener {
            // Passes the activity's courseId together with this row's zid to
            // infoData._refreshData.
            activity.infoData._refreshData(activity.courseId, course.zid)
        }
    }

    /**
     * Only position 0 gets type 0, so a one-item list shows only the large card.
     */
    override fun __getItemViewType(position: Int): Int {
        if(position==0){
            return 0
        }
        return 1
    }

    /**
     * Type 0 maps to item_list_courses3 and any other type maps to item_list_home_course2. Each
     * layout must hold the ids its bind branch looks up: tv_price is used only for type 0 and
     * tv_time only for the other type.
     */
    override fun getLayoutResource(viewType: Int): Int {
        return if(viewType==0){
            com.solvotra.qudou.R.layout.item_list_courses3
        }else{
            com.solvotra.qudou.R.layout.item_list_home_course2
        }

    }

}
