/*
 * Gives every OnHttpLoadingListener callback an empty body, so subclasses override only the
 * callbacks they need, and errors they do not handle are dropped silently.
 */
package com.solvotra.qudou.network

import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.network.OnHttpLoadingListener

open class SimpleRequestListener<T> : OnHttpLoadingListener<Api, IHttpResult<T>> {
    override fun onLoadStart(api: Api, request: HttpRequest) {}

    override fun onLoadError(api: Api, request: HttpRequest, result: IHttpResult<T>?, isAPIError: Boolean, errorMessage: String?) {

    }

    override fun onLoadComplete(api: Api, request: HttpRequest, result: IHttpResult<T>) {
    }
}
