/*
 * Runs two login paths that both end the same way: they store the returned user in
 * UserInfoManager, post an EventBus event, return RESULT_OK and close. Phone login asks the server
 * for a code through sendData, starts a 30-second resend countdown, then submits phone and code
 * through loginData. WeChat login sends an auth request to the WeChat app; the code comes back as
 * an EventEntity on EventBus, is traded for an access token and openid through accessTokenData,
 * and those are sent to threeData. The timer, the WeChat API and the EventBus registration are
 * released in onDestroy.
 */
package com.solvotra.qudou.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.solvotra.qudou.R
import com.solvotra.qudou.base.BaseActivity
import com.solvotra.qudou.entity.EventEntity
import com.solvotra.qudou.entity.UserEntity
import com.solvotra.qudou.entity.WeiXinEntity
import com.solvotra.qudou.manager.UserInfoManager
import com.solvotra.qudou.network.Api
import com.solvotra.qudou.network.LoadData
import com.solvotra.qudou.network.SimpleProgressRequestListener
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.utils._Strings
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.startActivity

class LoginActivity : BaseActivity(){

    private lateinit var wxApi: IWXAPI
    private lateinit var timer: CountDownTimer

    /**
     * There is one LoadData per endpoint. Each is configured once in initRequest and fired with
     * _refreshData, either from a click handler or from the WeChat event.
     */
    private lateinit var sendData: LoadData<Void>
    private lateinit var loginData: LoadData<UserEntity>
    private lateinit var threeData: LoadData<UserEntity>
    private lateinit var accessTokenData: LoadData<WeiXinEntity>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initView()
        // initView runs first so that timer exists before any sendData completion calls
        // timer.start(). Registering after initRequest means wxLogin never sees an uninitialized
        // accessTokenData.
        initRequest()
        EventBus.getDefault().register(this)
    }

    private fun initRequest() {
        sendData = LoadData<Void>(Api.SendCode,this)
        sendData._setOnLoadingListener(object : SimpleProgressRequestListener<Void>(this){
                override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {
                    // The button stays disabled until the countdown's onFinish re-enables it,
                    // which blocks repeat code requests for 30 seconds.
                    findViewById<TextView>(R.id.tv_getCode).isEnabled = false
                    showToast(result.message)
                    timer.start()
                }
            })

        loginData=LoadData<UserEntity>(Api.Login,this)
        loginData._setOnLoadingListener(object : SimpleProgressRequestListener<UserEntity>(this){
                override fun __onComplete(request: HttpRequest, result: IHttpResult<UserEntity>){
                    showToast(result.message)
                    // Stores result.data.user_data as the current user, then posts a fixed string
                    // on EventBus for any String subscribers.
                    UserInfoManager.user=result.data.user_data
                    EventBus.getDefault().post("12131")
                    // A caller that started this screen for a result sees success.
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            })

        threeData=LoadData<UserEntity>(Api.ThreeLogin,this)
        threeData._setOnLoadingListener(object : SimpleProgressRequestListener<UserEntity>(this){
                override fun __onComplete(request: HttpRequest, result: IHttpResult<UserEntity>){
                    showToast(result.message)
                    UserInfoManager.user=result.data.user_data
                    EventBus.getDefault().post("12131")
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            })

        accessTokenData= LoadData<WeiXinEntity>(Api.AccessToken,this)
        accessTokenData._setOnLoadingListener(object : SimpleProgressRequestListener<WeiXinEntity>(this){
                override fun __onComplete(request: HttpRequest, result: IHttpResult<WeiXinEntity>){
                    // This is the second step of WeChat login. The token and openid from this
                    // response become the parameters of the threeData call, whose completion
                    // finishes login the same way as the phone path.
                    threeData._refreshData("access_token" to result.data.access_token,"openid" to result.data.openid)
                }
            })
    }

    private fun initView() {
        // Taps on these views go to the onClick override below.
        findViewById<TextView>(R.id.tv_login).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_getCode).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_wxLogin).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_userProtocol).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_privateProtocol).setOnClickListener(this)

        Glide.with(this).load(R.drawable.qudou).into(findViewById<ImageView>(R.id.iv_logo))

        // The countdown runs 30 s and ticks each second. The label shows whole seconds, so 12400
        // ms left shows "12s" because of integer division.
        timer = object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                findViewById<TextView>(R.id.tv_getCode).text="${millisUntilFinished/1000}s"
            }
            override fun onFinish() {
                findViewById<TextView>(R.id.tv_getCode).text="获取验证码"
                findViewById<TextView>(R.id.tv_getCode).isEnabled = true }
        }

        wxApi = WXAPIFactory.createWXAPI(application ,"YOUR_WEIXIN_APP_ID")
        wxApi.registerApp("YOUR_WEIXIN_APP_ID");
        // Hides the WeChat button when the app is missing; onClick checks again before sending.
        if (!wxApi.isWXAppInstalled){
            findViewById<TextView>(R.id.tv_wxLogin).visibility=View.GONE
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_userProtocol -> {

                // Picks the first protocol entry with the matching name. If the list is null or
                // has no match, the tap does nothing. The link is passed under "id", which
                // WebActivity loads as its URL.
                var protocol=UserInfoManager.protocol?.filter { it.name=="用户协议" }?.firstOrNull()
                if (protocol!=null){
                    startActivity<WebActivity>(Intent.EXTRA_TITLE to "用户协议","id" to protocol.link)
                }

            }
            R.id.tv_privateProtocol -> {

                var protocol=UserInfoManager.protocol?.filter { it.name=="隐私政策" }?.firstOrNull()
                if (protocol!=null){
                    startActivity<WebActivity>(Intent.EXTRA_TITLE to "隐私政策","id" to protocol.link)
                }

            }
            R.id.tv_wxLogin->{

                // The agreement checkbox must be ticked before WeChat login, as it must for phone
                // login.
                if (!findViewById<CheckBox>(R.id.checkbox).isChecked) {
                    showToast("请阅读并同意协议")
                    return
                }

                if (wxApi.isWXAppInstalled){
                    showToast("正在调起,请稍后....")
                    val req = SendAuth.Req()
                    req.scope = "snsapi_userinfo";//应用授权作用域
                    req.state = "quwang_wechat_login";//用于保持请求和回调的状态,授权请求后原样带回给第三方
                    // Sending the request only opens WeChat. Login continues when wxLogin receives
                    // an EventEntity carrying the code.
                    wxApi.sendReq(req);
                }else{
                    showToast("请安装最新版微信")
                }



            }
            R.id.tv_getCode -> {

                // Code requests check only that the phone field is non-empty, and type is always
                // sent as "1".
                val phone=findViewById<EditText>(R.id.edit_phone).text.toString()

                if (phone.isEmpty()) {
                    showToast("请输入手机号")
                    return
                }

                sendData._refreshData("mobile" to phone,"type" to "1")

            }
            R.id.tv_login -> {

                // Checks run in order: agreement, empty phone, phone format, empty code. The first
                // failure shows a toast and stops.
                if (!findViewById<CheckBox>(R.id.checkbox).isChecked) {
                    showToast("请阅读并同意协议")
                    return
                }

                val phone=findViewById<EditText>(R.id.edit_phone).text.toString()

                if (phone.isEmpty()) {
                    showToast("请输入手机号")
                    return
                }

                if (!_Strings.isMobilePhone(phone)) {
                    showToast("输入的手机号不正确")
                    return
                }

                val code=findViewById<EditText>(R.id.edit_code).text.toString()

                if (code.isEmpty()) {
                    showToast("请输入验证码")
                    return
                }

                loginData._refreshData("mobile" to phone,"captcha" to code)

            }
        }
    }

    @Subscribe()
    fun wxLogin(info: EventEntity) {
        // Only events whose key equals this fixed string start the token exchange; all others are
        // ignored.
        if (info.key=="AAAAAA") accessTokenData._refreshData("code" to info.code)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops ticks from updating views after the screen is gone. Unregistering pairs
        // with the register call in onCreate.
        timer.cancel()
        wxApi.unregisterApp()
        EventBus.getDefault().unregister(this)
    }
}
