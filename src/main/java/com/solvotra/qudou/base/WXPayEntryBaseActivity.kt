/*
 * Turns a WeChat pay result into a PayCallBack event and then closes the screen. onCreate builds
 * the WeChat API with the app id and passes it the launching intent, and onNewIntent does the same
 * for an intent that reaches a running instance. The SDK then calls onReq or onResp, and both of
 * them finish the activity.
 */
package com.solvotra.qudou.base

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.solvotra.qudou.Constant
import com.solvotra.qudou.entity.PayCallBack
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.greenrobot.eventbus.EventBus

/**
 * Receives WeChat's pay answer and posts it as PayCallBack to the screens that wait for it.
 */
open class WXPayEntryBaseActivity : Activity(), IWXAPIEventHandler {

    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, Constant.WX_APP_ID, false)
        // handleIntent returns false when the intent is not WeChat's, so no callback will follow
        // and the screen closes at once.
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest intent before it is handled.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
        finish()
    }

    override fun onResp(resp: BaseResp) {
        // Paid only on ERR_OK; a failed or cancelled payment reports false.
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            EventBus.getDefault().post(PayCallBack(resp.errCode == BaseResp.ErrCode.ERR_OK))
        }
        finish()
    }
}
