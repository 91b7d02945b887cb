/*
 * Groups Course entries into three mutable lists, next to a separate Int total.
 */
package com.solvotra.qudou.entity

data class SearchEntity(
    val bothsexes_course: MutableList<Course>,
    val classroom_course: MutableList<Course>,
    val my_course: MutableList<Course>,
    val total: Int
)
