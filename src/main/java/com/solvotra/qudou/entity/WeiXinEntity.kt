package com.solvotra.qudou.entity

/**
 * Api.AccessToken's answer: what ThreeLogin needs to sign in with WeChat.
 */
data class WeiXinEntity(
    val access_token: String,
    val openid: String
)
