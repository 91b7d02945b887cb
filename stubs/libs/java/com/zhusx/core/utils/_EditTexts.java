// Replacement for the zhusx core library (not served), written from the app's callers: edit-field helpers.
package com.zhusx.core.utils;

import android.widget.EditText;

public class _EditTexts {

    /** Sets the text and puts the cursor after it. */
    public static void _setText(EditText editText, CharSequence text) {
        editText.setText(text);
        editText.setSelection(editText.getText().length());
    }
}
