/* Stand-in for the Umeng social SDK's QQShareContent (stubs/): the QQ share content; a plain holder. */
package com.umeng.socialize.media;

public class QQShareContent extends BaseShareContent {
}
