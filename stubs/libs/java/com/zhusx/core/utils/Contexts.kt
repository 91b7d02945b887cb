// Replacement for the zhusx core library (not served), written from the app's callers: Kotlin shortcut that
// puts text on the clipboard.
package com.zhusx.core.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

fun Context.copy(text: CharSequence?) {
    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("text", text))
}
