/* Stand-in for the Umeng social SDK's YiXinShareContent (stubs/): the Yixin share content; a plain holder. */
package com.umeng.socialize.media;

public class YiXinShareContent extends BaseShareContent {
}
