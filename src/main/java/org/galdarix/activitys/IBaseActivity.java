/*
 * Contract for screens that build their views and handle clicks in one method.
 */
package org.galdarix.activitys;

import android.view.View;

public interface IBaseActivity {

	public void initView();

	public void doOnClick(View v);

}
