// Stand-in for Alipay's payment SDK (billing, not served): pays nothing and always answers unpaid
// ("6001", cancelled). Only a test may make it answer paid, by setting the private field answer by reflection.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String answer = "6001";
    public static String lastOrderInfo;

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        lastOrderInfo = orderInfo;
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", answer);
        result.put("result", "");
        result.put("memo", "6001".equals(answer) ? "not paid (stand-in)" : "");
        return result;
    }
}
