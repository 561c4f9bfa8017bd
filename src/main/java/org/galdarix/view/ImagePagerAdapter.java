/*
 * Supplies a ViewPager with one page per image URL, and the URL list can grow while the pager is
 * in use. The page count comes from the imageCount given to the constructor, so pages can exist
 * before their URLs do. Such pages are created with only a spinner, and their positions are queued
 * in noloadPos. The first of them starts loadMore, which asks the subclass's getMoreData for more
 * URLs. When the callback delivers URLs, they are appended, and each queued page still attached is
 * found by its position tag and given its image. isLoadMore keeps a second request from starting
 * while one is in progress.
 */
package org.galdarix.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;

public abstract class ImagePagerAdapter extends PagerAdapter {

    /**
     * URLs indexed by page position; replaced by a longer array each time more arrive.
     */
    private String[] images;
    private LayoutInflater inflater;
    /**
     * Count reported to the pager, fixed at construction, and allowed to exceed images.length.
     */
    private int imageCount;
    private Activity context;
    private DisplayImageOptions options;
    private boolean isLoadMore=false;
    // positions instantiated before their image URL was loaded
    private List<Integer> noloadPos=new ArrayList<Integer>();
    public ImagePagerAdapter(String[] images,Integer imageCount, Activity context) {
        this.images = images;
        this.context=context;
        this.imageCount=imageCount;
        inflater = LayoutInflater.from(context);
        // Shared by every page: the view is reset before loading, images are cached on disc,
        // scaled exactly, decoded as RGB_565 (2 bytes per pixel) and faded in over 300 ms.
        options= new DisplayImageOptions.Builder()
        	.resetViewBeforeLoading(true)	
        	.cacheOnDisc(true)
		    .imageScaleType(ImageScaleType.EXACTLY)
		    .bitmapConfig(Bitmap.Config.RGB_565)
		    .displayer(new FadeInBitmapDisplayer(300))
		    .build(); 
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the layout returned by instantiateItem, so the cast holds.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return imageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {
        View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
        ImageView imageView = (ImageView) imageLayout.findViewById(R.id.pager_image);
        final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.pager_loading);
        
        // With 10 URLs, position 10 has none yet: the page is added with its spinner, its position
        // is queued, and a request starts only if none is running.
        if(position  >= images.length){
        	noloadPos.add(position);
        	if(isLoadMore==false){
        		loadMore(view);
        	}
        }else{
			displayImage(position,imageView, spinner);
        }
        // The tag lets clearNoloadViews find this page again with findViewWithTag.
        imageLayout.setTag(position);
        view.addView(imageLayout);
        return imageLayout;
    }
    
    private void displayImage(int position, ImageView imageView, final ProgressBar spinner) {
    	YGMApplication ygmApp=(YGMApplication)context.getApplication();
    	// The spinner is hidden both on completion and on failure; starting a load changes
    	// nothing.
    	ygmApp.getImageLoader().displayImage(images[position], imageView, options, new SimpleImageLoadingListener() {
    		@Override
    		public void onLoadingStarted(String imageUri, View view) {
    		}
    		@Override
    		public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
    			String message = null;
    			switch (failReason.getType()) {
    				case IO_ERROR:
    					message = "Input/Output error";break;
    				case DECODING_ERROR:
    					message = "Image can't be decoded";break;
    				case NETWORK_DENIED:
    					message = "Downloads are denied";break;
    				case OUT_OF_MEMORY:
    					message = "Out Of Memory error";break;
    				case UNKNOWN:
    					message = "Unknown error";break;
    			}
    			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();	
    			spinner.setVisibility(View.GONE);
    		}
    		@Override
    		public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
    			spinner.setVisibility(View.GONE);
    		}
    	});
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are matched by identity with the layout that instantiateItem returned.
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {}

    @Override
    public Parcelable saveState() {
        // No pager state is saved, and restoreState ignores what it is given.
        return null;
    }
    
    
 
    public void loadMore(final ViewGroup viewPager){
    	// Set before the request so that pages instantiated meanwhile only queue themselves.
    	isLoadMore=true;
    	this.getMoreData(new LoadCallback(){
			@Override
			public void execute(CallbackResult callbackResult, Object... result) {
				// The first result element is taken as the new URL array; an empty result leaves
				// it null.
				String[] newImages=null;
				if(result.length>0){
					newImages=(String[])result[0];
				}
				// without new images the loading flag stays set, so no further requests are made
				if(newImages!=null&&newImages.length!=0){
	            	addImages(newImages);
	            	// URLs are appended first so that displayImage can index the newly covered
	            	// positions.
	            	clearNoloadViews(viewPager);
		        	isLoadMore=false;
				}
			}
        });
    }
    public void addImages(String[] newImages){
    	// For example, 10 old and 5 new URLs give a 15-slot array, with the old URLs at 0 to 9 and
    	// the new ones at 10 to 14.
    	String[] concat=new String[images.length+newImages.length];
    	System.arraycopy(images, 0, concat, 0, images.length);  
    	System.arraycopy(newImages, 0, concat, images.length, newImages.length);  
    	images=concat;
    }
    
    private void clearNoloadViews(ViewGroup viewPager){
    	// A queued page that has been destroyed meanwhile is skipped; if it is shown again, it
    	// goes through instantiateItem anew.
    	for(int pos:noloadPos){
        	View view=viewPager.findViewWithTag(pos);
        	if(view==null){
        		continue;
        	}
            ImageView imageView = (ImageView) view.findViewById(R.id.pager_image);
            ProgressBar spinner = (ProgressBar) view.findViewById(R.id.pager_loading);
        	displayImage(pos, imageView, spinner);
        }
        // Cleared after the pass, so each queued position is handled once.
        noloadPos.clear();
    }
    
    /**
     * Implementations fetch further URLs and pass them as a String[] in the first result argument
     * of callback.execute.
     */
    public abstract void getMoreData(LoadCallback callback);
}
