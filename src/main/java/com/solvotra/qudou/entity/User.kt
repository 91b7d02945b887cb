/*
 * Profile fields of the signed-in user, all held as strings, including VIP flags.
 */
package com.solvotra.qudou.entity

data class User(
   val avatar: String,
    var birthday: String,
   val is_vip: String,
    var mobile_phone: String,
    var other_name: String,
    var sex: String,
   val vip_end_date: String,
   val is_bought_vip: String
)
