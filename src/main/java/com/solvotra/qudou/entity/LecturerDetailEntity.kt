/*
 * Pairs a lecturer's profile fields with a paged list of Course items, nesting both types inside
 * this holder.
 */
package com.solvotra.qudou.entity

data class LecturerDetailEntity(
    val course_list: CourseList,
    val lecturer: Lecturer
) {
    data class CourseList(
        val list: List<Course>,
        val pages: Pages
    )

    data class Lecturer(
        val description: String,
        val id: String,
        val main_img: String,
        val material: String,
        val other_name: String
    )
}
