// Stand-in for the Qiyu customer-service SDK (a hosted chat service, not served): keeps what it is handed,
// readable by tests; opens no screen and does not chat.
package com.qiyukf.unicorn.api;

import android.content.Context;

public class Unicorn {
    public static boolean initialized;
    public static YSFUserInfo userInfo;
    public static String openedTitle;
    public static ConsultSource openedSource;

    public static void initSdk() {
        initialized = true;
    }

    public static void setUserInfo(YSFUserInfo info) {
        userInfo = info;
    }

    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        openedTitle = title;
        openedSource = source;
    }
}
