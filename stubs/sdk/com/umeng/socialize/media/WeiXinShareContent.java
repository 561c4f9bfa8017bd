/* Stand-in for the Umeng social SDK's WeiXinShareContent (stubs/): the WeChat share content; a plain holder. */
package com.umeng.socialize.media;

public class WeiXinShareContent extends BaseShareContent {
}
