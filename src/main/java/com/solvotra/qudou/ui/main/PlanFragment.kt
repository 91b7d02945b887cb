/*
 * Shows the plan web page, whose address comes from the plan_url of UserInfoManager's token, in a
 * CustomWebView inside a pull-to-refresh layout. Pulling down reloads that address. The WebView
 * client ends the refresh animation when the page finishes or an error is reported, so a failed
 * load does not leave the spinner running. onResume loads the page again each time the fragment
 * resumes, reading the token afresh.
 */
package com.solvotra.qudou.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.solvotra.qudou.R
import com.solvotra.qudou.base.BaseFragment
import com.solvotra.qudou.manager.UserInfoManager
import com.solvotra.qudou.widget.CustomWebView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

class PlanFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_plan, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener(object : OnRefreshListener{
            // Reads plan_url at refresh time, so a token changed since the view was created is
            // picked up.
            override fun onRefresh(it: RefreshLayout) {
                view.findViewById<CustomWebView>(R.id.webView).loadUrlWithToken(UserInfoManager.token?.plan_url)
            }
        })
        view.findViewById<CustomWebView>(R.id.webView).setWebViewClient(object  : WebViewClient(){
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // The callback's own view parameter is the WebView, so the fragment's root is
                // reached through the qualified this; the safe calls skip this step once the
                // fragment's view is gone.
                this@PlanFragment.view?.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)?.finishRefresh()
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                this@PlanFragment.view?.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)?.finishRefresh()

            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Also does the first load, since onViewCreated only wires up listeners and loads nothing.
        view?.findViewById<CustomWebView>(R.id.webView)?.loadUrlWithToken(UserInfoManager.token?.plan_url)
    }
}
