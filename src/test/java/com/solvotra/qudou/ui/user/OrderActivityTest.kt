/*
 * Tests OrderActivity's paged order list, the per-second countdown on unpaid orders, paying again
 * through Alipay's PayTask, cancelling, and the list's response to WeChat pay results. open waits
 * for the expected order count, then idles two seconds so rows are bound and the countdown has
 * ticked. The countdown is the Runnable a.run posted on a.handler; the tests check that it stays
 * posted while an unpaid order counts down and is gone once none does. inSeconds builds expiry
 * times that toLastDate's whole-second arithmetic turns into exact values.
 */
package com.solvotra.qudou.ui.user

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import com.solvotra.qudou.manager.UserInfoManager
import com.solvotra.zhishi.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The order list, its countdown, paying again and cancelling. */
@Config(qualifiers = "h2000dp")
class OrderActivityTest : AppTestBase() {

    private lateinit var a: OrderActivity

    private fun open(count: Int) {
        a = launch()
        // listData counts the loaded orders, not the laid-out rows.
        waitFor("orders") { a.adapter.listData.size == count }
        tick(2000)
    }

    private fun tick(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun row(i: Int): View = a.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(i)!!.itemView

    private fun status() = a.adapter.listData[0].status

    private fun timer() = row(0).findViewById<TextView>(R.id.tv_timer).text.toString()

    /** Load-more offered? (Without a footer it pulls up and springs back.) */
    private fun moreOffered() = a.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).autoLoadMore().also { tick(2000) }

    /** Epoch seconds [s] from now, read early in a second so that exactly [s] are left just after. */
    private fun inSeconds(s: Long): Long {
        // Sampling 100 to 600 ms into a second leaves room for the call to run within it: at
        // 12.300 s with s = 45 it returns 58, leaving 45.7 s, shown as 45.
        while (System.currentTimeMillis() % 1000 !in 100..600) Thread.sleep(5)
        return System.currentTimeMillis() / 1000 + s + 1
    }

    @Test
    fun pagedListPayAgainAndCancel() {
        login()
        val token = UserInfoManager.token!!.token
        // Nine new orders plus the four a fresh login has make thirteen; the first page holds ten,
        // and load-more is offered for the rest.
        repeat(9) { call("Pay/2", token, "pay_id" to "4") }
        open(10)
        // The newest order was just created, so less than thirty minutes remain.
        assertTrue(timer(), timer().matches(Regex("去支付29:\\d\\d")))
        assertTrue(moreOffered())

        val order = a.adapter.listData[0].order_id
        // Clicking an unpaid row pays again; the Alipay order string carries the order id as
        // out_trade_no.
        row(0).performClick()
        waitFor("payment") { PayTask.lastOrderInfo?.contains("out_trade_no=$order&") == true }

        row(0).findViewById<View>(R.id.tv_cancel).performClick()
        // Confirming the dialog cancels; the row keeps its place with status 4.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("cancelled") { status() == "4" }
        assertEquals(listOf(order, "订单已取消"), listOf(a.adapter.listData[0].order_id, ShadowToast.getTextOfLatestToast()))
    }

    @Test
    fun countdownTicksReloadsOnExpiryThenStops() {
        login()
        open(4)
        assertFalse(moreOffered())
        // 3725 s is 1 h 2 min 5 s, shown as 1:02:05; under a minute only seconds show, and past
        // expiry the result is null.
        assertEquals("1:02:05", a.toLastDate(inSeconds(3725)))
        assertEquals("45秒", a.toLastDate(inSeconds(45)))
        assertNull(a.toLastDate(inSeconds(-1)))

        val unpaid = a.adapter.listData[0]
        assertTrue(a.handler.hasCallbacks(a.run))
        // Changing expire_at on the loaded item is enough, since the next tick reads it.
        unpaid.expire_at = inSeconds(45)
        tick(1000)
        assertTrue(timer(), timer().matches(Regex("去支付4\\d秒")))

        // Expired here: the list reloads; the server has it cancelled, so nothing counts down any more.
        call("OrderCancel", UserInfoManager.token!!.token, "id" to unpaid.order_id)
        unpaid.expire_at = inSeconds(-1)
        tick(1000)
        waitFor("reload") { status() == "4" }
        tick(1000)
        // After the reload no unpaid order is left, so the runnable is not posted again.
        assertFalse(a.handler.hasCallbacks(a.run))
    }

    @Test
    fun weChatPayAnswerReloadsOnlyWhenPaid() {
        login()
        open(4)
        // The server now has the order cancelled, but the list shows status 2 until it reloads.
        call("OrderCancel", UserInfoManager.token!!.token, "id" to a.adapter.listData[0].order_id)
        fromWeChat(WXPayEntryActivity::class.java, PayResp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        settle()
        // A cancelled payment leaves the list as it was.
        assertEquals("2", status())
        fromWeChat(WXPayEntryActivity::class.java, PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK })
        waitFor("reload") { status() == "4" }
    }
}
