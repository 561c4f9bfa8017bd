/* Stand-in for the Umeng social SDK's UMediaObject (stubs/): anything that can be shared as
 * media (an image or a platform's share content). */
package com.umeng.socialize.media;

public interface UMediaObject {
}
