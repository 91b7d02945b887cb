/*
 * Declares nothing itself; all behaviour is inherited from WXEntryBaseActivity.
 */
package com.solvotra.zhishi.wxapi;

import com.solvotra.qudou.base.WXEntryBaseActivity;

public class WXEntryActivity extends WXEntryBaseActivity {

}
