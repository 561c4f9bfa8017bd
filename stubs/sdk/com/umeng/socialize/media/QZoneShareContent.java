/* Stand-in for the Umeng social SDK's QZoneShareContent (stubs/): the QQ zone (QZone) share content; a plain holder. */
package com.umeng.socialize.media;

public class QZoneShareContent extends BaseShareContent {
}
