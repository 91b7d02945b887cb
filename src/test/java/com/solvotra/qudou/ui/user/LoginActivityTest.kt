/*
 * Covers LoginActivity: SMS login with its 30-second resend countdown, the form checks that refuse
 * before sending, the privacy page, and WeChat login delivered through WXEntryActivity. fromWeChat
 * is also used by the order tests. It builds the intent the WeChat SDK delivers, with the command
 * type and a checksum made by the SDK's own routine over content, SDK version and package. The SMS
 * test also rebuilds AppApplication to check that the user and token persist.
 */
package com.solvotra.qudou.ui.user

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import com.solvotra.qudou.AppApplication
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import com.solvotra.qudou.entity.HomeEntity
import com.solvotra.qudou.manager.UserInfoManager
import com.solvotra.zhishi.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.a.a as WxChecksum
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Starts [cls] with an intent as WeChat sends it to the app's entry activities, carrying [resp]. */
internal fun <T : Activity> fromWeChat(cls: Class<T>, resp: BaseResp): T {
    // resp.toBundle writes the response's fields, so the activity can rebuild the same SendAuth or
    // PayResp from the extras.
    val intent = Intent(RuntimeEnvironment.getApplication(), cls).putExtras(Bundle().also { resp.toBundle(it) })
        .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_wxapi_command_type", resp.type)
        .putExtra("_mmessage_content", "weixin://").putExtra("_mmessage_sdkVersion", 1).putExtra("_mmessage_appPackage", "com.tencent.mm")
        .putExtra("_mmessage_checksum", WxChecksum.a("weixin://", 1, "com.tencent.mm"))
    // setup runs the activity through create, start and resume, so the response is handled as it
    // starts.
    return Robolectric.buildActivity(cls, intent).setup().get()
}

/** SMS and WeChat login, the form's checks, the protocol pages. */
class LoginActivityTest : AppTestBase() {

    private lateinit var login: LoginActivity

    private fun type(id: Int, text: String) = login.findViewById<EditText>(id).setText(text)

    private fun click(id: Int) = login.findViewById<View>(id).performClick()

    /** The toast a click shows at once: a check that refuses sends nothing. */
    private fun refusal(id: Int): String? {
        // Reset so a toast from an earlier step is not taken for this click's.
        ShadowToast.reset()
        click(id)
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun smsLoginWithCountdownSurvivesRestart() {
        anonymous()
        // This test never opens the main screen, so the protocol is fetched directly from the Home
        // call; the privacy link needs it.
        UserInfoManager.protocol = Gson().fromJson(call("Home", UserInfoManager.token!!.token)["data"], HomeEntity::class.java).protocol
        login = launch()
        click(R.id.tv_privateProtocol)
        val web = nextStarted(login)!!
        // Article 2 is the privacy page, with its title passed as EXTRA_TITLE.
        assertEquals(listOf("隐私政策", server.url() + "web/article/2"), listOf(web.getStringExtra(Intent.EXTRA_TITLE), web.getStringExtra("id")))

        val phone = "13912345678"
        val getCode = login.findViewById<TextView>(R.id.tv_getCode)
        type(R.id.edit_phone, phone)
        getCode.performClick()
        // The button is disabled while the countdown runs.
        waitFor("code sent") { !getCode.isEnabled }
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast())
        // Either 30s or 29s may show, depending on whether the first tick has already run.
        assertTrue(getCode.text.matches(Regex("(30|29)s")))
        // Idling 31 s runs past the whole 30-second countdown, which enables the button again and
        // restores its label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertTrue(getCode.isEnabled)
        assertEquals("获取验证码", getCode.text.toString())

        // codeFor gives the code the test server issued for this phone.
        type(R.id.edit_code, server.codeFor(phone))
        // The agreement box must be ticked, or login is refused.
        click(R.id.checkbox)
        click(R.id.tv_login)
        waitFor("login") { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals(phone, UserInfoManager.user!!.mobile_phone)

        // A new Application: the delegates read the kept user and token back.
        val token = UserInfoManager.token!!.token
        val fresh = AppApplication()
        // attachBaseContext is protected in ContextWrapper, so reflection gives the new instance a
        // context without running onCreate.
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(fresh, RuntimeEnvironment.getApplication().baseContext)
        AppApplication.app = fresh
        assertEquals(phone, UserInfoManager.user!!.mobile_phone)
        assertEquals(token, UserInfoManager.token!!.token)
    }

    @Test
    fun formChecksRefuseBeforeSending() {
        anonymous()
        login = launch()
        type(R.id.edit_phone, "13912345678")
        type(R.id.edit_code, "123456")
        // The agreement is checked first: with phone and code filled in, the unticked box alone
        // refuses.
        assertEquals("请阅读并同意协议", refusal(R.id.tv_login))
        click(R.id.checkbox)
        type(R.id.edit_phone, "")
        assertEquals("请输入手机号", refusal(R.id.tv_getCode))
        assertEquals("请输入手机号", refusal(R.id.tv_login))
        type(R.id.edit_phone, "1391234")
        // Seven digits fail the format check.
        assertEquals("输入的手机号不正确", refusal(R.id.tv_login))
        type(R.id.edit_phone, "13912345678")
        type(R.id.edit_code, "")
        assertEquals("请输入验证码", refusal(R.id.tv_login))
    }

    @Test
    fun weChatAnswerLogsIn() {
        anonymous()
        login = launch()
        // ERR_OK with a code is a granted authorization, which the activity turns into a login.
        fromWeChat(WXEntryActivity::class.java, SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx-code-1" })
        waitFor("WeChat login") { login.isFinishing }
        // A WeChat login carries an empty phone number.
        assertEquals("", UserInfoManager.user!!.mobile_phone)
        // The new token is accepted by the server: UserInfo answers status 1.
        assertEquals(1, call("UserInfo", UserInfoManager.token!!.token)["status"].asInt)
    }
}
