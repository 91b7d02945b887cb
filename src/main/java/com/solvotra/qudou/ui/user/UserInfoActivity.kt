/*
 * Shows the signed-in user's profile from UserInfoManager and lets them edit nickname, sex and
 * birthday, bind a phone, log out or destroy the account. onCreate fills the views first and then
 * builds the LoadData requests that onClick uses. Each profile edit goes through the shared
 * updateData request with one extra field, and the new value is written into UserInfoManager.user
 * and the views only in that call's success callback. Logging out and destroying the account end
 * the same way: the cached user is cleared, RESULT_OK is set and the screen finishes. Nickname and
 * phone changes also post the string event "12131" on the default EventBus.
 */
package com.solvotra.qudou.ui.user

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.solvotra.qudou.R
import com.solvotra.qudou.base.BaseActivity
import com.solvotra.qudou.manager.UserInfoManager
import com.solvotra.qudou.network.Api
import com.solvotra.qudou.network.LoadData
import com.solvotra.qudou.network.SimpleProgressRequestListener
import com.solvotra.qudou.widget.BindPhoneDialog
import com.zhusx.core.interfaces.ICallBack
import com.zhusx.core.interfaces.IExe
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.network.OnHttpLoadingListener
import com.zhusx.core.widget.view._TextView
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.alert
import java.util.Calendar

class UserInfoActivity : BaseActivity(){


    private lateinit var  exitData: LoadData<Void> // 退出登录

    private lateinit var  logoutData: LoadData<Void> // 注销账号

    private lateinit var bindPhoneData: LoadData<Void> // 绑定手机


    /**
     * Shared by the nickname, sex and birthday edits. Its listener's __onComplete is empty, so
     * each caller passes its own IExe success callback to update the cache and the views.
     */
    private lateinit var updateData: LoadData<Void> // 其他资料

