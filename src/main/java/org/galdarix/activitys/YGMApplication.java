/*
 * Application subclass that sets up shared services when the process starts. onCreate configures
 * the Universal Image Loader singleton and initializes the Baidu map SDK. Static helpers then pass
 * that loader preset option sets for rounded user icons, rounded group icons and plain images,
 * each with its own placeholder drawable for failed loads or empty URIs. It also keeps a lazily
 * built HttpClient and a string-keyed object map. The static display helpers depend on onCreate
 * having run, because imageLoader is assigned only there.
 */
package org.galdarix.activitys;

import android.app.Application;
import android.widget.ImageView;

import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.galdarix.R;
import org.galdarix.common.HttpClientProvider;

public class YGMApplication extends Application {

	/**
	 * Static so the static display helpers can reach it without an Application instance. It is
	 * null until onCreate runs.
	 */
	private static ImageLoader imageLoader;
	/**
	 * RoundedBitmapDisplayer(10) rounds the corners with a radius of 10 px. EXACTLY_STRETCHED
	 * scales the bitmap to the exact target size, and results are cached in memory and on disc.
	 */
	private static DisplayImageOptions userIconImageOptions = new DisplayImageOptions.Builder()
		.showImageOnFail(R.drawable.default_portrait)
		.showImageForEmptyUri(R.drawable.default_portrait)
		.cacheInMemory(true).cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.displayer(new RoundedBitmapDisplayer(10)).build();

	private static DisplayImageOptions groupIconImageOptions = new DisplayImageOptions.Builder()
		.showImageOnFail(R.drawable.icon_group_demo)
		.showImageForEmptyUri(R.drawable.icon_group_demo)
		.cacheInMemory(true).cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.displayer(new RoundedBitmapDisplayer(10)).build();

	private static DisplayImageOptions normalImageOption = new DisplayImageOptions.Builder()
		.showImageOnFail(R.drawable.blank_image)
		.showImageForEmptyUri(R.drawable.blank_image)
		.cacheInMemory(true).cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.build();

	private HttpClient httpClient;
	/**
	 * A plain HashMap with no locking. putObject returns the value it replaced, or null if the key
	 * was new.
	 */
	private Map<String, Object> globalObjectCache = new HashMap<String, Object>();

	@Override
	public void onCreate() {

		super.onCreate();
		// Decode threads run at NORM_PRIORITY-2 (5-2 = 3). LIFO order loads the most recently
		// requested images first. denyCacheImageMultipleSizesInMemory keeps one size per URI, disc
		// cache file names are MD5 hashes, and the memory cache is an LRU of 3 × 1024 × 1024 =
		// 3,145,728 bytes.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPriority(Thread.NORM_PRIORITY-2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				/* 3M  memory cache */
				.memoryCache(new LruMemoryCache(3 * 1024 * 1024))
				.memoryCacheSize(3 * 1024 * 1024)
				.memoryCacheSizePercentage(13)
				.build();

		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		// 在使用SDK各组件之前初始化context信息
		SDKInitializer.initialize(this);
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}


	public Object getObject(String objName){
		return globalObjectCache.get(objName);
	}

	public Object putObject(String objName , Object newObject){
		return globalObjectCache.put(objName, newObject);
	}

	/**
	 * synchronized so that concurrent first callers share a single client rather than each
	 * building one.
	 */
	public synchronized HttpClient getHttpClient() {
		if (null == httpClient) {
			HttpClientProvider provider = new HttpClientProvider(this);
			httpClient = provider.get();
		}
		return httpClient;
	}



	public static void displayIcon(String uri, ImageView imageView) {
		imageLoader.displayImage(uri, imageView, userIconImageOptions);
	}

	public static void displayGroupIcon(String uri, ImageView imageView) {
		imageLoader.displayImage(uri, imageView, groupIconImageOptions);
	}

	public static void displayIconByConsider(String uri, ImageView imageView) {
		// Builds the same options as userIconImageOptions again on every call instead of reusing
		// the static instance.
		DisplayImageOptions userIconImageOptions = new DisplayImageOptions.Builder()
		.showImageOnFail(R.drawable.default_portrait)
		.showImageForEmptyUri(R.drawable.default_portrait)
		.cacheInMemory(true).cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.displayer(new RoundedBitmapDisplayer(10)).build();
		imageLoader.displayImage(uri, imageView, userIconImageOptions);
	}

	public static void displayNormalImage(String uri, ImageView imageView) {
		imageLoader.displayImage(uri, imageView, normalImageOption);
	}

	public static void displayNormalImageWithDefault(String uri, ImageView imageView ,Integer defaultViewId) {
		// defaultViewId is used as the drawable resource for both failed and empty URIs. No
		// rounding displayer is set.
		DisplayImageOptions normalImageOption = new DisplayImageOptions.Builder()
		.cacheInMemory(true).cacheOnDisc(true)
		.showImageOnFail(defaultViewId)
		.showImageForEmptyUri(defaultViewId)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.build();
		imageLoader.displayImage(uri, imageView, normalImageOption);
	}



}
