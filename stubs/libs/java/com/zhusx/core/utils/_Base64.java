// Replacement for the zhusx core library (not served), written from the app's callers: Base64 text of bytes.
package com.zhusx.core.utils;

import android.util.Base64;

public class _Base64 {

    /** Standard Base64, one line, with padding. */
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
