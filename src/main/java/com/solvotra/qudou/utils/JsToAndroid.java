/*
 * Lets page JavaScript drive native navigation: each method marked with JavascriptInterface either
 * dismisses a hosting dialog or starts an in-app screen. Arguments arrive as JSON strings parsed
 * with org.json, and a missing required key throws JSONException, which is caught and printed, so
 * no screen opens. Several entry points first check UserInfoManager's login state and open
 * LoginActivity instead of the target. The pop-close methods need the two-argument constructor,
 * and setUrl should be called first so the stored url is recorded when the dialog closes.
 */
package com.solvotra.qudou.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.solvotra.qudou.manager.UserInfoManager;
import com.solvotra.qudou.ui.course.CourseDetailsActivity;
import com.solvotra.qudou.ui.course.LectureAskListActivity;
import com.solvotra.qudou.ui.course.LecturerDetailActivity;
import com.solvotra.qudou.ui.course.LecturerListActivity;
import com.solvotra.qudou.ui.course.RankingActivity;
import com.solvotra.qudou.ui.main.MainActivity;
import com.solvotra.qudou.ui.user.CouponActivity;
import com.solvotra.qudou.ui.user.LoginActivity;
import com.solvotra.qudou.ui.user.PayVIPActivity;
import com.solvotra.qudou.ui.user.WebActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class JsToAndroid {

    private Activity activity;
    /**
     * Stays null when the one-argument constructor is used, and then both pop-close methods do
     * nothing.
     */
    private Dialog dialog;
    /**
     * Null until setUrl is called; the close methods save whatever value is stored at that moment.
     */
    private String url;

    public JsToAndroid(Activity activity) {
        this.activity = activity;
    }

    public JsToAndroid(Activity activity,Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    //弹窗可见的时触发
    @JavascriptInterface
    public void clickPopShow(String params) {

    }

    //点击确认的时触发
    @JavascriptInterface
    public void clickPopCloses(String params) {
        // Only a bridge built with a dialog reacts. It saves the current url through
        // UserInfoManager, then closes the dialog.
        if (dialog != null){
            UserInfoManager.INSTANCE.setK_home_popad(url);

            dialog.dismiss();
        }
    }

    //点击返回的时出发
    @JavascriptInterface
    public void clickPopClose(String params) {
        // Same steps as clickPopCloses, so the confirm path and the back path record the url in
        // the same way.
        if (dialog != null){
            UserInfoManager.INSTANCE.setK_home_popad(url);

            dialog.dismiss();
        }
    }

    //我要提问
    @JavascriptInterface
    public void clickGoAskLecturer(String params) {
         activity.startActivity(new Intent(activity, LectureAskListActivity.class));

    }

    //登录
    @JavascriptInterface
    public void clickGoLogin(String params) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    //优惠券，未登录时先去登录
    @JavascriptInterface
    public void clickGoBonus(String params) {

        // A logged-out user is sent to login, and the coupon screen is not opened afterwards by
        // this call.
        if (!UserInfoManager.INSTANCE.isLogin()) {
            activity.startActivity(new Intent(activity, LoginActivity.class));

            return;
        }

        activity.startActivity(new Intent(activity, CouponActivity.class));

    }

    //课程详情
    @JavascriptInterface
    public void clickGoCourse(String params) {

        try {
            JSONObject jsonObject = new JSONObject(params);
            // "id" is required, so getString throws when it is missing. optString returns an empty
            // string for a missing "zid" instead of throwing.
            String id = jsonObject.getString("id");
            String zid = jsonObject.optString("zid");
            // Turns an empty zid into null, so the extra carries null rather than an empty string.
            // For example, {"id":"12"} gives id "12" and zid null.
            zid = TextUtils.isEmpty(zid) ? null : zid;
            activity.startActivity(new Intent(activity, CourseDetailsActivity.class).putExtra("id", id).putExtra("zid", zid));


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //导师详情
    @JavascriptInterface
    public void clickGoLecDetails(String params) {

        try {
            JSONObject jsonObject = new JSONObject(params);
            String tid = jsonObject.getString("tid");

            activity.startActivity(new Intent(activity, LecturerDetailActivity.class).putExtra("id", tid));


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //导师列表
    @JavascriptInterface
    public void clickGoTutorList(String params) {
        try {
            JSONObject jsonObject = new JSONObject(params);
            // Only the value "1" needs login. Any other value, for example "0", goes straight
            // through as the DATA extra.
            String is_follow = jsonObject.getString("is_follow");
            if (is_follow.equals("1")) {
                //查看已关注
                if (!UserInfoManager.INSTANCE.isLogin()) {
                    activity.startActivity(new Intent(activity, LoginActivity.class));

                    return;
                }
            }
            activity.startActivity(new Intent(activity, LecturerListActivity.class).putExtra("DATA", is_follow));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //在线咨询
    @JavascriptInterface
    public void clickGoAsk(String params) {
        try {
            // Only ActivityNotFoundException is caught here. The url comes from the stored token,
            // not from params, which is ignored.
            activity.startActivity(new Intent(activity, WebActivity.class)
                    .putExtra(Intent.EXTRA_TITLE, "专家咨询")
                    .putExtra("id", UserInfoManager.INSTANCE.getToken().getAsk_url()));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    //TAB
    @JavascriptInterface
    public void clickGoTab(String params) {
        try {
            JSONObject jsonObject = new JSONObject(params);
            String id = jsonObject.getString("id");
            // Tabs "2" and "3" require login. Any other id, for example "1", opens RankingActivity
            // directly.
            if (id.equals("2") || id.equals("3")) {
                //这两个标签需要登录
                if (!UserInfoManager.INSTANCE.isLogin()) {
                    activity.startActivity(new Intent(activity, LoginActivity.class));

                    return;
                }
            }
            activity.startActivity(new Intent(activity, RankingActivity.class).putExtra("id", id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //专家关注
    @JavascriptInterface
    public void clickGoFollow(String params) {
        // Opens the same tab that clickGoTab reaches with id "3". params is ignored.
        activity.startActivity(new Intent(activity, RankingActivity.class).putExtra("id", "3"));
    }

    //办理会员
    @JavascriptInterface
    public void clickGoVipSale(String params) {

        try {

            // Login is checked before params is parsed, so a logged-out call opens login even when
            // params is malformed.
            if (!UserInfoManager.INSTANCE.isLogin()) {
                activity.startActivity(new Intent(activity, LoginActivity.class));

            } else {
                JSONObject jsonObject = new JSONObject(params);
                String id = jsonObject.getString("id");
                // Both keys are required, and spm is forwarded under the uppercase key "SPM".
                String spm = jsonObject.getString("spm");
                activity.startActivity(new Intent(activity, PayVIPActivity.class).putExtra("id", id).putExtra("SPM", spm));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //打开微信
    @JavascriptInterface
    public void clickOpenWx(String params) {
        try {
            // Explicitly targets another app's launcher activity through ComponentName. NEW_TASK
            // starts it in its own task, and a missing app ends in the caught
            // ActivityNotFoundException.
            Intent intent = new Intent(android.content.Intent.ACTION_MAIN);

            ComponentName cn = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(cn);

            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    //点击首页
    @JavascriptInterface
    public void clickOnHome() {
        // Inside MainActivity the home tab is switched in place. From any other host, MainActivity
        // is started with DATA 0 and the current activity finishes.
        if (activity instanceof MainActivity){
            ((MainActivity)activity).switchTab(0);
        }else{
            activity.startActivity(new Intent(activity, MainActivity.class).putExtra("DATA", 0));
            activity.finish();
        }
    }

    //点击分类
    @JavascriptInterface
    public void clickOnCategory(String params) {
        try {
            JSONObject jsonObject = new JSONObject(params);
            //cat_name 必须存在，否则抛出 JSONException
            jsonObject.getString("cat_name");
            // getInt also accepts a numeric string. For example, {"cat_name":"x","cat_id":"4"}
            // yields 4.
            int id = jsonObject.getInt("cat_id");

            if (activity instanceof MainActivity){
                ((MainActivity)activity).switchTab(id);
            }else{
                // The id is sent twice, as the string "4" under "id" and as the int 4 under
                // "DATA".
                activity.startActivity(new Intent(activity, MainActivity.class).putExtra("id", "" + id).putExtra("DATA", id));
                activity.finish();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