    /**
     * Created once in initView and reused for every tap on the phone row.
     */
    private lateinit var bindPhoneDialog: BindPhoneDialog



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)


        // initView must run first because it fills the views and creates bindPhoneDialog. The
        // lateinit request fields are all set before onCreate returns, so they exist before any
        // click reaches onClick.
        initView()

        initRequest()
    }


    private fun initRequest(){

        // When this completes, the cached user is cleared, the caller gets RESULT_OK and the
        // screen closes.
        exitData = LoadData<Void>(Api.Logout,this).apply {
            _setOnLoadingListener(object : SimpleProgressRequestListener<Void>(this@UserInfoActivity){
                override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {
                    UserInfoManager.exit()
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            })
        }


        // Account destruction ends exactly like logout: the cached user is cleared, RESULT_OK is
        // set and the activity finishes.
        logoutData = LoadData<Void>(Api.AcountDestruc,this).apply {
            _setOnLoadingListener(object : SimpleProgressRequestListener<Void>(this@UserInfoActivity){
                override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {
                    UserInfoManager.exit()
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            })
        }


        updateData = LoadData<Void>(Api.ModifyUser,this).apply {
            _setOnLoadingListener(object : SimpleProgressRequestListener<Void>(this@UserInfoActivity){
                override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {


                }
            })
        }

        bindPhoneData = LoadData<Void>(Api.BindPhone,this).apply {
            _setOnLoadingListener(object : SimpleProgressRequestListener<Void>(this@UserInfoActivity){
                override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {

                }
            })
        }

    }

    private fun initView(){

        // If no user is cached, every profile row keeps its layout text, but the dialog and the
        // click listeners below are still set up.
        with(UserInfoManager.user){
            if(this != null){

                findViewById<ImageView>(R.id.iv_header).apply {
                    // The ImageView itself is passed as the Glide context, so the load is tied to
                    // that view.
                    Glide.with(this).load(avatar).into(this)
                }

                // Both the name row and the nickname row show other_name. A nickname edit updates
                // both of them.
                findViewById<TextView>(R.id.tv_name).apply {
                    text = other_name
                }

                findViewById<TextView>(R.id.tv_nickName).apply {
                    text = other_name
                }

                findViewById<TextView>(R.id.tv_phone).apply {
                    text = mobile_phone
                }


                // A null sex becomes empty and falls to the else branch, which leaves the row
                // blank. The codes "1", "2" and "9" match the ones the sex picker sends.
                val sex = sex ?: ""

                (findViewById<TextView>(R.id.tv_sex)).apply {
                    text  = when(sex){
                        "1" -> "男"
                        "2" -> "女"
                        "9" -> "保密"
                        else -> ""
                    }
                }

                (findViewById<TextView>(R.id.tv_birthday)).text  = birthday
            }
        }


        bindPhoneDialog = BindPhoneDialog(this@UserInfoActivity).apply {
            _setOnCallBackListener(object : ICallBack{
                // The dialog passes the new number as phone. It is stored on the cached user (only
                // if a user exists), shown in the phone row, and announced on EventBus.
                override fun callBack(callbackType: Int, phone: Any?) {



                    UserInfoManager.user?.mobile_phone = phone.toString()

                    (this@UserInfoActivity.findViewById<TextView>(R.id.tv_phone)).apply {
                        text  = phone.toString()
                    }
                    EventBus.getDefault().post("12131")
                }

            })
        }

        // All six rows share the activity's onClick below, which dispatches on the view id.
        findViewById<_TextView>(R.id.tv_exit).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_nickName).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_phone).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_sex).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_birthday).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_logout).setOnClickListener(this)

    }


    override fun onClick(v: View) {
        when(v.id){

            R.id.tv_nickName ->{

                // A new input dialog is built on every tap and prefilled with the current
                // nickname.
                val dialog = Dialog(this)
                dialog.setContentView(R.layout.dialog_input)


                dialog.findViewById<TextView>(R.id.tv_title).text = "昵称"

                val editMessage: EditText = dialog.findViewById<EditText>(R.id.edit_message)

                editMessage.setText(UserInfoManager.user?.other_name)



                dialog.findViewById<TextView>(R.id.tv_cancel).setOnClickListener(object :View.OnClickListener{
                    override fun onClick(v: View?) {
                        dialog.dismiss()
                    }
                })


                dialog.findViewById<TextView>(R.id.tv_confirm).setOnClickListener(object :View.OnClickListener{
                    override fun onClick(v: View?) {

                        val nickName = editMessage.text.toString()
                        // Empty or whitespace-only input shows a toast and keeps the dialog open
                        // without sending a request.
                        if(nickName.isNullOrBlank()){
                            showToast("请输入昵称")
                            return
                        }

                        // The request sends other_name. The dialog is dismissed only in success,
                        // so it stays open if the update does not succeed.
                        updateData._refreshDataWithExtra(object :IExe<Void>{
                            override fun success(result: IHttpResult<Void>) {
                                UserInfoManager.user?.other_name = nickName

                                findViewById<TextView>(R.id.tv_nickName).apply {
                                    text = nickName
                                }
                                findViewById<TextView>(R.id.tv_name).apply {
                                    text = nickName
                                }
                                dialog.dismiss()
                                EventBus.getDefault().post("12131")
                            }
                        },"other_name" to nickName)
                    }
                })


                dialog.show()


            }

            R.id.tv_logout -> { // 注销账号

                // Only the OK button sends the destruction request. Cancel simply closes the
                // alert.
                alert {
                    message = "注销账号将删除该账号下所有信息，包括但不限于已购课程、VIP、个人资料等，且删除后的信息无法恢复，确定要注销该账号吗？"
                    negativeButton(android.R.string.cancel){

                    }
                    positiveButton(android.R.string.ok){
                        logoutData._refreshData()
                    }
                }.show()

            }

            R.id.tv_exit ->{ // 退出登录

                alert {
                    message = "确定退出登录吗？"
                    negativeButton(android.R.string.cancel){

                    }
                    positiveButton(android.R.string.ok){
                        exitData._refreshData()
                    }
                }.show()


            }


            R.id.tv_phone ->{ // 绑定手机

                // The bind dialog opens only when no number is stored, either null or empty. Once
                // a phone is bound, tapping the row does nothing.
                val phone = UserInfoManager.user?.mobile_phone

                if(phone == null || phone == ""){
                    bindPhoneDialog.show()
                }
            }

            R.id.tv_sex ->{ // 性别

                val list = arrayListOf("男","女","保密")
                alert {
                    // The picked index becomes the server code: for example, i = 1 sends "2" and,
                    // on success, shows list[1], "女". Any index other than 0 or 1 sends "9".
                    items(list){ dialog, i ->


                        val sex = when(i){
                            0 -> "1"
                            1 -> "2"
                            else -> "9"
                        }

                        updateData._refreshDataWithExtra(object :IExe<Void>{
                            override fun success(result: IHttpResult<Void>) {
                                UserInfoManager.user?.sex = sex

                                (findViewById<TextView>(R.id.tv_sex)).apply {
                                    text  = list[i]
                                }
                            }
                        },"sex" to sex)
                    }
                }.show()

            }

            R.id.tv_birthday ->{ // 生日


                // The picker opens on today's date, not on the stored birthday.
                val calendar = Calendar
                    .getInstance()

                val dialog = DatePickerDialog(
                    this@UserInfoActivity,
                    DatePickerDialog.THEME_HOLO_LIGHT,
                    DatePickerDialog.OnDateSetListener { view, year, month, day ->

                        val date = "$year-${month+1}-$day"


                        // The birthday row and the cached user change only after the server
                        // accepts the date.
                        updateData._refreshDataWithExtra(object :IExe<Void>{
                            override fun success(result: IHttpResult<Void>) {

                                UserInfoManager.user?.birthday = date

                                (findViewById<TextView>(R.id.tv_birthday)).text  = date

                            }
                        },"birthday" to date)
                    },
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
                )

                dialog.show()

            }
        }
    }
}
