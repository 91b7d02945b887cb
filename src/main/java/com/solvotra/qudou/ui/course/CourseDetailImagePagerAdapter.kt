/*
 * A pager adapter with one page per image URL in the list; Glide loads each URL into that page's
 * ImageView.
 */
package com.solvotra.qudou.ui.course

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.solvotra.qudou.entity.CourseDetailEntity
import com.zhusx.core.adapter._BasePagerAdapter

class CourseDetailImagePagerAdapter(layoutRes: Int, images: List<String>, private val activity: CourseDetailsActivity, private val entity: CourseDetailEntity) : _BasePagerAdapter<String>(layoutRes, images) {

    override fun bindViewHolder(holder: _BasePagerAdapter._ViewsHolder, position: Int, image: String) {
        // The page layout passed as layoutRes must contain an ImageView with id android.R.id.icon.
        val iv_image = holder.getView<ImageView>(android.R.id.icon)
        // Glide.with(view) ties the load to that view's lifecycle and replaces any earlier request
        // on a reused page.
        Glide.with(iv_image).load(image).into(iv_image)
    }

}
