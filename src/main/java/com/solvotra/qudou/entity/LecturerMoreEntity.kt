/*
 * Wraps a further list of Course items with no paging data.
 */
package com.solvotra.qudou.entity

class LecturerMoreEntity(
    val list: List<Course>
)
