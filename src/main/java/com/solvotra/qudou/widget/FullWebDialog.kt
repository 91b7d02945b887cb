/*
 * A full-screen dialog that hosts a WebView with JavaScript enabled, a faintly tinted background
 * and a JsToAndroid bridge named "zt", which is also given this dialog. setUrl loads the page with
 * the user token in an Authorization header and in the params passed to _Requests.encodeUrl, then
 * gives the bridge the URL as passed in.
 */
package com.solvotra.qudou.widget

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.webkit.WebView
import com.solvotra.qudou.R
import com.solvotra.qudou.manager.UserInfoManager
import com.solvotra.qudou.utils.JsToAndroid
import com.zhusx.core.utils._Requests

class FullWebDialog(activity: Activity) : Dialog(activity, R.style.lib_dialog_fullscreen) {

    /**
     * This is assigned in init, so it exists before setUrl can run.
     */
    lateinit var jsToAndroid: JsToAndroid

    init {
        setContentView(R.layout.dialog_webview)
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        // The ARGB alpha is 0x11 (17 of 255), a faint black tint.
        findViewById<WebView>(R.id.webView).setBackgroundColor(Color.parseColor("#11000000"))
        jsToAndroid = JsToAndroid(activity, this)
        findViewById<WebView>(R.id.webView).addJavascriptInterface(jsToAndroid, "zt")
    }

    fun setUrl(url: String?) {

        val headers: MutableMap<String, String?> = mutableMapOf()
        headers.put("Authorization", UserInfoManager.token?.token)

        val params: MutableMap<String, Any?> = mutableMapOf()
        params.put("platform", "android")
        params.put("token", UserInfoManager.token?.token)
        findViewById<WebView>(R.id.webView).loadUrl(_Requests.encodeUrl(url, params), headers)

        jsToAndroid.setUrl(url)
    }

}
