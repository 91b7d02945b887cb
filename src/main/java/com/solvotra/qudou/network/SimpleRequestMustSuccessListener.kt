package com.solvotra.qudou.network

import android.app.Activity
import android.app.AlertDialog
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.network.OnHttpLoadingListener

/**
 * For a load the screen cannot go on without: an error asks to retry the same call or to leave
 * the screen.
 */
abstract class SimpleRequestMustSuccessListener<T>(private val activity: Activity, private val loadData: LoadData<T>) : OnHttpLoadingListener<Api, IHttpResult<T>> {

    override fun onLoadStart(api: Api, request: HttpRequest) {}

    override fun onLoadError(api: Api, request: HttpRequest, result: IHttpResult<T>?, isAPIError: Boolean, error: String?) {
        AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage(error)
                .setPositiveButton("重试") { _, _ -> loadData._reLoadData() }
                .setNegativeButton("退出") { _, _ -> activity.finish() }
                .show()
    }

    override fun onLoadComplete(api: Api, request: HttpRequest, result: IHttpResult<T>) {
        __onComplete(request, result)
    }

    abstract fun __onComplete(request: HttpRequest, result: IHttpResult<T>)
}
