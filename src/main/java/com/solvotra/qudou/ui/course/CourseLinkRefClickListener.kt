/*
 * Reads the Link out of a Ref box only at click time, so later changes to the box take effect, and
 * an element that is not a Link makes the cast throw.
 */
package com.solvotra.qudou.ui.course

import android.view.View

import com.solvotra.qudou.entity.CourseDetailEntity
import com.solvotra.qudou.entity.Link

import kotlin.jvm.internal.Ref

class CourseLinkRefClickListener(private val link : Ref.ObjectRef<*>, private val activity: CourseDetailsActivity, private val data : CourseDetailEntity)  : View.OnClickListener  {
    override fun onClick(view: View) {
        (link.element as Link).goLink(activity)
    }
}
