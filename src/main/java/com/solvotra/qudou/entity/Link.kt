/*
 * Describes a tappable link and routes it to a screen by its type code. goLink reads type, title
 * and link to choose the target activity, passing link as the "id" extra for most codes; unknown
 * codes do nothing.
 */
package com.solvotra.qudou.entity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.solvotra.qudou.manager.UserInfoManager
import com.solvotra.qudou.ui.course.CourseDetailsActivity
import com.solvotra.qudou.ui.course.LecturerDetailActivity
import com.solvotra.qudou.ui.course.RankingActivity
import com.solvotra.qudou.ui.main.MainActivity
import com.solvotra.qudou.ui.user.CouponActivity
import com.solvotra.qudou.ui.user.LoginActivity
import com.solvotra.qudou.ui.user.WebActivity
import com.zhusx.core.utils.copy
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class Link(
    val img_url: String,
    val link: String,
    val title: String,
    val type: String
) {
    fun goLink(activity: Activity) {

        when (type) {
            "3" -> { activity.startActivity<MainActivity>("DATA" to 0, "id" to link) }
            "1" -> {
                // A fixed title turns a type 1 link into the ask_url web page instead of a course;
                // ask_url is null when no token is held.
                if (title == "专家咨询") {
                    activity.startActivity<WebActivity>(
                        Intent.EXTRA_TITLE to title,
                        "id" to UserInfoManager.token?.ask_url
                    )
                } else {
                    activity.startActivity<CourseDetailsActivity>("id" to link)
                }
            }
            "10" -> {
                // Type 10 always opens ask_url and ignores link.
                activity.startActivity<WebActivity>(
                    Intent.EXTRA_TITLE to title,
                    "id" to UserInfoManager.token?.ask_url
                )
            }
            "2" -> { activity.startActivity<LecturerDetailActivity>("id" to link) }
            "4" -> { activity.startActivity<RankingActivity>("id" to link) }
            "5" -> { activity.startActivity<WebActivity>(Intent.EXTRA_TITLE to title, "id" to link) }
            "6" -> {
                // Hands link to any app that views its URI; any exception, such as no handler, is
                // dropped, so nothing opens.
                try {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.data = Uri.parse(link)
                    activity.startActivity(intent)
                } catch (ignored: Exception) {
                }
            }
            "7" -> { activity.startActivity<MainActivity>("DATA" to 2) }
            "8" -> {
                // When not logged in, open login and stop, so the coupon screen is not reached.
                if (!UserInfoManager.isLogin) {
                    activity.startActivity<LoginActivity>()
                    return
                }
                activity.startActivity<CouponActivity>()
            }
            "9" -> {
                // Passes link to copy, then shows title as the toast text.
                activity.copy(link)
                activity.toast(title)
            }
        }
    }
}
