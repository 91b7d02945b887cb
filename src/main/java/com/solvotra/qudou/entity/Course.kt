/*
 * Holds one course record with every field, including price and chapter_count, kept as a String.
 */
package com.solvotra.qudou.entity

data class Course(
    val chapter_count: String,
    val course_img: String,
    val course_sale: String,
    val course_title: String,
    val id: String,
    val is_hot: String,
    val is_new: String,
    val is_pro: String,
    val medium_type: String,
    val position: String,
    val price: String
)
