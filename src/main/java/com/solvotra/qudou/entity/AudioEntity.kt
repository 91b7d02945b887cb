/*
 * Wraps a course response for IPageData paging; both overrides read only course_list, never the
 * top-level list.
 */
package com.solvotra.qudou.entity

import com.zhusx.core.interfaces.IPageData

/**
 * 课程列表
 */
data class AudioEntity(val course_list:CourseList,val lecturer_list:List<LecturerList>,val list: List<Audio>) :
    IPageData<AudioEntity.Audio> {

    data class CourseList(val list: List<Audio>, val pages: Pages)
    data class LecturerList(val id: String, val other_name: String)
    data class Audio(
        val list_cover: String,
        val material: String,
        val subtitle:String,
        val title: String,
        val id: String
    )

    override fun getListData(): List<Audio> {
        return  course_list.list
    }

    /**
     * Ignores the page argument; returns true while total exceeds page, e.g. total 3, page 2 gives
     * true.
     */
    override fun hasNextPage(page: Int): Boolean {
        return course_list.pages.total > course_list.pages.page
    }

}
