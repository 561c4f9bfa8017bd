/*
 * Picks a timestamped file in a Camera folder under the public Pictures directory on external
 * storage, for saving a photo or a video, and can wrap it as a file URI. Null comes back when
 * storage is not mounted, when the folder cannot be created, or when the type matches neither
 * constant.
 */
package org.galdarix.common.image;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageHandler {
	
	/**
	 * Type codes accepted by getOutputMediaFile.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	

	/**
	 * 创建一个保存图片或者视频的文件URI
	 */
	public static Uri getOutputMediaFileUri(int type) {
		File mediaFile = getOutputMediaFile(type);
		return mediaFile == null ? null : Uri.fromFile(mediaFile);
	}

	/**
	 * 创建一个保存图片或者视频的文件
	 */
	@SuppressLint("SimpleDateFormat")
	public static File getOutputMediaFile(int type) {
		File mediaFile = null;
		// "mounted" is the MEDIA_MOUNTED state string.
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Log.d("Camera", "SDCard is not mounted");
			return mediaFile;
		}
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Camera");
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("Camera", "failed to create directory");
				return mediaFile;
			}
		}
		// The stamp has one-second resolution, so two calls within the same second name the same
		// file. The file itself is not created here.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + ".jpg");
		} else if (type == MEDIA_TYPE_VIDEO) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "VID_" + timeStamp + ".mp4");
		}
		return mediaFile;
	}
}
