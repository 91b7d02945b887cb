// Replacement for the zhusx core library (not served), written from the app's callers: shows an update's
// description; its button opens the package address in whatever app views it.
package com.zhusx.core.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class AppUpdateManager {

    /** cancelable: the dialog has a "later" button and closes on back; otherwise only the update button stays. */
    public static void showSimpleUpdateDialog(final Activity activity, final String apkUrl, String desc, boolean cancelable) {
        if (activity == null || activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("发现新版本")
                .setMessage(desc)
                .setCancelable(cancelable)
                .setPositiveButton("立即更新", (dialog, which) -> {
                    if (TextUtils.isEmpty(apkUrl)) return;
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
                    } catch (ActivityNotFoundException ignored) {
                    }
                });
        if (cancelable) builder.setNegativeButton("以后再说", null);
        builder.show();
    }
}
