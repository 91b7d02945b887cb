/*
 * Lets the user write a comment for the item whose id and title arrive in the launching Intent,
 * and submits it through the Comment request. onCreate reads both extras, shows the title and
 * wires the submit button. A non-empty message is sent together with the id. On completion the
 * server message is shown, RESULT_OK is set and the screen closes, so the calling screen can react
 * to the new comment.
 */
package com.solvotra.qudou.ui.course

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.solvotra.qudou.R
import com.solvotra.qudou.base.BaseActivity
import com.solvotra.qudou.network.Api
import com.solvotra.qudou.network.LoadData
import com.solvotra.qudou.network.SimpleProgressRequestListener
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import kotlinx.android.synthetic.main.activity_comment.*

class CommentActivity : BaseActivity() {
    private lateinit var id: String
    private lateinit var title: String
    private lateinit var submitData: LoadData<Void>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment)
        // Both extras are required, and the !! throws if the caller leaves either one out.
        id = intent.getStringExtra("id")!!
        title = intent.getStringExtra(Intent.EXTRA_TITLE)!!
        initView()
        initRequest()
    }

    private fun initRequest() {
        submitData = LoadData<Void>(Api.Comment, this)
        submitData._setOnLoadingListener(object : SimpleProgressRequestListener<Void>(this@CommentActivity) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<Void>) {
                this@CommentActivity.showToast(result.message)
                this@CommentActivity.setResult(Activity.RESULT_OK)
                this@CommentActivity.finish()
            }
        })
    }

    private fun initView() {
        tv_name.text = title
        // Taps go to this activity's onClick override below.
        tv_submit.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_submit -> {
                val content = edit_message.text.toString()
                // Only zero-length text is rejected here; text made only of spaces is still sent.
                if (content.isEmpty()) {
                    showToast("请输入评价内容")
                    return
                }
                // The item id is sent as the first refresh argument, with the message under the
                // "content" key.
                submitData._refreshData(id, "content" to content)
            }
        }
    }
}
