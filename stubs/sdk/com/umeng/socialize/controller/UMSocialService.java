/* Stand-in for the Umeng social SDK's UMSocialService (stubs/): keeps the share text and media,
 * and opens the share board, a plain list dialog of the platforms the config sets. Choosing one of
 * the app's custom platforms runs its click listener; the outside platforms are not available here,
 * which a Toast says (postShare tells its listener so too, with a non-200 code). */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.umeng.socialize.bean.CustomPlatform;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.UMediaObject;

import java.util.List;

public class UMSocialService {

	private static final int ST_CODE_NOT_AVAILABLE = -1;

	private final SocializeConfig config = new SocializeConfig();
	private final SocializeEntity entity = new SocializeEntity();
	private String shareContent;
	private UMediaObject shareMedia;

	UMSocialService() {
	}

	public SocializeConfig getConfig() {
		return config;
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	public void setShareMedia(UMediaObject media) {
		shareMedia = media;
	}

	public void setAppWebSite(SHARE_MEDIA platform, String url) {
	}

	public void openShare(final Activity activity, boolean isDirectShare) {
		final List<Object> entries = config.getBoardEntries();
		String[] names = new String[entries.size()];
		for (int i = 0; i < names.length; i++) {
			Object entry = entries.get(i);
			names[i] = entry instanceof CustomPlatform ? ((CustomPlatform) entry).mShowWord
					: ((SHARE_MEDIA) entry).getShowWord();
		}
		new AlertDialog.Builder(activity).setTitle("分享到")
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Object entry = entries.get(which);
						if (entry instanceof CustomPlatform) {
							CustomPlatform platform = (CustomPlatform) entry;
							if (platform.mClickListener != null) {
								platform.mClickListener.onClick(platform, entity, null);
							}
						} else {
							notAvailable(activity, (SHARE_MEDIA) entry);
						}
					}
				}).show();
	}

	public void postShare(Activity activity, SHARE_MEDIA platform, SnsPostListener listener) {
		listener.onStart();
		notAvailable(activity, platform);
		listener.onComplete(platform, ST_CODE_NOT_AVAILABLE, entity);
	}

	private static void notAvailable(Activity activity, SHARE_MEDIA platform) {
		Toast.makeText(activity, platform.getShowWord() + " 分享不可用", Toast.LENGTH_SHORT).show();
	}
}
