/*
 * Shows a page in CustomWebView under a title bar, with both the page and the title taken from the
 * launching intent, and lets Back walk the page history first.
 */
package com.solvotra.qudou.ui.user

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.solvotra.qudou.R
import com.solvotra.qudou.base.BaseActivity
import com.solvotra.qudou.widget.CustomWebView

class WebActivity : BaseActivity() {

    private var title: String?=null
    private lateinit var url: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        title=intent?.getStringExtra(Intent.EXTRA_TITLE)
        // The URL comes from the "id" extra and is required; a missing extra throws here.
        url= intent?.getStringExtra("id")!!
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tv_titleBar_title).text=title
        findViewById<CustomWebView>(R.id.webView).loadUrlWithToken(url)
    }


    override fun onBackPressed() {
        // Back returns to the previous page while there is one, and only closes the screen at the
        // first page.
        if (findViewById<CustomWebView>(R.id.webView).canGoBack()) findViewById<CustomWebView>(R.id.webView).goBack()
        else super.onBackPressed()
    }


}
