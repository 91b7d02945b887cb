package com.solvotra.qudou.base

import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment

/**
 * Subclasses set themselves as click listener and override onClick.
 */
open class BaseFragment : Fragment(), View.OnClickListener {

    override fun onClick(v: View) {
    }

    fun showToast(msg: String?) {
        // A detached fragment has no context to show the toast in.
        val context = context ?: return
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
