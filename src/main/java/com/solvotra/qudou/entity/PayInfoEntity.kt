/*
 * Immutable checkout data: nested goods, payment and coupon lists, with the VIP price and types
 * kept as plain strings.
 */
package com.solvotra.qudou.entity

data class PayInfoEntity(
    val goods_data: List<GoodsData>,
    val payments: List<Payment>,
    val bonus_list: List<Coupon>,
    val vip_price: String,
    val vip_types: String
) {
    data class GoodsData(
        val goods_img: String,
        val goods_name: String,
        val goods_sn: String
    )

    data class Payment(
        val pay_code: String,
        val pay_id: Int,
        val pay_name: String
    )

    /**
     * Coupon money is a String, so parse it before doing arithmetic.
     */
    data class Coupon(
        val bonus_id: String,
        val type_name: String,
        val type_money: String
    )
}
