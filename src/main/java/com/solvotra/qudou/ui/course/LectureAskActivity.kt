/*
 * Lets the user send a question to a lecturer. onCreate reads the lecturer and category details
 * from intent extras, initView shows the avatar and a greeting built from them, and initRequest
 * prepares submitData. A tap on the submit button checks the question text and sends it with the
 * phone number. When the request completes, the screen shows the server message, returns RESULT_OK
 * and closes.
 */
package com.solvotra.qudou.ui.course

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.bumptech.glide.Glide
import com.solvotra.qudou.R
import com.solvotra.qudou.base.BaseActivity
import com.solvotra.qudou.network.Api
import com.solvotra.qudou.network.LoadData
import com.solvotra.qudou.network.SimpleProgressRequestListener
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.utils._Span

import de.hdodenhof.circleimageview.CircleImageView

class LectureAskActivity : BaseActivity(), View.OnClickListener {

    /**
     * tid and cid come from the id and zid extras and are passed unchanged as the first submit
     * arguments. They stay null if those extras are absent.
     */
    private var tid: String? = null
    private var cid: String? = null
    private var lectureName: String? = null
    private var catName: String? = null
    private var lectureHeader: String? = null
    private lateinit var submitData: LoadData<Void>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lecturer_ask)
        tid = intent?.getStringExtra("id")
        cid = intent?.getStringExtra("zid")
        lectureName = intent?.getStringExtra("NAME")
        catName = intent?.getStringExtra("DATA")
        lectureHeader = intent.getStringExtra("header")
        initView()
        initRequest()
    }

    private fun initRequest() {
        submitData = LoadData(Api.SubmitLecturerAsk, this)
        submitData._setOnLoadingListener(object : SimpleProgressRequestListener<Void>(this) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {
                showToast(result.message)
                // RESULT_OK is set only here, so a caller waiting for a result can tell a
                // submitted question from backing out, which leaves the default RESULT_CANCELED.
                setResult(Activity.RESULT_OK)
                finish()
            }
        })
    }

    private fun initView() {
        findViewById<TextView>(R.id.tv_submit).setOnClickListener(this)
        val iv_header = findViewById<CircleImageView>(R.id.iv_header)
        Glide.with(iv_header).load(lectureHeader).into(iv_header)
        findViewById<TextView>(R.id.tv_name).text = _Span.newSpan("hi,我是" + lectureName).setTextColor(resources.getColor(R.color.theme)).append("，想请问关于").append("\"" + catName + "\"").setTextColor(resources.getColor(R.color.theme)).append("的什么问题呢").build()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_submit -> {
                val questionMessage = findViewById<EditText>(R.id.edit_message).text.toString()
                // Blank means empty or whitespace only. In that case a prompt toast is shown and
                // no request is sent.
                if (questionMessage.isBlank()) {
                    showToast("请详细描述您的问题、困惑")
                    return
                }
                // The phone field is sent as typed, without any check, and may be empty.
                val handPhone = findViewById<EditText>(R.id.edit_phone).text.toString()
                submitData._refreshData(
                        tid,
                        cid,
                        "content" to questionMessage,
                        "mobile" to handPhone
                )
            }
        }
    }

}
