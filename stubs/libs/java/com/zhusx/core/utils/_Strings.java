// Replacement for the zhusx core library (not served), written from the app's callers: string checks.
package com.zhusx.core.utils;

public class _Strings {

    /** A mainland China mobile number: 11 digits, "1" then 3 to 9. */
    public static boolean isMobilePhone(String text) {
        return text != null && text.matches("1[3-9]\\d{9}");
    }
}
