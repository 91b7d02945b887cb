/*
 * Shows the launch screen and holds back app startup until the user agrees to the user agreement
 * and privacy policy. On first launch a non-cancelable dialog shows the terms with two tappable
 * links. Agreeing records consent, initializes the SDK and calls installApp, while declining only
 * closes the activity. Returning users go straight to the same two calls. installApp requests
 * Api.Token, and on completion it stores the token and user, switches the base host if the server
 * sent a different one, opens MainActivity and finishes.
 */
package com.solvotra.qudou.ui

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.solvotra.qudou.Constant
import com.solvotra.qudou.R
import com.solvotra.qudou.base.BaseActivity
import com.solvotra.qudou.entity.TokenEntity
import com.solvotra.qudou.installSDK
import com.solvotra.qudou.manager.UserInfoManager
import com.solvotra.qudou.network.Api
import com.solvotra.qudou.network.LoadData
import com.solvotra.qudou.network.Retrofits
import com.solvotra.qudou.network.SimpleRequestMustSuccessListener
import com.solvotra.qudou.ui.main.MainActivity
import com.solvotra.qudou.ui.user.WebActivity
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import org.jetbrains.anko.startActivity

class SplashActivity : BaseActivity() {

    /**
     * Assigned only in installApp, so it stays unset while the consent dialog is open, and reading
     * it then would throw.
     */
    private lateinit var tokenData: LoadData<TokenEntity>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        if (!UserInfoManager.isReadProtocol) {
            val notiView =View.inflate(this, R.layout.layout_user_noti, null)

            val tvProtocol = notiView.findViewById<TextView>(R.id.tv_content)
            if (tvProtocol != null) {
                // The span offsets below index into this exact text: 21 to 27 covers 《用户协议》 with
                // its brackets, and 28 to 34 covers 《隐私政策》. Editing any text before them shifts
                // both ranges.
                val privacyAgreement ="请充分阅读并理解\n本个人信息保护指引将通过《用户协议》与《隐私政策》帮助您了解我们如何收集/处理个人信息。\n1、为向您提供交易相关基本功能，我们会收集、使用必要的信息；\n2、基于您的明示授权，我们可能会获取您的位置（为您提供优惠等）、设备信息（为了数据统计和分析目的）、日志信息（用于安全风控），储存权限（用于下载及缓存相关文件）等信息，您有权拒绝或取消授权；\n3、上述权限以及摄像头、麦克风、相机（存储）等权限均不会默认或者强制开启收集信息。您有权拒绝开启，拒绝授权不会影响APP提供基本功能服务。\n4、未经您同意，我们不会从第三方处获取、共享或向其提供您的信息；\n5、您可以查询、更正、删除您的个人信息，我们也提供账户注销的渠道。\n"
                val message = SpannableString(privacyAgreement)
                val userAgreementSpan = object : ClickableSpan() {
                    override fun onClick(view: View) {
                        startActivity<WebActivity>(Intent.EXTRA_TITLE to "用户协议", "id" to "http://docs.example/v1/web/article/7461")
                    }
                }
                // Without LinkMovementMethod the TextView never passes taps to
                // ClickableSpan.onClick.
                tvProtocol.movementMethod = LinkMovementMethod.getInstance() //这句不能少
                // The link, colour and size spans share one range, so they apply to the same
                // characters. INCLUSIVE_EXCLUSIVE lets text inserted at the start join the span,
                // but not text inserted at the end.
                message.setSpan(userAgreementSpan, 21, 27, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                message.setSpan(ForegroundColorSpan(Color.parseColor("#0099EE")), 21, 27, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                message.setSpan(RelativeSizeSpan(1.2f), 21, 27, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                val privacyPolicySpan = object : ClickableSpan() {
                    override fun onClick(view: View) {
                        startActivity<WebActivity>(Intent.EXTRA_TITLE to "隐私政策", "id" to "http://docs.example/v1/web/article/7466")
                    }
                }
                tvProtocol.movementMethod = LinkMovementMethod.getInstance() //这句不能少
                // Starts at 28, so "与" at 27 between the two titles stays plain.
                message.setSpan(privacyPolicySpan, 28, 34, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                message.setSpan(ForegroundColorSpan(Color.parseColor("#0099EE")), 28, 34, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                message.setSpan(RelativeSizeSpan(1.2f), 28, 34, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                tvProtocol.text = message
            }

            // With cancelable false, back presses and outside taps cannot close the dialog; only
            // the two buttons can. The returned dialog is what the agree handler dismisses.
            val dialog = AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setView(notiView)
                    .show()
            val tvAgree = notiView.findViewById<TextView>(R.id.tv_agree)
            if (tvAgree != null) {
                tvAgree.setOnClickListener {
                    // Agreeing closes the dialog and records consent, then runs the same startup
                    // as a returning user.
                    dialog.dismiss()
                    UserInfoManager.isReadProtocol = true
                    UserInfoManager.isOffPushGoods = true
                    // On first launch the SDK is initialized only after consent, and always before
                    // the token request.
                    installSDK(application)
                    installApp()
                }
            }
            val tvNoAgree = notiView.findViewById<TextView>(R.id.tv_noagree)
            if (tvNoAgree != null) {
                tvNoAgree.setOnClickListener {
                    // Consent is not recorded, so the dialog appears again on the next launch.
                    finish()
                }
            }
        } else {
            // Consent was given on an earlier launch, so startup runs at once.
            installSDK(application)
            installApp()
        }
    }

    private fun installApp() {
        Glide.with(this).load(R.drawable.qudou).into(findViewById<ImageView>(R.id.iv_image))

        // Loads Api.Token for this activity.
        tokenData = LoadData(Api.Token, this)
        tokenData._setOnLoadingListener(object : SimpleRequestMustSuccessListener<TokenEntity>(this, tokenData) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<TokenEntity>) {
                UserInfoManager.token = result.data
                UserInfoManager.user = result.data.user_data
                // When the server returns another host, Retrofits is rebuilt so later requests go
                // to it. If the host is unchanged, the reset is skipped.
                if (result.data.url != Constant.BASE_HOST) {
                    Constant.BASE_HOST = result.data.url
                    Retrofits.resetUrl()
                }
                // Finishing after the start keeps the splash screen off the back stack.
                startActivity<MainActivity>()
                handIntent()
                finish()
            }
        })

        // The listener must already be set, because this call starts the request.
        tokenData._refreshData()
    }


    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handIntent()
    }


    private fun handIntent() {
        getIntent()
    }
}
