/*
 * Adapts one page of course results to the IPageData paging interface.
 */
package com.solvotra.qudou.entity

import com.zhusx.core.interfaces.IPageData

data class CourseEntity(
    val course_list: CourseList
) : IPageData<Course> {
    override fun getListData(): List<Course> = course_list.list

    /**
     * Ignores pageIndex; with pages.total 3 and pages.page 2 it reports another page.
     */
    override fun hasNextPage(pageIndex: Int): Boolean = course_list.pages.total > course_list.pages.page

    data class CourseList(
        val list: List<Course>,
        val pages: Pages
    )
}
