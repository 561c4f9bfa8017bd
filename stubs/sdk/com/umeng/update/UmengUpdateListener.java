/* Stand-in for the Umeng update SDK's UmengUpdateListener (stubs/): hears the result of an update
 * check (status 0 = update, 1 = no update, as in the SDK). */
package com.umeng.update;

public interface UmengUpdateListener {

	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
