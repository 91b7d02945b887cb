/*
 * A click listener that calls goLink on the bound Link with the course details activity and
 * ignores the clicked view.
 */
package com.solvotra.qudou.ui.course

import android.view.View

import com.solvotra.qudou.entity.CourseDetailEntity
import com.solvotra.qudou.entity.Link

class CourseLinkClickListener(private val link : Link, private val activity: CourseDetailsActivity, private val data : CourseDetailEntity)  : View.OnClickListener  {
    override fun onClick(view: View) {
        link.goLink(activity)
    }
}
