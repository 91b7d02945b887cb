/*
 * Holds the details of one course as nested data classes: a top-level record groups course info,
 * chapter entries, description, comments, pay settings and recommended courses. Being data
 * classes, instances get value equality, copy and toString from their fields. Fields declared var
 * can be reassigned after construction, and payments and bonus are mutable lists whose contents
 * can change in place.
 */
package com.solvotra.qudou.entity

data class CourseDetailEntity(
    val comments: List<Comment>,
    val course: CourseInfo,
    val course_tree: List<CourseTree>,
    val course_desc: CourseDesc,
    var is_collection: Int,
    val is_login: Int,
    val is_vip: Int,
    val pay_settings: PaySettings,
    val recommend_tree: List<Course>,
    var style: String,
    var spm: String
) {
    /**
     * Flags are mixed in type: is_buy, is_on_sale and vip_is_free are Int while can_play and
     * is_free are String, so comparisons must match each field's type.
     */
    data class CourseInfo(
        val can_play: String,
        val chapter_count: String,
        val course_img: String,
        val web_url: String,
        val course_sale: String,
        val course_title: String,
        val id: String,
        val is_buy: Int,
        val is_free: String,
        val is_on_sale: Int,
        val medium_type: String,
        val play_url: String,
        val price: String,
        val vip_is_free: Int,
        val zid: String,
        var extend_info: List<ExtendInfo>
    )

    data class Comment(
        val add_time: String,
        val avatar: String,
        val content: String,
        val is_paid: String,
        val name: String,
        val reply: Reply,
        val user_type: String
    )

    /**
     * Each chapter entry carries its own price and is_free value as strings, separate from the
     * parent course.
     */
    data class CourseTree(
        val zid: String,
        val id: String,
        val medium_type: String,
        val course_title: String,
        val course_img: String,
        val is_free: String,
        val course_sale: String,
        val course_time: String,
        val price: String
    )

    /**
     * Both fields are nullable, so a comment's reply may lack content or name and readers must
     * check for null.
     */
    data class Reply(
        val content: String?,
        val name: String?
    )

    /**
     * Only lecturer and ppt may be null; content, follow_box and desc_ad are always present.
     */
    data class CourseDesc(
        val content: List<String>,
        val follow_box: Link,
        val lecturer: Lecturer?,
        val ppt: List<String>?,
        val desc_ad: Link
    )

    /**
     * payments is both reassignable and mutable in place, while bonus may be null or an editable
     * list.
     */
    data class PaySettings(
        var payments: MutableList<Payment>,
        val project: List<Project>,
        val bonus: MutableList<Bounus>?
    )

    data class Payment(
        val pay_code: String,
        val pay_id: String,
        val pay_name: String
    )

    data class Project(
        val desc: String,
        val name: String,
        val price: String,
        val type: String,
        val id: String?,
        val label: String?
    )

    data class Lecturer(
        val id: String,
        val info_img: String,
        var is_follow: Int,
        val labels: List<String>,
        val other_name: String
    )

    /**
     * type_money is always present, but bonus_id may be null.
     */
    data class Bounus(
        val type_money: String,
        val bonus_id: String?
    )

    data class ExtendInfo(
        val extend_id: String,
        val name: String,
        val category_id: String
    )
}
