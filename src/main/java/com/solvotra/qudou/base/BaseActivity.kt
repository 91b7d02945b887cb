package com.solvotra.qudou.base

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.solvotra.qudou.R

/**
 * Subclasses set themselves as click listener and override onClick.
 */
open class BaseActivity : AppCompatActivity(), View.OnClickListener {

    override fun onContentChanged() {
        super.onContentChanged()
        // A title bar whose back button is shown closes the screen; a hidden one keeps no listener.
        val back = findViewById<View>(R.id.tv_titleBar_back)
        if (back != null && back.visibility == View.VISIBLE) back.setOnClickListener { finish() }
    }

    override fun onClick(v: View) {
    }

    fun showToast(msg: String?) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
