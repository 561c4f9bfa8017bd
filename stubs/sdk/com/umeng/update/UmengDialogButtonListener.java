/* Stand-in for the Umeng update SDK's UmengDialogButtonListener (stubs/): hears the button chosen in
 * the update dialog. */
package com.umeng.update;

public interface UmengDialogButtonListener {

	void onClick(int status);
}
