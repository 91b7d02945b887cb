/*
 * Collects a phone number and an SMS code in a white bottom dialog, asks the server for a code
 * through sendData and binds the number through bindData. Both are LoadData requests built in
 * initRequest, whose completion listeners drive the rest. A completed send disables the get-code
 * button and starts a 30 s CountDownTimer. Confirm validates the fields and stores the number in
 * phone, and the bind listener later passes it to _callBack before dismissing. init must set the
 * content view before initView, because initView looks up views at once; the lateinit requests are
 * filled before any click can reach them.
 */
package com.solvotra.qudou.widget

import android.graphics.Color
import android.os.CountDownTimer
import android.view.Gravity
import android.widget.EditText
import android.widget.TextView
import com.solvotra.qudou.R
import com.solvotra.qudou.base.BaseActivity
import com.solvotra.qudou.network.Api
import com.solvotra.qudou.network.LoadData
import com.solvotra.qudou.network.SimpleProgressRequestListener
import com.zhusx.core.app._BaseDialog
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.utils._Strings

/**
 * 绑定手机: sends a code to the number, binds it with that code, then calls back with the bound
 * number and closes.
 */
class BindPhoneDialog(private val activity: BaseActivity) : _BaseDialog(activity) {

    /**
     * Started only when a send completes and cancelled when a bind completes; onFinish is what
     * turns the button back on after the send listener turned it off.
     */
    private lateinit var timer: CountDownTimer
    private lateinit var sendData: LoadData<Void>
    private lateinit var bindData: LoadData<Void>
    /**
     * Written on confirm just before the bind request, so the bind listener reports the number
     * that was sent, not whatever the field holds when the answer arrives.
     */
    private var phone: String = ""

    init {
        setContentView(R.layout.dialog_bind_phone)
        initView()
        initRequest()
    }

    private fun initView() {
        _setGravity(Gravity.BOTTOM)
        _setBackgroundColor(Color.WHITE)
        // Same 30 s countdown as the login screen; the button stays disabled until it ends.
        timer = object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division of the time left, so 12 400 ms shows "12s".
                findViewById<TextView>(R.id.tv_getCode).text = "${millisUntilFinished / 1000}s"
            }

            override fun onFinish() {
                findViewById<TextView>(R.id.tv_getCode).text = "获取验证码"
                findViewById<TextView>(R.id.tv_getCode).isEnabled = true
            }
        }
        findViewById<TextView>(R.id.tv_getCode).setOnClickListener {
            val phone = findViewById<EditText>(R.id.edit_phone).text.toString()
            if (phone.isEmpty()) {
                activity.showToast("请输入手机号")
                return@setOnClickListener
            }
            // Only emptiness is checked here; the phone-format check with _Strings.isMobilePhone
            // runs only on confirm. Type "2" differs from the "1" the login helper in AppTestBase
            // sends.
            sendData._refreshData("mobile" to phone, "type" to "2")
        }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            val phone = findViewById<EditText>(R.id.edit_phone).text.toString()
            if (phone.isEmpty()) {
                activity.showToast("请输入手机号")
                return@setOnClickListener
            }
            if (!_Strings.isMobilePhone(phone)) {
                activity.showToast("输入的手机号不正确")
                return@setOnClickListener
            }
            val code = findViewById<EditText>(R.id.edit_code).text.toString()
            if (code.isEmpty()) {
                activity.showToast("请输入验证码")
                return@setOnClickListener
            }
            // Kept in the field because the bind answer arrives later, in another callback.
            this.phone = phone
            bindData._refreshData("mobile" to phone, "captcha" to code)
        }
    }

    private fun initRequest() {
        sendData = LoadData(Api.SendCode, activity)
        sendData._setOnLoadingListener(object : SimpleProgressRequestListener<Void>(activity) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {
                // The button is disabled when the request completes, not when it is tapped, so a
                // second tap can send again while the first request is still under way.
                findViewById<TextView>(R.id.tv_getCode).isEnabled = false
                activity.showToast(result.message)
                timer.start()
            }
        })
        bindData = LoadData(Api.BindPhone, activity)
        bindData._setOnLoadingListener(object : SimpleProgressRequestListener<Void>(activity) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {
                activity.showToast(result.message)
                // Stops further ticks and onFinish, so the timer no longer rewrites the button
                // once the dialog is closing.
                timer.cancel()
                // Passes 0 and the stored number, so the caller receives the number that was just
                // bound.
                _callBack(0, phone)
                dismiss()
            }
        })
    }
}
