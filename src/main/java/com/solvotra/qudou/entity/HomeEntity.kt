/*
 * Immutable data classes holding the home screen's content as one value: HomeEntity gathers every
 * section, and its nested classes give the shape of each section. All properties are non-null
 * vals, so every section must be present when an instance is built.
 */
package com.solvotra.qudou.entity

data class HomeEntity(

    /*轮播*/
    val banner: List<Link>,
    /*侧边栏*/
    val cat_list: List<Cat>,
    /*课程推荐列表*/
    val course_list: List<CourseList>,
    /*关注的人广告*/
    val follow_box: Link,

    /*右侧植入双列广告*/
    val four_block_ad: List<Link>,
    /*侧边栏搜索关键字*/
    val hot_keywords: List<String>,
    /*回头客广告*/
    val ht_ad: Link,
    /*推荐导师*/
    val lecturers: List<List<Lecturer>>,

    /*首页规则提示内容*/
    val placeholder: String,

    /*首页弹窗*/
    val pop_ad: String,
    /*红包封面广告*/
    val hb_fc: Link,
    /*推荐列表*/
    val recommend: Recommend,

    /*轻松一刻*/
    val sixty_seconds: SixtySeconds,

    /*左侧植入单列广告*/
    val three_block_ad: List<Link>,
    /*相关协议*/
    val protocol:List<Protocol>


) {

    /**
     * Pairs a display name with a link string for one agreement.
     */
    data class Protocol(
        val name: String,//注册使用协议,
        val link: String
    )

    /**
     * Popularity and course count are strings, so any arithmetic on them needs parsing first.
     */
    data class Lecturer(
        val id: String,
        val other_name: String,
        val index_img: String,//头像,
        val popularity: String,//人气
        val course_count: String,//课程数量
        val labels: List<String>
    )

    data class Cat(
        val cat_id: String,
        val cat_name: String
    )


    data class SixtySeconds(
        val index_cover: String,
        val material: String,
        val subtitle: String,
        val title: String
    )

    /**
     * A titled group of courses, unlike Recommend, which pairs its courses with paging data
     * instead.
     */
    data class CourseList(
        val list: List<Course>,
        val title: String
    )

    data class Recommend(
        val list: List<Course>,
        val pages: Pages
    )
}
