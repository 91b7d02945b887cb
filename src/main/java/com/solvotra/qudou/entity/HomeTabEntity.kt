/*
 * Bundles a tab's categories, ad link, sxlist entries and one page of courses; only the course
 * page feeds the IPageData paging contract.
 */
package com.solvotra.qudou.entity

import com.zhusx.core.interfaces.IPageData

data class HomeTabEntity(
    val cat_list: List<Cat>,
    val course_list: CourseList,
    val ht_ad: Link,
    val sxlist: List<Sxlist>
) : IPageData<Course> {
    override fun getListData(): List<Course> = course_list.list

    /**
     * As in CourseEntity, pageIndex is unused; more pages remain while pages.total exceeds
     * pages.page.
     */
    override fun hasNextPage(pageIndex: Int): Boolean = course_list.pages.total > course_list.pages.page

    data class Cat(
        val cat_id: String,
        val cat_name: String,
        val is_on: String
    )

    data class CourseList(
        val list: List<Course>,
        val pages: Pages
    )

    data class Sxlist(
        val id: String,
        val is_on: String,
        val name: String
    )
}
