/*
 * Drives PayVIPActivity for VIP product 1: choosing a coupon and a gift, filling the delivery
 * form, picking a province, city and district from successive dialogs, and the two Alipay answers.
 * open logs in, launches with the product id and SPM extras, and waits for the price. pick taps
 * names in order in the latest alert dialog, since each choice opens the next level's dialog.
 * PayTask's static answer field decides the payment result; the paid test sets it and restores it
 * in finally, so later tests see the unpaid answer again.
 */
package com.solvotra.qudou.ui.user

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import com.solvotra.qudou.manager.UserInfoManager
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Buying VIP with a coupon, a gift and a delivery address; the payment's answer. */
@Config(qualifiers = "h2000dp")
class PayVIPActivityTest : AppTestBase() {

    private lateinit var a: PayVIPActivity

    private fun open() {
        login()
        a = launch("id" to "1", "SPM" to "vip_page")
        waitFor("pay info") { a.findViewById<TextView>(R.id.tv_price).text.isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun row(list: Int, i: Int): TextView =
        a.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(i)?.itemView?.findViewById(R.id.tv_name) ?: TextView(a)

    private fun type(id: Int, text: String) = a.findViewById<EditText>(id).setText(text)

    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun click(id: Int) = a.findViewById<View>(id).performClick()

    private fun pick(vararg names: String) = names.forEach { name ->
        val list = ShadowAlertDialog.getLatestAlertDialog().listView
        (0 until list.adapter.count).map { list.adapter.getView(it, null, list) as TextView }.first { it.text == name }.performClick()
    }

    private fun submit(): String? {
        ShadowToast.reset()
        // Reset so a null result means the click showed no toast.
        click(R.id.tv_submit)
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun buyWithCouponGiftAndAreaThenUnpaidReloads() {
        open()
        assertEquals("¥298.00/年", text(R.id.tv_price))
        assertEquals("请选择礼品(3选1)", text(R.id.tv_title))
        // The second coupon and the third gift are chosen.
        row(R.id.recyclerViewCoupon, 1).performClick()
        row(R.id.recyclerView, 2).performClick()
        type(R.id.edit_name, "王小明")
        type(R.id.edit_phone, "13911112222")
        click(R.id.tv_area)
        // Three levels fill the area as province, city and district joined by spaces.
        pick("广东省", "广州市", "天河区")
        assertEquals("广东省 广州市 天河区", text(R.id.tv_area))
        type(R.id.edit_address, "天河路1号")
        click(R.id.tv_submit)

        // The stand-in answers unpaid: the screen stays and loads afresh, choices back at the first rows.
        waitFor("reload") { row(R.id.recyclerViewCoupon, 0).isSelected }
        assertFalse(a.isFinishing)
        val order = call("OrderList", UserInfoManager.token!!.token)["data"].asJsonObject["course_list"].asJsonObject["list"].asJsonArray[0].asJsonObject
        // The order stays unpaid (status 2) at 278.00, which is 298.00 less 20.00 from the chosen
        // coupon.
        assertEquals(listOf("年卡会员", "2", "¥278.00"), listOf("course_title", "status", "show_price").map { order[it].asString })
    }

    @Test
    fun checksInScreenOrderAreaWithoutDistrictsThenPaidCloses() {
        open()
        // The checks run in screen order: receiver name, phone, area, then address.
        assertEquals("请输入收货人", submit())
        type(R.id.edit_name, "王小明")
        assertEquals("请输入收货人电话", submit())
        type(R.id.edit_phone, "13911112222")
        assertEquals("请选择配送区域", submit())
        click(R.id.tv_area)
        // A city without districts ends the choice.
        pick("广东省", "东莞市")
        // After a city without districts the dialog closes, and the district repeats the city's
        // name.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertEquals("广东省 东莞市 东莞市", text(R.id.tv_area))
        // Another province picked, then the dialog closed: no area stands, not old ids mixed with new.
        click(R.id.tv_area)
        pick("北京市")
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        assertEquals("", text(R.id.tv_area))
        assertEquals("请选择配送区域", submit())
        click(R.id.tv_area)
        pick("广东省", "东莞市")
        assertEquals("请输入收货地址", submit())
        type(R.id.edit_address, "东城路2号")

        // The field is private and static, so it is opened through reflection and set with a null
        // target.
        val answer = PayTask::class.java.getDeclaredField("answer").apply { isAccessible = true }
        // With 9000 the payment counts as paid and the screen closes; 6001 is put back in finally.
        answer.set(null, "9000")
        try {
            click(R.id.tv_submit)
            waitFor("paid") { a.isFinishing }
        } finally {
            answer.set(null, "6001")
        }
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }
}
