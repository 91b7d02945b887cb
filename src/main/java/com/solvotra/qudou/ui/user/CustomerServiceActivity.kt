/*
 * Opens the customer-service page in a WebView with JavaScript enabled. It loads kefu_url from
 * UserInfoManager.token and adds the user's token as a query argument with _Requests.encodeUrl.
 */
package com.solvotra.qudou.ui.user

import android.os.Bundle

import com.solvotra.qudou.R
import com.solvotra.qudou.base.BaseActivity
import com.solvotra.qudou.manager.UserInfoManager
import com.zhusx.core.utils._Requests

import kotlinx.android.synthetic.main.activity_customer_service.*

class CustomerServiceActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_service)
        initView()
    }

    private fun initView() {
        webView.settings.javaScriptEnabled = true
        val args = mutableMapOf<String, Any?>()
        args["token"] = UserInfoManager.token?.token
        webView.loadUrl(_Requests.encodeUrl(UserInfoManager.token?.kefu_url, args))
    }
}
