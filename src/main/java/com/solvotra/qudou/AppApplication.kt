package com.solvotra.qudou

import android.app.Application
import android.widget.ProgressBar
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.wrapper.RefreshFooterWrapper
import com.scwang.smart.refresh.layout.wrapper.RefreshHeaderWrapper
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zhusx.core.manager.SystemExitManager
import com.zhusx.core.manager._SQLManager

class AppApplication : Application() {

    companion object {
        lateinit var app: AppApplication
    }

    override fun onCreate() {
        super.onCreate()
        app = this
        // HistoryActivity's course history lives in this app's SQLite.
        _SQLManager.init(this)
        // MainActivity's double back press closes every open screen through it.
        SystemExitManager.init(this)
        // Pull-to-refresh and load-more of the lists need a header and a footer: a spinner each.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, _ -> RefreshHeaderWrapper(ProgressBar(context)) }
        SmartRefreshLayout.setDefaultRefreshFooterCreator { context, _ -> RefreshFooterWrapper(ProgressBar(context)) }
    }
}

/**
 * Starts the outside SDKs; SplashActivity calls it only once the user has agreed to the protocol.
 */
fun installSDK(application: Application) {
    WXAPIFactory.createWXAPI(application, Constant.WX_APP_ID, true).registerApp(Constant.WX_APP_ID)
}
