/*
 * Declares nothing itself; all behaviour is inherited from WXPayEntryBaseActivity.
 */
package com.solvotra.zhishi.wxapi;

import com.solvotra.qudou.base.WXPayEntryBaseActivity;

public class WXPayEntryActivity extends WXPayEntryBaseActivity {

}
