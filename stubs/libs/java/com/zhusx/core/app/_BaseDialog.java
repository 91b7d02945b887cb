// Replacement for the zhusx core library (not served), written from the app's callers: a title-less dialog
// with placement and background helpers and one callback to its opener.
package com.zhusx.core.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;

import com.zhusx.core.interfaces.ICallBack;

public class _BaseDialog extends Dialog {
    private ICallBack callBack;

    public _BaseDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /** Places the window (e.g. Gravity.BOTTOM) at the full screen width. */
    public void _setGravity(int gravity) {
        getWindow().setGravity(gravity);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void _setBackgroundColor(int color) {
        getWindow().setBackgroundDrawable(new ColorDrawable(color));
    }

    public void _setOnCallBackListener(ICallBack callBack) {
        this.callBack = callBack;
    }

    /** Hands a result to the listener set by _setOnCallBackListener, if any. */
    public void _callBack(int callbackType, Object object) {
        if (callBack != null) callBack.callBack(callbackType, object);
    }
}
