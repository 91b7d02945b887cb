/*
 * Bundles a token, a status, several URL strings, a nullable User and nested Version info.
 */
package com.solvotra.qudou.entity

data class TokenEntity(
    val kefu_url: String,
    val plan_url: String,
    val status: String,
    val token: String,
    val url: String,
    val user_data: User?,
    val ask_url: String,
    val vip_url: String,
    val update: Version
) {
    /**
     * is_update is a String, not a Boolean.
     */
    data class Version(
        val version: String,
        val update_desc: String,
        val is_update: String,
        val apk_url: String,
    )
}
