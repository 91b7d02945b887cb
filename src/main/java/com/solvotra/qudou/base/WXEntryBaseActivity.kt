package com.solvotra.qudou.base

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.solvotra.qudou.Constant
import com.solvotra.qudou.entity.EventEntity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.greenrobot.eventbus.EventBus

/**
 * Receives WeChat's login answer and hands its code to LoginActivity as EventEntity "AAAAAA".
 */
open class WXEntryBaseActivity : Activity(), IWXAPIEventHandler {

    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, Constant.WX_APP_ID, false)
        // An intent that is not WeChat's leaves nothing to wait for.
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
        finish()
    }

    override fun onResp(resp: BaseResp) {
        // Only a granted login carries a code; a denied or cancelled one just closes.
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK && !resp.code.isNullOrEmpty()) {
            EventBus.getDefault().post(EventEntity("AAAAAA", resp.code))
        }
        finish()
    }
}
