/*
 * Holds lecturer summaries, each with course count, labels and popularity, as an IList.
 */
package com.solvotra.qudou.entity

import com.zhusx.core.interfaces.IList

data class LecturersEntity(
    val lecturers: List<Lecturer>
): IList<LecturersEntity.Lecturer> {
    /**
     * Never null despite the nullable return type, since lecturers is non-null.
     */
    override fun getListData(): List<Lecturer>? {
        return lecturers
    }

    data class Lecturer(
        val course_count: String,
        val id: String,
        val index_img: String,
        val labels: List<String>,
        val other_name: String,
        val popularity: String
    )
}
