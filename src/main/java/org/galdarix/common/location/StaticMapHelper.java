/*
 * Builds static map image URIs from a string-resource template and shows them as chat location
 * items. displayMap first looks in the image loader's memory cache for a bitmap that was already
 * masked, keyed by map URI plus message direction. On a miss it loads the plain map, shapes it
 * with a direction-specific mask from BitmapHelper, shows it and caches the masked result. The
 * pixel width and height are read once from resources inside getMapUri and are shared by both
 * methods. displayMap calls getMapUri first, so the sizes are set before the mask is built.
 */
package org.galdarix.common.location;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.bean.Location;
import org.galdarix.common.image.BitmapHelper;
import org.galdarix.common.util.CollectionUtil;

public class StaticMapHelper {
	/**
	 * Placeholders in the template that getMapUri replaces with literal values.
	 */
	private static final String PARAM_WIDTH = ":width";
	private static final String PARAM_HEIGHT = ":height";
	private static final String PARAM_CENTER = ":center";
	private static final String PARAM_ZOOM = ":zoom";
	
	/**
	 * Item size in pixels, read from resources on the first getMapUri call; 0 means it has not
	 * been read yet.
	 */
	private static int width = 0;
	private static int height = 0;
	
	/**
	 * Options shared by every map load: cache on disc and scale exactly to the target size.
	 */
	private static DisplayImageOptions imageOption = new DisplayImageOptions.Builder()
	.cacheOnDisc(true)
	.showImageOnFail(R.drawable.blank_image)
	.imageScaleType(ImageScaleType.EXACTLY)
	.build();
	
	public static String getMapUri(Context ctx, Location loc) {
		
		String uri = ctx.getString(R.string.web_baidu_static_map);
		// The dimensions are resolved once and then kept; getDimension returns pixels as a float,
		// which is truncated here.
		if(width == 0 || height == 0) {
			width = (int) ctx.getResources().getDimension(R.dimen.chat_location_item_width);
			height = (int) ctx.getResources().getDimension(R.dimen.chat_location_item_height);
		}
		uri = uri.replace(PARAM_WIDTH, String.valueOf(width));
		uri = uri.replace(PARAM_HEIGHT, String.valueOf(height));
		// The center is written longitude first, then latitude, for example "116.4,39.9".
		uri = uri.replace(PARAM_CENTER, new StringBuilder().append(loc.getLongitude()).append(",").append(loc.getLatitude()).toString());
		uri = uri.replace(PARAM_ZOOM, String.valueOf(loc.getZoom()));
		return uri;
	}
	
	
	public static void displayMap(final Activity ctx, Location chatLocation, final boolean isFrom,
			final ImageView chatLocationBg, final ProgressBar chatLoadProgress,final View chatLocationPanel,final ImageView chatLocationPin) {		
		
		YGMApplication application = (YGMApplication)ctx.getApplication();
		final ImageLoader imageLoader = application.getImageLoader();

		final String uri = getMapUri(ctx, chatLocation);
		// The direction suffix keeps sent and received variants apart, because each applies a
		// different mask to the same map image.
		final String cacheUri = uri + (isFrom ? "#from" : "#to");
		Log.v("CHAT", "location uri: " + uri);
		List<Bitmap> result = MemoryCacheUtil.findCachedBitmapsForImageUri(cacheUri, imageLoader.getMemoryCache());
		// On a hit, the first cached bitmap is shown at once and nothing is loaded; the pin and
		// panel visibility are left as they are.
		if(CollectionUtil.isNotEmpty(result)) {
			
			final Bitmap cached = result.get(0);
			chatLocationBg.setImageBitmap(cached);
			chatLoadProgress.setVisibility(View.GONE);
		} else {
			// The load has no target view, so the listener sets the visibility of the progress
			// bar, panel and pin itself.
			imageLoader.loadImage(uri, imageOption, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					chatLoadProgress.setVisibility(View.VISIBLE);
					chatLocationPanel.setVisibility(View.GONE);
					chatLocationPin.setVisibility(View.GONE);
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					chatLoadProgress.setVisibility(View.GONE);
					chatLocationPin.setVisibility(View.VISIBLE);
					// The mask and the output use the static width and height that getMapUri set,
					// so the result matches the item size.
					Bitmap mask = BitmapHelper.getMaskBitmap(isFrom, width, height, ctx);
					Bitmap result = BitmapHelper.createMaskBitmap(loadedImage, width, height, mask, null);
					chatLocationBg.setImageBitmap(result);
					// The key has the form "<uri>#<direction>_<width>x<height>", for example "<uri>#from_300x200".
					// That lets the lookup by uri and direction above find the masked bitmap.
					imageLoader.getMemoryCache().put(new StringBuilder().append(cacheUri).append("_").append(width).append("x").append(height).toString(), result);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		}
	}
}
