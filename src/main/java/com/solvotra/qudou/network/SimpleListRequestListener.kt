package com.solvotra.qudou.network

import android.widget.Toast
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.interfaces.IList
import com.zhusx.core.interfaces.IPageData
import com.zhusx.core.network.HttpRequest

/**
 * Drives a paged list: pull-to-refresh reloads page 1 with the last call's args, load-more asks
 * for the next page. A refresh replaces the adapter's rows, a further page is appended; load-more
 * stays on only while an IPageData answer has another page (an IList answer is one page).
 * An error's message is shown as a toast.
 */
open class SimpleListRequestListener<T>(
        private val refreshLayout: SmartRefreshLayout,
        private val loadData: LoadData<T>,
        adapter: _BaseRecyclerAdapter<*>
) : SimpleRequestListener<T>() {

    @Suppress("UNCHECKED_CAST")
    private val adapter = adapter as _BaseRecyclerAdapter<Any?>

    init {
        refreshLayout.setOnRefreshListener { loadData._refreshData(*loadData.lastArgs) }
        refreshLayout.setOnLoadMoreListener { loadData._loadData() }
        refreshLayout.setEnableLoadMore(false)
    }

    override fun onLoadComplete(api: Api, request: HttpRequest, result: IHttpResult<T>) {
        refreshLayout.finishRefresh()
        refreshLayout.finishLoadMore()
        val data = result.data
        if (data is IList<*>) {
            val list: List<Any?> = data.listData ?: emptyList()
            if (request.isRefresh) adapter._setItemToUpdate(list) else adapter._addItemToUpdate(list)
        }
        refreshLayout.setEnableLoadMore(data is IPageData<*> && data.hasNextPage(request.currentPage))
    }

    override fun onLoadError(api: Api, request: HttpRequest, result: IHttpResult<T>?, isAPIError: Boolean, errorMessage: String?) {
        refreshLayout.finishRefresh(false)
        refreshLayout.finishLoadMore(false)
        Toast.makeText(refreshLayout.context, errorMessage, Toast.LENGTH_SHORT).show()
    }
}
