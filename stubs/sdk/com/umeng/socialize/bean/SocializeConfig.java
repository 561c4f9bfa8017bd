/* Stand-in for the Umeng social SDK's SocializeConfig (stubs/): which platforms the share board
 * lists and in what order, and the app's custom platforms (one per key word). The platform handlers
 * it hands out are plain holders. */
package com.umeng.socialize.bean;

import android.app.Activity;

import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.sso.UMWXHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SocializeConfig {

	private final List<SHARE_MEDIA> order = new ArrayList<SHARE_MEDIA>(Arrays.asList(SHARE_MEDIA.GENERIC,
			SHARE_MEDIA.SINA, SHARE_MEDIA.TENCENT, SHARE_MEDIA.QZONE, SHARE_MEDIA.RENREN,
			SHARE_MEDIA.DOUBAN));
	private final List<SHARE_MEDIA> removed = new ArrayList<SHARE_MEDIA>();
	private final Map<String, CustomPlatform> customPlatforms = new LinkedHashMap<String, CustomPlatform>();

	public UMWXHandler supportWXPlatform(Activity activity, String appId, String contentUrl) {
		return new UMWXHandler(activity, appId);
	}

	public UMWXHandler supportWXCirclePlatform(Activity activity, String appId, String contentUrl) {
		return new UMWXHandler(activity, appId);
	}

	public void supportQQPlatform(Activity activity, String appId, String appKey, String contentUrl) {
	}

	public void setSsoHandler(UMSsoHandler handler) {
	}

	public void setTencentWBSsoHandler(TencentWBSsoHandler handler) {
	}

	public void removePlatform(SHARE_MEDIA... platforms) {
		removed.addAll(Arrays.asList(platforms));
	}

	public void addCustomPlatform(CustomPlatform platform) {
		customPlatforms.put(platform.mKeyword, platform);
	}

	public void setPlatformOrder(SHARE_MEDIA... platforms) {
		order.clear();
		order.addAll(Arrays.asList(platforms));
	}

	/** The board's entries in order: CustomPlatform for GENERIC, else SHARE_MEDIA. */
	public List<Object> getBoardEntries() {
		List<Object> entries = new ArrayList<Object>();
		for (SHARE_MEDIA platform : order) {
			if (platform == SHARE_MEDIA.GENERIC) {
				entries.addAll(customPlatforms.values());
			} else if (!removed.contains(platform)) {
				entries.add(platform);
			}
		}
		return entries;
	}
}
