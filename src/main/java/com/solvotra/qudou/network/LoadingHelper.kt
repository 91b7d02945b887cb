/*
 * Supplies the shared loading and error views for a screen's data loads. Both views are built once
 * from one inflated layout and handed to _BaseLoadingHelper, which switches between them and
 * resView. The error view's reload button calls back into the LoadData passed in, and __onError
 * puts the failure text on that view.
 */
package com.solvotra.qudou.network

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.solvotra.qudou.R
import com.zhusx.core.helper._BaseLoadingHelper
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.utils._Views

abstract class LoadingHelper<T>(resView: View,loadData: LoadData<T>) : _BaseLoadingHelper<Api, T>(resView) {

    init {
        val layoutHelper = LayoutInflater.from(resView.context).inflate(R.layout.layout_helper, null, false)
        // 加载视图
        val loadingView = layoutHelper.findViewById<View>(R.id.layout_loading)
        _setLoadingView(loadingView)
        // Throws if no Activity can be resolved from resView.
        Glide.with(_Views.getActivity(resView)!!).load(R.drawable.ic_dialog_loading).into(loadingView.findViewById<ImageView>(R.id.iv_image))

        // 加载错误
        val errorView = layoutHelper.findViewById<View>(R.id.layout_error)
        errorView.findViewById<View>(R.id.tv_reload).setOnClickListener {
            loadData._reLoadData()
        }
        _setErrorView(errorView)
    }

    override fun __onError(errorView: View?, request: HttpRequest?, data: IHttpResult<T>?, isAPIError: Boolean, errorMessage: String?) {
        // A null or empty message leaves the tv_error text that the layout already shows.
        if (!TextUtils.isEmpty(errorMessage)) errorView!!.findViewById<TextView>(R.id.tv_error).text = errorMessage
    }
}
