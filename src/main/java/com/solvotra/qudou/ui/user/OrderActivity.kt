/*
 * Shows the user's orders in a refreshable list and lets unpaid ones be paid again or cancelled
 * through three request loaders whose results feed back into the list. initView must run before
 * initRequest, because the list listener takes the adapter. Each list refresh restarts a single
 * CountdownRunnable on the handler. A successful payment event from EventBus and a finished cancel
 * both reload the list. The handler callback and the EventBus registration are removed in
 * onDestroy.
 */
package com.solvotra.qudou.ui.user

import android.os.Bundle
import android.os.Handler

import androidx.recyclerview.widget.RecyclerView

import com.solvotra.qudou.R
import com.solvotra.qudou.base.BaseActivity
import com.solvotra.qudou.entity.OrderListEntity
import com.solvotra.qudou.entity.PayCallBack
import com.solvotra.qudou.entity.PayEntity
import com.solvotra.qudou.network.Api
import com.solvotra.qudou.network.LoadData
import com.solvotra.qudou.network.SimpleListRequestListener
import com.solvotra.qudou.network.SimpleProgressRequestListener
import com.solvotra.qudou.utils.PayHelp
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class OrderActivity : BaseActivity() {

    /**
     * These are left public because CountdownRunnable reads adapter and calls loadData, and
     * OrderItemAdapter calls payData and cancelData.
     */
    lateinit var adapter: _BaseRecyclerAdapter<OrderListEntity.Order>
    lateinit var loadData: LoadData<OrderListEntity>
    lateinit var payData: LoadData<PayEntity>
    private lateinit var payHelp: PayHelp
    lateinit var cancelData: LoadData<Void>
    /**
     * The no-argument Handler binds to the thread the activity is constructed on, so the countdown
     * runs on the main thread, and this one instance both posts and removes it.
     */
    var handler = Handler()
    var run = CountdownRunnable(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order)
        initView()
        initRequest()
        EventBus.getDefault().register(this)
    }

    private fun initRequest() {
        payHelp = PayHelp(this)
        loadData = LoadData(Api.OrderList, this)
        loadData._setOnLoadingListener(
            object : SimpleListRequestListener<OrderListEntity>(
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout), loadData, adapter) {
                override fun onLoadComplete(api: Api, request: HttpRequest, result: IHttpResult<OrderListEntity>) {
                    super.onLoadComplete(api, request, result)
                    // Only a refresh, not a later page, restarts the countdown. Removing the
                    // callback first keeps a single pending run, so rows are not redrawn twice a
                    // second.
                    if (request.isRefresh) {
                        handler.removeCallbacks(run)
                        handler.postDelayed(run, 1000)
                    }
                }
            })
        loadData._refreshData()

        payData = LoadData(Api.RePay, this)
        payData._setOnLoadingListener(
            object : SimpleProgressRequestListener<PayEntity>(this) {
                override fun __onComplete(request: HttpRequest, result: IHttpResult<PayEntity>) {
                    payHelp.toPay(result.data)
                }
            })

        cancelData = LoadData(Api.OrderCancel, this)
        cancelData._setOnLoadingListener(object: SimpleProgressRequestListener<Void>(this) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {
                showToast(result.message)
                // Reloads the list so the rows show the server's state after the cancel.
                loadData._refreshData()
            }
        })
    }

    private fun initView() {
        adapter = OrderItemAdapter(this, R.layout.item_list_order)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // With no item animator, the per-second notifyItemChanged calls redraw countdown rows
        // without change animations.
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
    }

    /** Formats the time left until [expiryTime] (in seconds), or null once it has passed. */
    fun toLastDate(expiryTime: Long): String? {
        // Integer division truncates, so with under a second left (for example 999 ms) secondsLeft
        // is 0 and null is returned.
        val secondsLeft = (expiryTime * 1000L - System.currentTimeMillis()) / 1000L
        if (secondsLeft > 0) {
            // For secondsLeft = 3725: hours = 1, minutes = 2, seconds = 5, giving "1:02:05".
            // secondsLeft = 125 gives "02:05", and secondsLeft = 45 gives "45秒".
            val hours = secondsLeft / 60 / 60 % 60
            val minutes = secondsLeft / 60 % 60
            val seconds = secondsLeft % 60
            val paddedMinutes = if (minutes > 9) minutes.toString() else "0$minutes"
            val paddedSeconds = if (seconds > 9) seconds.toString() else "0$seconds"
            if (hours > 0) {
                return "$hours:$paddedMinutes:$paddedSeconds"
            }
            if (minutes > 0) {
                return "$paddedMinutes:$paddedSeconds"
            }
            return "${paddedSeconds}秒"
        }
        return null
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeStoreInfo(info: PayCallBack) {
        if (info.isSuccess)
            loadData._refreshData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the pending countdown so it cannot redraw rows or reload after the activity is
        // gone.
        handler.removeCallbacks(run)
        EventBus.getDefault().unregister(this)
    }
}
