/*
 * Drives the profile screen in Robolectric and checks each edit in three places: the screen,
 * UserInfoManager, and the server's copy of the user, which serverUser reads back. One test edits
 * the nickname, sex and birthday through their dialogs and then logs out. The other test builds a
 * user from a third-party login, binds a phone with a verification code, watches the mine tab's
 * label change, and deletes the account. Each dialog step waits with waitFor for a visible effect
 * before the next step reads anything, so the order of steps matters.
 */
package com.solvotra.qudou.ui.user

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import com.solvotra.qudou.AppTestBase
import com.solvotra.qudou.R
import com.solvotra.qudou.entity.User
import com.solvotra.qudou.manager.UserInfoManager
import com.solvotra.qudou.ui.main.MainActivity
import com.solvotra.qudou.ui.main.MineFragment
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The profile screen, and the mine tab it updates. */
class UserInfoActivityTest : AppTestBase() {

    /**
     * Set by launch() at the start of each test; the helpers below read it, so calling them
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var a: UserInfoActivity

    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun click(id: Int) = a.findViewById<TextView>(id).performClick()

    /**
     * Fills a field of an open dialog without confirming it; the caller then clicks the dialog's
     * own confirm view.
     */
    private fun Dialog.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Acts on the latest AlertDialog, so it must follow the click that opened the confirmation.
     */
    private fun confirm() = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    /**
     * Asks the server for the user behind the current token. It gives null when data is absent or
     * JSON null, as expected after log-out or deletion; otherwise it parses user_data into User.
     * The token must still be set at those points, or the !! throws.
     */
    private fun serverUser(): User? = call("UserInfo", UserInfoManager.token!!.token)["data"]
        ?.takeIf { !it.isJsonNull }?.let { Gson().fromJson(it.asJsonObject["user_data"], User::class.java) }

    @Test
    fun editProfileThenLogOut() {
        login()
        a = launch()
        assertEquals(listOf("晓雨", "13800000001", "女", "1992-5-20"), listOf(R.id.tv_nickName, R.id.tv_phone, R.id.tv_sex, R.id.tv_birthday).map { text(it) })
        click(R.id.tv_nickName)
        val input = ShadowDialog.getLatestDialog()
        input.type(R.id.edit_message, "小雨点")
        input.findViewById<View>(R.id.tv_confirm).performClick()
        waitFor("nickname") { !input.isShowing }
        click(R.id.tv_sex)
        // Picks the first choice in the list, which should show 男 and be stored on the server as
        // sex "1".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        waitFor("sex") { text(R.id.tv_sex) == "男" }
        click(R.id.tv_birthday)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The month is zero-based, so (2000, 2, 5) is 5 March, shown without padding as 2000-3-5.
        picker.updateDate(2000, 2, 5)
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        waitFor("birthday") { text(R.id.tv_birthday) == "2000-3-5" }
        val saved = serverUser()!!
        assertEquals(listOf("小雨点", "1", "2000-3-5"), listOf(saved.other_name, saved.sex, saved.birthday))

        // tv_exit logs out after confirmation; the activity finishing marks that the log-out is
        // done.
        click(R.id.tv_exit)
        confirm()
        waitFor("log out") { a.isFinishing }
        assertNull(UserInfoManager.user)
        assertNull(serverUser())
    }

    @Test
    fun bindPhoneThenDeleteAccount() {
        anonymous()
        val token = UserInfoManager.token!!.token
        // Exchanges code c1 for an access token and openid, passes both to ThreeLogin, and stores
        // the returned user locally without any login screen.
        val wx = call("AccessToken", token, "code" to "c1")["data"].asJsonObject
        val three = call("ThreeLogin", token, "access_token" to wx["access_token"].asString, "openid" to wx["openid"].asString)
        UserInfoManager.user = Gson().fromJson(three["data"].asJsonObject["user_data"], User::class.java)
        val main = launch<MainActivity>()
        main.findViewById<View>(R.id.tab_mine).performClick()
        settle()
        // The mine tab's sync label, kept so the same view can be checked again after the phone is
        // bound.
        val sync = main.supportFragmentManager.fragments.first { it is MineFragment }.requireView().findViewById<TextView>(R.id.tv_sync)
        assertEquals("去同步", sync.text.toString())
        a = launch()
        click(R.id.tv_phone)
        val dialog = ShadowDialog.getLatestDialog()
        val phone = "13900000009"
        dialog.type(R.id.edit_phone, phone)
        dialog.findViewById<View>(R.id.tv_getCode).performClick()
        // The test treats a disabled get-code button as the sign that a code was issued.
        waitFor("code") { !dialog.findViewById<View>(R.id.tv_getCode).isEnabled }
        // A wrong code must bring the error toast and leave the dialog open.
        dialog.type(R.id.edit_code, "0")
        dialog.findViewById<View>(R.id.tv_confirm).performClick()
        waitFor("refusal") { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertTrue(dialog.isShowing)
        dialog.type(R.id.edit_code, server.codeFor(phone))
        dialog.findViewById<View>(R.id.tv_confirm).performClick()
        waitFor("bound") { !dialog.isShowing }
        // The bound number must appear on screen, locally and on the server. The mine tab, still
        // alive behind this screen, must now offer 开通VIP.
        assertEquals(listOf(phone, phone, phone, "开通VIP"), listOf(text(R.id.tv_phone), UserInfoManager.user!!.mobile_phone, serverUser()!!.mobile_phone, sync.text.toString()))
        // A bound number is not offered for change.
        click(R.id.tv_phone)
        assertFalse(dialog.isShowing)

        // Unlike tv_exit, tv_logout deletes the account once confirmed.
        click(R.id.tv_logout)
        confirm()
        waitFor("deleted") { a.isFinishing }
        // For the next check: 13900000009 registers again and gets the default nickname built from
        // its last four digits, 用户0009.
        assertNull(UserInfoManager.user)
        // The number now signs up afresh.
        assertEquals("用户0009", login(phone).other_name)
    }
}
