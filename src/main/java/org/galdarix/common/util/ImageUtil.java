/*
 * Builds image URLs from a file name. A host number is chosen from the name's hash code, and a
 * size suffix such as _160x160 is appended. The URL pattern, host count and first host number come
 * from server config, and removeUrlSize strips the known small-size suffixes again.
 */
package org.galdarix.common.util;

import android.app.Activity;

public class ImageUtil {
	
	public static final String SIZE_42X42 = "_42x42";
	public static final String DEFAULT_SIZE = "_160x160"; //小图尺寸
	public static final String SIZE_80X80 = "_80x80";
	
	public static final String SIZE_300X300 = "_300x300";
	
	public static String getImageUrl(String fileName, Activity context) {
		return ImageUtil.getImageUrl(fileName, DEFAULT_SIZE, context);
	}
	
	public static String getOrginalImageUrl(String fileName, Activity context) {
		// An empty size suffix gives the URL of the full-size image.
		return ImageUtil.getImageUrl(fileName, "", context);
	}
	
	public static String getImageUrl(String fileName, String size, Activity context) {
		// An empty file name, or the literal text "null", gives "" instead of a URL.
		if (StringUtil.isEmpty(fileName)) {
			return "";
		}
		if ("null".equals(fileName)) {
			return "";
		}
		String fileUrl = ServerConfigUtil.getConfig(context.getApplication(), "image_url");
		int num = getPicServerNumber(fileName, context);
		// Every '?' in the configured URL becomes the host number, and then the file name and size
		// are appended.
		fileUrl = fileUrl.replace("?", String.valueOf(num)) + fileName + size;
		return fileUrl;
	}
	
	// 根据文件名的hashCode选择图片服务器编号
	private static int getPicServerNumber(String file, Activity context) {
		int img_host_number = ServerConfigUtil.getIntConfig(context.getApplication(), "image_host_number");
		int img_host_start_number = ServerConfigUtil.getIntConfig(context.getApplication(), "image_host_start_number");
		// With 3 hosts starting at 1, a name whose hash is 10 maps to 10 % 3 + 1 = 2.
		return Math.abs(file.hashCode()) % img_host_number + img_host_start_number;
	}
	
	public static String removeUrlSize(String url) {
		if(!StringUtil.isEmpty(url)) {
			// Only _160x160, _42x42 and _80x80 are removed; _300x300 and any other suffix stay.
			if(url.endsWith(DEFAULT_SIZE)) {
				url = url.substring(0, url.length() - DEFAULT_SIZE.length());
			} else if(url.endsWith(SIZE_42X42)) {
				url = url.substring(0, url.length() - SIZE_42X42.length());
			} else if(url.endsWith(SIZE_80X80)) {
				url = url.substring(0, url.length() - SIZE_80X80.length());
			}
		}
		return url;
	}

}
