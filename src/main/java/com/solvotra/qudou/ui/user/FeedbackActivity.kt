/*
 * Collects user feedback and submits it. The form takes a reason from a radio group, a required
 * message and a contact value that is not validated. initView wires the submit click and
 * initRequest creates the Api.Feedback request. Both run in onCreate, so submitData exists before
 * any click. On success the server's message is shown as a toast, RESULT_OK goes back to the
 * caller and the screen closes.
 */
package com.solvotra.qudou.ui.user

import android.app.Activity
import android.os.Bundle
import android.view.View

import com.solvotra.qudou.R
import com.solvotra.qudou.base.BaseActivity
import com.solvotra.qudou.network.Api
import com.solvotra.qudou.network.LoadData
import com.solvotra.qudou.network.SimpleProgressRequestListener
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest

import kotlinx.android.synthetic.main.activity_feedback.*

class FeedbackActivity : BaseActivity() {

    private lateinit var submitData: LoadData<Void?>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        initView()
        initRequest()
    }

    private fun initRequest() {
        submitData = LoadData(Api.Feedback, this)
        submitData._setOnLoadingListener(object : SimpleProgressRequestListener<Void?>(this){
            // Runs only when the request completes; the caller sees RESULT_OK after finish.
            override fun __onComplete(request: HttpRequest, result: IHttpResult<Void?>) {
                showToast(result.message)
                setResult(Activity.RESULT_OK)
                finish()
            }
        })
    }

    private fun initView() {
        tv_submit.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.tv_submit -> {
                // Radio buttons rb_1 to rb_4 map to reason codes "1" to "4". With no button
                // checked, the else branch shows a toast and returns before any request is sent.
                val reasonType = when(radio.checkedRadioButtonId){
                    R.id.rb_1 -> "1"
                    R.id.rb_2 -> "2"
                    R.id.rb_3 -> "3"
                    R.id.rb_4 -> "4"
                    else -> {
                        showToast("请选择原因")
                        return
                    }
                }

                val content = edit_message.text.toString()
                if (content.isEmpty()){
                    showToast("请输入反馈内容")
                    return
                }

                val contactCode  = edit_account.text.toString()
                // The reason code is passed as the first positional argument, ahead of the named
                // pairs. contact_code may be an empty string because it is not checked.
                submitData._refreshData(reasonType,
                    "content" to content,
                    "contact_code" to contactCode)
            }
        }
    }
}
