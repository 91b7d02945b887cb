/*
 * Holds coupons grouped into normal, overdue and used mutable lists; each Coupon nests a JumpInfo
 * carrying a link URL and type.
 */
package com.solvotra.qudou.entity

data class CouponListEntity(
    val normal:MutableList<Coupon>,
    val overdue:MutableList<Coupon>,
    val used:MutableList<Coupon>
) {

    data class Coupon(val bonus_id:String,val jump_info:JumpInfo,val min_goods_amount:String,val type_money:String,val type_name:String,val use_date:String)
    data class JumpInfo(val link_url:String,val type:String,val type_desc:String)
}
