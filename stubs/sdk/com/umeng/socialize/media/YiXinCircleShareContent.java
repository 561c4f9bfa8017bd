/* Stand-in for the Umeng social SDK's YiXinCircleShareContent (stubs/): the Yixin circle share content; a plain holder. */
package com.umeng.socialize.media;

public class YiXinCircleShareContent extends BaseShareContent {
}
