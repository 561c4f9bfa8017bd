/*
 * Builds chat-bubble images by multiplying a picture with a nine-patch bubble mask, then shows the
 * result in an image view and resizes the mask and uploading views to match. maskChatImage takes
 * its picture from one of three sources: a bitmap already in the image loader's memory cache, a
 * local file, or a network image fetched asynchronously by the image loader. A local file is
 * decoded at quarter sampling, shrunk to a 300-pixel edge and turned by its EXIF orientation.
 * Newly composed bitmaps are put back into the memory cache.
 */
package org.galdarix.common.image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.nostra13.universalimageloader.utils.L;

import java.io.IOException;
import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.common.util.CollectionUtil;

public class BitmapHelper {
	/**
	 * Largest edge, in pixels, that a local chat image is scaled down to.
	 */
	private static final int MAX_SIZE_PS = 300;
	/**
	 * Options for network loads: a blank placeholder on failure or for an empty URI, disk caching,
	 * and exact scaling.
	 */
	private static DisplayImageOptions imageOption = new DisplayImageOptions.Builder()
			.showImageOnFail(R.drawable.blank_image)
			.showImageForEmptyUri(R.drawable.blank_image).cacheOnDisc(true)
			.imageScaleType(ImageScaleType.EXACTLY).build();

	@SuppressLint("NewApi")
	public static void maskChatImage(final Activity activity, final String uri,
			final boolean isFrom, final ImageView imageView,
			final ImageView maskImageView, final View uploadingView) {
		final YGMApplication app = ((YGMApplication) activity.getApplication());
		final ImageLoader imageLoader = app.getImageLoader();
		Log.v("CHAT", "image uri: " + uri);

		// A cached result is used as is and shown at its own size, taking the first match.
		List<Bitmap> result = MemoryCacheUtil.findCachedBitmapsForImageUri(uri,
				imageLoader.getMemoryCache());

		if (CollectionUtil.isNotEmpty(result)) { // 缓存中取
			Bitmap cached = result.get(0);
			displayBitmap(imageView, maskImageView, uploadingView,
					cached.getWidth(), cached.getHeight(), cached);
		} else if (Scheme.ofUri(uri) == Scheme.FILE) { // 本地文件
			// With an inSampleSize of 4, a 4800x2400 file decodes to about 1200x600. A null result
			// ends the call and nothing is shown.
			Bitmap source = BitmapFactory.decodeFile(Scheme.FILE.crop(uri),
					getBitmapOptions(4));
			if (source == null) {
				return;
			}
			int width = source.getWidth();
			int height = source.getHeight();

			// 计算原始图片的缩放比例
			float ratio = 0;
			// Scaling happens only when an edge exceeds the limit. 1200x600 gives min(0.25, 0.5) =
			// 0.25, so 300x150. A 200x100 image keeps a ratio of 0 and is not scaled.
			if (width > MAX_SIZE_PS || height > MAX_SIZE_PS) {
				ratio = Math.min(MAX_SIZE_PS / (float) width, MAX_SIZE_PS
						/ (float) height);
			}
			Matrix m = getMatrix(uri, ratio);
			RectF sourceRect = new RectF(0f, 0f, width, height);
			// Mapping the source rectangle through the scale, flip and rotation gives the output
			// size. A 90 degree rotation turns 300x150 into 150x300.
			m.mapRect(sourceRect);
			width = (int) sourceRect.width();
			height = (int) sourceRect.height();

			// 获取遮罩
			Bitmap mask = getMaskBitmap(isFrom, width, height, activity);
			// 创建合成图片
			Bitmap targetBitmap = createMaskBitmap(source, width, height, mask,
					m);

			displayBitmap(imageView, maskImageView, uploadingView, width,
					height, targetBitmap);
			// Stored under the uri with a _WxH suffix.
			imageLoader
					.getMemoryCache()
					.put(uri + "_" + width + "x" + height, targetBitmap);

		} else { // 网络URL
			// Network images are composed at their loaded size, with no extra scaling or EXIF
			// handling. The start, failure and cancel callbacks do nothing here.
			imageLoader.loadImage(uri, imageOption, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {

				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					int width = loadedImage.getWidth();
					int height = loadedImage.getHeight();
					// 获取遮罩
					Bitmap mask = getMaskBitmap(isFrom, width, height, activity);
					// 创建合成图片
					Bitmap result = createMaskBitmap(loadedImage, width,
							height, mask, null);
					displayBitmap(imageView, maskImageView, uploadingView,
							width, height, result);
					// Cached under the bare uri, so a later call can take the cache branch.
					imageLoader.getMemoryCache().put(uri, result);
				}
			});
		}

	}

	/**
	 * 显示图片并调整遮罩和上传视图的大小
	 */
	private static void displayBitmap(ImageView imageView,
			ImageView maskImageView, View chatUploadingView, int width,
			int height, Bitmap targetBitmap) {
		// CENTER shows the bitmap at its pixel size. The mask and uploading views take the same
		// width and height so that they cover it exactly. Because FrameLayout.LayoutParams are
		// set, their parents are expected to be FrameLayouts.
		imageView.setImageBitmap(targetBitmap);
		imageView.setScaleType(ScaleType.CENTER);
		maskImageView.setLayoutParams(new FrameLayout.LayoutParams(width,
				height));
		chatUploadingView.setLayoutParams(new FrameLayout.LayoutParams(width,
				height));
	}

	/**
	 * 把图片转换成遮罩图片
	 */
	public static Bitmap createMaskBitmap(Bitmap source, int width, int height,
			Bitmap mask, Matrix m) {
		// The output is width x height. Callers pass the size of the transformed source so the two
		// match.
		Bitmap result = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas mCanvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setXfermode(new PorterDuffXfermode(Mode.MULTIPLY));
		// The source is drawn first, transformed when a matrix is given. The mask is then
		// multiplied over it, so colour and alpha are both multiplied, and areas where the mask is
		// transparent become transparent.
		mCanvas.drawBitmap(m != null ? Bitmap.createBitmap(source, 0, 0,
				source.getWidth(), source.getHeight(), m, true) : source, 0, 0,
				null);
		mCanvas.drawBitmap(mask, 0, 0, paint);
		paint.setXfermode(null);
		// The mask is recycled here, so callers must not use it afterwards.
		mask.recycle();
		return result;
	}

	public static Bitmap getMaskBitmap(boolean isFrom, int width, int height,
			Activity activity) {
		// isFrom picks the incoming or the outgoing bubble shape. The nine-patch is stretched to
		// exactly width x height and rendered into a new bitmap.
		NinePatchDrawable maskDrawable = (NinePatchDrawable) activity
				.getResources().getDrawable(
						isFrom ? R.drawable.chat_img_from_bg_mask
								: R.drawable.chat_img_to_bg_mask);
		maskDrawable.setBounds(0, 0, width, height);
		Bitmap mask = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas maskCanvas = new Canvas(mask);
		maskDrawable.draw(maskCanvas);
		return mask;
	}

	/**
	 * scale is the inSampleSize: 4 keeps one pixel in four along each edge.
	 */
	public static Options getBitmapOptions(int scale) {
		Options options = new Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inSampleSize = scale;
		return options;
	}

	/**
	 * Decoding with these options reads only the image size into outWidth and outHeight and
	 * returns no bitmap.
	 */
	public static Options getBoundsBitmapOptions() {
		Options options = new Options();
		options.inJustDecodeBounds = true;
		return options;
	}

	/**
	 * Applies the scale, then the horizontal flip, then the rotation, each after the previous one.
	 * With a ratio of 0 the matrix carries only the EXIF transform.
	 */
	private static Matrix getMatrix(String imageUri, float ratio) {
		final Matrix m = new Matrix();
		if (ratio != 0) {
			m.setScale(ratio, ratio);
		}
		ExifInfo exif;
		if (canDefineExifParams(imageUri)) {
			exif = defineExifOrientation(imageUri);
		} else {
			exif = new ExifInfo();
		}

		if (exif.flip) {
			m.postScale(-1, 1);
		}
		if (exif.rotation != 0) {
			m.postRotate(exif.rotation);
		}
		return m;
	}

	private static boolean canDefineExifParams(String imageUri) {
		// ExifInterface is available from API level 5, and tags are read only from local files.
		return Build.VERSION.SDK_INT >= 5
				&& Scheme.ofUri(imageUri) == Scheme.FILE;
	}

	/**
	 * 得到exif的方向参数
	 */
	protected static ExifInfo defineExifOrientation(String imageUri) {
		// Each orientation code maps to a rotation plus whether to mirror horizontally first. A
		// missing tag, an unlisted code or an unreadable file leaves 0 and no flip.
		int rotation = 0;
		boolean flip = false;
		try {
			ExifInterface exif = new ExifInterface(Scheme.FILE.crop(imageUri));
			int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (exifOrientation) {
				case ExifInterface.ORIENTATION_NORMAL:
					rotation = 0;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270;
					break;
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					flip = true;
					rotation = 0;
					break;
				case ExifInterface.ORIENTATION_TRANSPOSE:
					flip = true;
					rotation = 270;
					break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					flip = true;
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_TRANSVERSE:
					flip = true;
					rotation = 90;
					break;
			}
		} catch (IOException e) {
			L.w("Can't read EXIF tags from file [%s]", imageUri);
		}
		return new ExifInfo(rotation, flip);
	}

	/**
	 * Orientation result: the rotation in degrees (0, 90, 180 or 270) and a horizontal mirror
	 * flag. The no-argument form means no change.
	 */
	static class ExifInfo {

		protected ExifInfo() {
			rotation = 0;
			flip = false;
		}

		ExifInfo(int rotation, boolean flip) {
			this.rotation = rotation;
			this.flip = flip;
		}

		int rotation;
		boolean flip;
	}

}
