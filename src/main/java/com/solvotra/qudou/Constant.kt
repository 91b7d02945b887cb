package com.solvotra.qudou

/**
 * App-wide settings. BASE_HOST always ends in "/"; SplashActivity swaps it for the token's url.
 */
object Constant {
    // The system property qudou.host points the app at another server (tests and the start use it).
    var BASE_HOST: String = System.getProperty("qudou.host") ?: "http://127.0.0.1:8866/"

    // The WeChat app id the login screen registers with.
    const val WX_APP_ID = "YOUR_WEIXIN_APP_ID"
}
