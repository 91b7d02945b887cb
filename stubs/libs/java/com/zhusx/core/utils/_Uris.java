// Replacement for the zhusx core library (not served), written from the app's callers: resource addresses.
package com.zhusx.core.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

public class _Uris {

    /** android.resource://<package>/<resId>, loadable by image loaders. */
    public static Uri fromResource(Context context, int resId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resId);
    }
}
