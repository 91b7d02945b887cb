/*
 * Holds the signed-in user, the token and a few flags in one object, mostly through property
 * delegates, while protocol and keywords are plain fields. Login state comes from user alone.
 */
package com.solvotra.qudou.manager

import com.solvotra.qudou.entity.HomeEntity
import com.solvotra.qudou.entity.Link
import com.solvotra.qudou.entity.TokenEntity
import com.solvotra.qudou.entity.User
import com.solvotra.qudou.utils.BooleanAttr
import com.solvotra.qudou.utils.ObjectAttr
import com.solvotra.qudou.utils.StringAttr

import org.greenrobot.eventbus.EventBus

object UserInfoManager {
    var token: TokenEntity? by ObjectAttr(TokenEntity::class.java)
    var user: User? by ObjectAttr(User::class.java)
    var isOffPushGoods: Boolean by BooleanAttr()
    var isReadProtocol: Boolean by BooleanAttr()
    var mineAd: Link? by ObjectAttr(Link::class.java)
    //首页弹窗id
    var k_home_popad: String? by StringAttr()

    var protocol: List<HomeEntity.Protocol>? = null
    var keywords: List<String>? = null

    val isLogin: Boolean
        get() = user != null

    fun exit() {
        user = null
        // Only user is cleared and token stays set; subscribers receive this String event.
        EventBus.getDefault().post("12131")
    }

}
