package com.solvotra.qudou.entity

/**
 * pay_id is an Int here, while OrderListEntity.Order keeps pay_id as a String.
 */
data class PayEntity(val alipay_string :String,
                     val pay_id  :Int,
                     val wxpay_string :WxpayString){
    class WxpayString(   val appid: String,
                         val noncestr: String,
                         val partnerid: String,
                         val prepayid: String,
                         val sign: String,
                         val timestamp: String,
                         val wxpackage: String)
}
