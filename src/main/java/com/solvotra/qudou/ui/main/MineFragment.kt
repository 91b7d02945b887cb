/*
 * Builds the personal-centre screen from state held in UserInfoManager: an optional banner, a list
 * of protocol links, menu rows, a push-recommendation switch, version and update info, and a user
 * header. initView wires every view once the fragment has a view, and onClick routes all the menu
 * taps, sending several of them to the login screen when no one is logged in. changeStoreInfo
 * paints the header and the VIP prompt. It runs once directly from initView, and again whenever an
 * EventBus String event equal to "12131" arrives. Every method reaches views through view!!, so
 * each one may run only while the fragment has a view.
 */
package com.solvotra.qudou.ui.main

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.solvotra.qudou.R
import com.solvotra.qudou.base.BaseFragment
import com.solvotra.qudou.entity.HomeEntity
import com.solvotra.qudou.manager.UserInfoManager
import com.solvotra.qudou.ui.course.CoursesActivity
import com.solvotra.qudou.ui.user.CouponActivity
import com.solvotra.qudou.ui.user.FeedbackActivity
import com.solvotra.qudou.ui.user.HistoryActivity
import com.solvotra.qudou.ui.user.LoginActivity
import com.solvotra.qudou.ui.user.OrderActivity
import com.solvotra.qudou.ui.user.UserInfoActivity
import com.solvotra.qudou.ui.user.WebActivity
import com.qiyukf.unicorn.api.ConsultSource
import com.qiyukf.unicorn.api.Unicorn
import com.qiyukf.unicorn.api.YSFUserInfo
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.manager.AppUpdateManager
import com.zhusx.core.utils._Systems

import java.net.URLEncoder

import kotlinx.android.synthetic.main.fragment_main_mine.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity
import org.json.JSONObject

/**
 * Passing this to setOnClickListener means BaseFragment acts as the click listener, so every wired
 * view ends up in onClick.
 */
class MineFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View?
            = inflater.inflate(R.layout.fragment_main_mine, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initView runs before registration, so the first header paint comes from its direct call;
        // events posted before registration do not reach this instance.
        initView()
        EventBus.getDefault().register(this)
    }

    private fun initView() {

        // The banner shows only when UserInfoManager holds an ad; a tap passes the host activity
        // to goLink.
        if (UserInfoManager.mineAd != null) {
            view!!.iv_banner.visibility = View.VISIBLE
            // The corner radius is 4dp converted to pixels by dip, for example 12 px at a screen
            // density of 3.
            Glide.with(view!!.iv_banner).load(UserInfoManager.mineAd?.img_url)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(view!!.iv_banner.context.dip(4)))).into(view!!.iv_banner)
            view!!.iv_banner.setOnClickListener(View.OnClickListener {
                UserInfoManager.mineAd?.goLink(activity!!)
            })
        } else {
            view!!.iv_banner.visibility = View.GONE
        }

        // The adapter takes UserInfoManager.protocol as it is at setup. Each row shows the item's
        // name, and a tap opens WebActivity with the name as EXTRA_TITLE and the link under the
        // key "id".
        view!!.rv_more_item.adapter = object : _BaseRecyclerAdapter<HomeEntity.Protocol>(R.layout.item_user_center_item, UserInfoManager.protocol) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, item: HomeEntity.Protocol) {
                holder.getView<TextView>(R.id.tv_name).setText(item.name)
                holder.rootView.setOnClickListener(View.OnClickListener {
                    startActivity<WebActivity>(Intent.EXTRA_TITLE to item.name, "id" to item.link)
                })
            }
        }

        // Each id wired here has a matching branch in onClick's when.
        view!!.tv_title.setOnClickListener(this)
        view!!.iv_header.setOnClickListener(this)
        view!!.tv_name.setOnClickListener(this)
        view!!.tv_feedback.setOnClickListener(this)
        view!!.tv_service.setOnClickListener(this)
        view!!.tv_order.setOnClickListener(this)
        view!!.tv_courses.setOnClickListener(this)
        view!!.tv_coupon.setOnClickListener(this)
        view!!.tv_history.setOnClickListener(this)
        view!!.tv_go.setOnClickListener(this)
        view!!.tv_update.setOnClickListener(this)
        // The stored state is applied before the listener is attached, so restoring it neither
        // writes it back nor shows the toast.
        view!!.switch1.isChecked = UserInfoManager.isOffPushGoods
        view!!.switch1.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // The switch value is saved as it is, and the warning toast appears only when the
                // switch is turned off.
                UserInfoManager.isOffPushGoods = isChecked
                if (!isChecked)
                    showToast("关闭后，我们将不再根据您的兴趣推荐服务信息")
            }
        })

        // The label changes only when update info exists and its version string differs from
        // "4.3.0"; this is plain inequality, so "4.2.0" would also show the label.
        if (UserInfoManager.token?.update != null) {
            if (UserInfoManager.token?.update?.version != "4.3.0") {
                view!!.tv_update.text = "有更新"
            }
        }
        // The shown version text and the comparisons above and in onClick all use the same literal
        // "4.3.0".
        view!!.tv_version.text = "当前版本v4.3.0"

        // This direct call uses the same key the event carries, so the header is filled as soon as
        // the view is set up.
        changeStoreInfo("12131")
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The model name is URL-encoded so spaces and commas in it cannot break the
            // comma-separated key=value list; the timestamp is the current millisecond time.
            R.id.tv_title -> {
                // Copies the request headers to the clipboard
                var content = "platform=android,package_name=com.solvotra.zhishi,app_store_name=qudou-qq,models=${URLEncoder.encode(Build.MODEL)},software_version=${Build.VERSION.SDK_INT},version=4.3.0,timestamp=${System.currentTimeMillis()}"
                // The result has the form "App_Agent:platform=..."; the token stays off the clipboard,
                // which other apps can read.
                content = "App_Agent:$content"
                _Systems.copy(context, content)
            }
            // The header picture and the name share one branch. Order, coupon and courses use the
            // same login gate, while feedback, history and tv_go open their screens without one.
            R.id.iv_header, R.id.tv_name -> {
                if (!UserInfoManager.isLogin) {
                    startActivity<LoginActivity>()
                } else {
                    startActivity<UserInfoActivity>()
                }
            }
            R.id.tv_feedback -> {
                startActivity<FeedbackActivity>()
            }
            R.id.tv_order -> {
                if (!UserInfoManager.isLogin) {
                    startActivity<LoginActivity>()
                } else {
                    startActivity<OrderActivity>()
                }
            }
            R.id.tv_coupon -> {
                if (!UserInfoManager.isLogin) {
                    startActivity<LoginActivity>()
                } else {
                    startActivity<CouponActivity>()
                }
            }
            R.id.tv_courses -> {
                if (!UserInfoManager.isLogin) {
                    startActivity<LoginActivity>()
                } else {
                    startActivity<CoursesActivity>()
                }
            }
            R.id.tv_history -> {
                startActivity<HistoryActivity>()
            }
            R.id.tv_go -> {
                startActivity<UserInfoActivity>()
            }
            R.id.tv_service -> {
                // User details go to Unicorn only when a user object exists; otherwise the service
                // screen opens without them.
                if (UserInfoManager.user != null) {
                    //用来设置用户的基本信息
                    val userInfo =  YSFUserInfo()
                    val name = UserInfoManager.user?.other_name
                    // JSONObject.quote escapes the name, so a name of Ann gives
                    // [{"key":"real_name","value":"Ann"}]. A null name gives a JSON null instead
                    // of a string.
                    userInfo.data = "[{\"key\":\"real_name\",\"value\":${if (name != null) JSONObject.quote(name) else null}}]";
                    Unicorn.setUserInfo(userInfo)
                }

                // The ConsultSource is built with a source title and has its groupId set through
                // apply before it is handed to openServiceActivity.
                Unicorn.openServiceActivity(
                        v.context, "在线客服",
                        ConsultSource("", "个人中心_qudou-qq", null).apply{
                            groupId = 480851530L
                        })
            }
            // The early return handles missing update info. After it, the update dialog opens only
            // when the version string differs from "4.3.0"; an equal version gets the same toast.
            R.id.tv_update -> {
                if (UserInfoManager.token?.update == null) {
                    showToast("已是最新版本")
                    return
                }
                if (UserInfoManager.token?.update != null) {
                    if (UserInfoManager.token?.update?.version != "4.3.0") {
                        AppUpdateManager.showSimpleUpdateDialog(activity, UserInfoManager.token?.update?.apk_url, UserInfoManager.token?.update?.update_desc, true);
                    } else {
                        showToast("已是最新版本")
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This undoes the registration made in onViewCreated, so the bus holds no reference to the
        // fragment once it is destroyed.
        EventBus.getDefault().unregister(this)
    }

    // "12131" refreshes the user section
    @Subscribe
    fun changeStoreInfo(info: String) {
        // EventBus sends every posted String to this method, and any value other than "12131" is
        // ignored.
        if (info == "12131") {
            if (UserInfoManager.isLogin) {
                // The avatar and name are set only when a user object is present.
                UserInfoManager.user?.let {
                    Glide.with(view!!.iv_header).load(it.avatar).into(view!!.iv_header)
                    view!!.tv_name.text = it.other_name
                }
                view!!.tv_go.visibility = View.VISIBLE
                // A missing or blank phone number takes priority over VIP state and sends the
                // button to UserInfoActivity.
                if (UserInfoManager.user!!.mobile_phone == null || UserInfoManager.user!!.mobile_phone!!.isBlank()) {
                    view!!.tv_desc.text = "登录手机号，同步订单和优惠券"
                    view!!.tv_sync.text = "去同步"
                    view!!.tv_sync.setOnClickListener(View.OnClickListener {
                        startActivity<UserInfoActivity>()
                    })
                } else {
                    // There are four outcomes. A VIP who bought VIP and has a blank end date is
                    // shown as expired. Any other VIP sees the end date. A non-VIP who bought VIP
                    // is shown as expired. A user who never bought VIP is offered VIP. Every
                    // outcome's button opens MainActivity with DATA set to 2.
                    if (UserInfoManager.user!!.is_vip == "1") {
                        if (UserInfoManager.user!!.is_bought_vip == "1" && (UserInfoManager.user!!.vip_end_date == null || UserInfoManager.user!!.vip_end_date!!.isBlank())) {
                            view!!.tv_desc.text = "尊贵的用户，您的VIP已到期"
                            view!!.tv_sync.text = "立即续费"
                            view!!.tv_sync.setOnClickListener(View.OnClickListener {
                                startActivity<MainActivity>("DATA" to 2)
                            })
                        } else {
                            view!!.tv_desc.text = "VIP有效期至: ${UserInfoManager.user?.vip_end_date}"
                            view!!.tv_sync.text = "查看权益"
                            view!!.tv_sync.setOnClickListener(View.OnClickListener {
                                startActivity<MainActivity>("DATA" to 2)
                            })
                        }
                    } else {
                        if (UserInfoManager.user!!.is_bought_vip == "1") {
                            view!!.tv_desc.text = "尊贵的用户，您的VIP已到期"
                            view!!.tv_sync.text = "立即续费"
                            view!!.tv_sync.setOnClickListener(View.OnClickListener {
                                startActivity<MainActivity>("DATA" to 2)
                            })
                        } else {
                            view!!.tv_desc.text = "开通VIP享受150节免费课程"
                            view!!.tv_sync.text = "开通VIP"
                            view!!.tv_sync.setOnClickListener(View.OnClickListener {
                                startActivity<MainActivity>("DATA" to 2)
                            })
                        }
                    }
                }
                // The ?: true covers the null that the safe call returns, so the guide is hidden
                // when vip_url is null or empty.
                if (UserInfoManager.token?.vip_url == null || (UserInfoManager.token?.vip_url?.isEmpty() ?: true))
                    view!!.rl_guide.visibility = View.GONE
            } else {
                // When logged out, the header shows the default drawable, tv_go is hidden, and the
                // sync button leads to LoginActivity.
                view!!.iv_header.setImageResource(R.drawable.tx)
                view!!.tv_name.text = "注册/登录"
                view!!.tv_go.visibility = View.GONE
                view!!.tv_desc.text = "登录手机号，同步订单和优惠券"
                view!!.tv_sync.text = "去同步"
                view!!.tv_sync.setOnClickListener(View.OnClickListener {
                    startActivity<LoginActivity>()
                })
            }
        }
    }
}
