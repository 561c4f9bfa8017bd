/*
 * Queries the media store for JPEG and PNG images and groups their paths by parent directory,
 * newest first. The returned folder list always begins with an aggregate "所有图片" (all images)
 * folder. After it comes one folder per directory, in the order in which each directory's newest
 * image appears. A single shared instance is used, and folderMap is emptied at the end of each
 * scan that finds images.
 */
package org.galdarix.common.image;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galdarix.common.util.CollectionUtil;

public class ImageScanner {
	private static ImageScanner imageScanner;
	/**
	 * Maps a directory's absolute path to its folder, so images from the same directory merge
	 * within one scan.
	 */
	private Map<String, ImageFolder> folderMap;
	public static Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	private ContentResolver contentResolver;
	
	private ImageScanner() {
		folderMap = new HashMap<String, ImageFolder>();
	}

	public static ImageScanner getInstance() {
		if (imageScanner == null) {
			imageScanner = new ImageScanner();
		}
		return imageScanner;
	}

	public ImageScanResult scan(Context context) {
		this.contentResolver = context.getContentResolver();
		// Rows are sorted by modification time in ascending order by default, so walking backwards
		// from the last row yields the newest images first.
		Cursor cursor = contentResolver.query(mImageUri,
				new String[] { MediaStore.Images.Media.DATA },
				MediaStore.Images.Media.MIME_TYPE + "=? or "
						+ MediaStore.Images.Media.MIME_TYPE + "=?",
				new String[] { "image/jpeg", "image/png" },
				MediaStore.Images.Media.DATE_MODIFIED);
		ImageScanResult result = new ImageScanResult();
		List<String> images = new ArrayList<String>();
		List<ImageFolder> folders = new ArrayList<ImageFolder>();
		result.setImageFolders(folders);
		result.setImages(images);
		ImageFolder allImageFolder = new ImageFolder("所有图片");
		folders.add(allImageFolder);
		// A null cursor or an empty result leaves the aggregate folder with no children set and no
		// top image.
		if (cursor != null) {
			if (cursor.moveToLast()) {
				do {
					String path = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					File parentFile = new File(path).getParentFile();
					String folderPath = parentFile.getAbsolutePath();
					String folderName = parentFile.getName();
					images.add(path);
					ImageFolder imageFolder;
					if (folderMap.containsKey(folderPath)) {
						imageFolder = folderMap.get(folderPath);
					} else {
						// This runs the first time a directory is met, so the path passed is that
						// directory's newest image.
						imageFolder = new ImageFolder(folderName, path);
						folders.add(imageFolder);
						folderMap.put(folderPath, imageFolder);
					}
					imageFolder.addChild(path);
				} while (cursor.moveToPrevious());
				// Cleared so that the next scan does not add into folders from this one.
				folderMap.clear();
				cursor.close();
				// The newest image overall becomes the aggregate folder's top image, and the
				// aggregate's children are the full list of paths.
				allImageFolder.setTopImagePath(CollectionUtil.isEmpty(images) ? null
						: images.get(0));
				allImageFolder.setChilds(images);
			} else {
				cursor.close();
			}
		}
		return result;
	}
}
