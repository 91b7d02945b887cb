/*
 * Wraps a request in a modal loading dialog: onLoadStart shows it, and both onLoadError and
 * onLoadComplete dismiss it before reporting. Errors end in a short Toast of the message.
 * Successes go to the subclass through __onComplete, which therefore runs after the dialog is
 * already gone.
 */
package com.solvotra.qudou.network

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.solvotra.qudou.R
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.network.OnHttpLoadingListener

abstract class SimpleProgressRequestListener<T> : OnHttpLoadingListener<Api, IHttpResult<T>> {

    private var dialog: Dialog
    private var context: Context

    constructor(activity: Activity) {
        context = activity
        dialog = Dialog(context, R.style.dialog_base)
        dialog.setContentView(R.layout.dialog_loading)
        Glide.with(activity).load(R.drawable.ic_dialog_loading).into(dialog.findViewById<ImageView>(R.id.iv_image))
    }

    constructor(fragment: Fragment) {
        // activity!! throws when the fragment is not attached, so this constructor must run while
        // it is.
        context = fragment.activity!!
        dialog = Dialog(context, R.style.dialog_base)
        dialog.setContentView(R.layout.dialog_loading)
        // Glide is bound to the fragment rather than its activity, so the animation load follows
        // the fragment's lifecycle.
        Glide.with(fragment).load(R.drawable.ic_dialog_loading).into(dialog.findViewById<ImageView>(R.id.iv_image))
    }

    override fun onLoadStart(api: Api, request: HttpRequest) {
        dialog.show()
    }

    override fun onLoadError(api: Api, request: HttpRequest, result: IHttpResult<T>?, isAPIError: Boolean, errorMessage: String?) {
        dialog.dismiss()
        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
    }

    override fun onLoadComplete(api: Api, request: HttpRequest, result: IHttpResult<T>) {
        dialog.dismiss()
        __onComplete(request, result)
    }

    abstract fun __onComplete(request: HttpRequest, result: IHttpResult<T>)
}
