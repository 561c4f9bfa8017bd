/*
 * Adds nothing to WXCallbackActivity; all behavior comes from that Umeng class.
 */
package org.galdarix.activitys.wxapi;

import com.umeng.socialize.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
