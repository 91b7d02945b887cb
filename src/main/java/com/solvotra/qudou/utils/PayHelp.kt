package com.solvotra.qudou.utils

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.solvotra.qudou.entity.PayCallBack
import com.solvotra.qudou.entity.PayEntity
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.greenrobot.eventbus.EventBus

/**
 * Pays an order answer: alipay_string goes to Alipay, otherwise wxpay_string to WeChat. Alipay's
 * result and a missing WeChat are posted here as PayCallBack on the main thread; WeChat's own
 * answer comes back through WXPayEntryActivity.
 */
class PayHelp(private val activity: Activity) {

    fun toPay(entity: PayEntity) {
        val wx: PayEntity.WxpayString? = entity.wxpay_string
        if (entity.alipay_string.isNullOrEmpty() && wx != null) wxPay(wx)
        else aliPay(entity.alipay_string)
    }

    private fun aliPay(orderInfo: String?) {
        // payV2 blocks until Alipay answers, so it runs off the main thread. "9000" means paid.
        Thread {
            val result = PayTask(activity).payV2(orderInfo, true)
            callBack(result["resultStatus"] == "9000")
        }.start()
    }

    private fun wxPay(wx: PayEntity.WxpayString) {
        val api = WXAPIFactory.createWXAPI(activity, wx.appid)
        if (!api.isWXAppInstalled) {
            callBack(false)
            return
        }
        api.registerApp(wx.appid)
        val req = PayReq()
        req.appId = wx.appid
        req.partnerId = wx.partnerid
        req.prepayId = wx.prepayid
        req.nonceStr = wx.noncestr
        req.timeStamp = wx.timestamp
        req.packageValue = wx.wxpackage
        req.sign = wx.sign
        api.sendReq(req)
    }

    private fun callBack(success: Boolean) {
        activity.runOnUiThread { EventBus.getDefault().post(PayCallBack(success)) }
    }
}
