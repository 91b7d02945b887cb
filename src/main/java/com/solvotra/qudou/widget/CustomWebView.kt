/*
 * A WebView subclass whose constructors all run the same setup: on Lollipop and later, mixed
 * content is blocked, URLs not starting with "http" are not loaded, JavaScript is on, and a
 * JsToAndroid bridge is exposed to page scripts as "zt". loadUrlWithToken then loads a page with
 * an Authorization header and an App-Agent header that carries app and device details plus an
 * encrypted device id. It also passes platform and token params to _Requests.encodeUrl.
 */
package com.solvotra.qudou.widget

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.solvotra.qudou.AppApplication
import com.solvotra.qudou.manager.UserInfoManager
import com.solvotra.qudou.utils.JsToAndroid
import com.zhusx.core.utils._Encryptions
import com.zhusx.core.utils._Requests
import com.zhusx.core.utils._Systems
import com.zhusx.core.utils._Views

class CustomWebView : WebView {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        init()
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun init() {
        // 所有webview加载时候都控制一次
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) settings.mixedContentMode =
            WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // Returning true cancels the load, so a URL without the "http" prefix, such as a custom
        // scheme, is dropped. http and https links load inside this view.
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return if (!url!!.startsWith("http") && !url.startsWith("https")) true else false
            }
        }
        settings.javaScriptEnabled = true
        // The bridge receives the Activity resolved from this view's context.
        addJavascriptInterface(JsToAndroid(_Views.getActivity(context)), "zt")
    }

    fun loadUrlWithToken(url: String?) {

        val headers: MutableMap<String, String?> = mutableMapOf()
        // If UserInfoManager.token or its token is null, this header value is null.
        headers.put("Authorization", UserInfoManager.token?.token)

        val timestamp = System.currentTimeMillis()

        var key =
            "REPLACE_AES_KEY_"


        // The device id from _Systems.getUUID is AES-encrypted (ECB mode, PKCS5 padding) under
        // key, hex-encoded, and then Base64-encoded below.
        val hex =
            com.zhusx.core.utils._Encryptions.encodeHex(_Encryptions.Symmetry.AES_ECB_PKCS5, key, _Systems.getUUID(
                AppApplication.app
            ))
        val uuid = com.zhusx.core.utils._Base64.encode(hex.toByteArray())

        // Fields are comma-separated key=value pairs. The model is URL-encoded so that commas or
        // spaces in it cannot split a field, and timestamp is in milliseconds.
        val appInfo = "platform=android" +
                ",package_name=com.solvotra.zhishi" +
                ",app_store_name=qudou-qq" +
                ",models=" + java.net.URLEncoder.encode(android.os.Build.MODEL) +
                ",software_version=" + android.os.Build.VERSION.SDK_INT +
                ",version=4.3.0" +
                ",uuid=" + uuid +
                ",timestamp=" + timestamp

        headers.put("App-Agent", appInfo)

        val params: MutableMap<String, Any?> = mutableMapOf()
        params.put("platform", "android")
        params.put("token", UserInfoManager.token?.token)
        // The token travels both in the header and in the params handed to _Requests.encodeUrl
        // with the URL.
        loadUrl(_Requests.encodeUrl(url, params), headers)
    }
}
