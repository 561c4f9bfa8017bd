/* Stand-in for the Umeng social SDK's TencentWbShareContent (stubs/): the Tencent Weibo share content; a plain holder. */
package com.umeng.socialize.media;

public class TencentWbShareContent extends BaseShareContent {
}
