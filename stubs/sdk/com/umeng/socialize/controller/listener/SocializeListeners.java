/* Stand-in for the Umeng social SDK's SocializeListeners (stubs/): the listener types of a share. */
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.CustomPlatform;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {

	public interface OnCustomPlatformClickListener {
		void onClick(CustomPlatform platform, SocializeEntity entity, SnsPostListener listener);
	}

	public interface SnsPostListener {
		void onStart();

		void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity);
	}
}
