package com.solvotra.qudou.entity

/**
 * One opened course, kept by _SQLManager (read and written through its fields, so it keeps a
 * no-argument constructor). createTime orders the history, newest first.
 */
class CourseHistoryItem {
    var id: String? = null
    var zid: String? = null
    var price: String? = null
    var name: String? = null
    var count: String? = null
    var img: String? = null
    var createTime: Long = 0
}
