/* Stand-in for the Umeng social SDK's TencentWBSsoHandler (stubs/): the Tencent Weibo sign-on
 * handler; it holds nothing. */
package com.umeng.socialize.sso;

public class TencentWBSsoHandler extends UMSsoHandler {
}
