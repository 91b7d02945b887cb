/*
 * Groups lecturer summaries with id-and-name categories; labels here is one string, not a list.
 */
package com.solvotra.qudou.entity

class LecturersAskEntity(
    val lecturers: List<Lecturer>,
    val cat_list: List<CatList>
) {
    data class CatList(
        val id: String,
        val name: String
    )

    data class Lecturer(
        val id: String,
        val index_img: String,
        val labels: String,
        val other_name: String
    )
}
