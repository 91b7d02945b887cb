/*
 * Binds each extension entry of a course detail to a row that shows its name. Tapping the name
 * opens MainActivity from the course details screen and passes the entry's category and extend ids
 * as extras.
 */
package com.solvotra.qudou.ui.course

import android.widget.TextView

import com.solvotra.qudou.entity.CourseDetailEntity
import com.solvotra.qudou.ui.main.MainActivity
import com.solvotra.zhishi.R
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder

import org.jetbrains.anko.startActivity

class CourseExtendInfoAdapter(private val entity: CourseDetailEntity, layoutRes: Int, list: List<CourseDetailEntity.ExtendInfo>?,
                              private val activity: CourseDetailsActivity, private val data: CourseDetailEntity) : _BaseRecyclerAdapter<CourseDetailEntity.ExtendInfo>(layoutRes, list){
    override fun bindViewHolder(holder: _ViewHolder, position: Int, info: CourseDetailEntity.ExtendInfo) {
        holder.getView<TextView>(R.id.tv_name).text = info.name
        holder.getView<TextView>(R.id.tv_name).setOnClickListener {
            // The key strings DATA, id and zid are passed as they stand, so the receiving screen
            // has to read the extras under the same names.
            activity.startActivity<MainActivity>("DATA" to 0, "id" to info.category_id, "zid" to info.extend_id)
        }
    }

}
