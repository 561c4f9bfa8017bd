/*
 * Fills a grid with user icons, adding one extra "more" cell when totalNum is larger than the
 * loaded list. Positions below model.size() are users and use view type 0. The position after them
 * is the "more" cell, which uses type 1 and sends clicks to the listener given to the constructor.
 * Both kinds of view carry the adapter's shared tag, which can be changed through setTag.
 */
package org.galdarix.view;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.Serializable;
import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.util.ImageUtil;

public class ListUserIconGridViewAdapter extends BaseAdapter{
	private List<UserInfo> model;
	private Activity context;
	/**
	 * Total number of users, which can exceed the loaded list; it only decides whether the extra
	 * cell exists.
	 */
	private int totalNum;
	/**
	 * Attached as the tag of the views this adapter produces.
	 */
	private Object tag;
	private OnClickListener viewMoreUserClickListener;
	
	public ListUserIconGridViewAdapter(Activity context,List<UserInfo> model,int totalNum,OnClickListener viewMoreUserClickListener){
		this.model=model;
		this.context=context;
		this.totalNum=totalNum;
		this.viewMoreUserClickListener=viewMoreUserClickListener;
	}
	public void updateModel(List<UserInfo> model){
		this.model=model;
		// The new list replaces the old reference, and observers are told to redraw.
		this.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		// With 8 users loaded and totalNum 20 there are 9 cells; with totalNum 8 there are 8; a
		// null model gives 0.
		return model==null?0:(totalNum>model.size()?model.size()+1:model.size());
	}
	@Override
	public Object getItem(int position) {
		// The extra cell's item is -1 rather than a user.
		return position<model.size()?(Serializable)model.get(position):(Integer)(-1);
	}
	@Override
	public long getItemId(int position) {
		// The extra cell's id is Long.MIN_VALUE.
		return position>=model.size()?Long.MIN_VALUE:model.get(position).getId();
	}
	@Override
	public int getViewTypeCount() {
		// There are always two view types, so icon views and "more" views are never recycled
		// into each other.
		return 2;
	}
	@Override
	public int getItemViewType(int position) {
		// Because of the type split, convertView in each branch of getView is always of that
		// branch's kind.
		return position>=model.size()?1:0;
	}	
	@Override  
	 public View getView(int position, View convertView, ViewGroup parent) {
		View retView=null;
		if(position>=model.size()){
			if(convertView==null){
				LayoutInflater inflater = context.getLayoutInflater();
				retView=inflater.inflate(R.layout.grid_item_more, null);
				// The listener and tag are set only on inflation, so a recycled "more" view keeps
				// the ones it was given when first inflated.
				retView.setOnClickListener(viewMoreUserClickListener);	
				retView.setTag(getTag());	
			}else{
				retView = convertView;
			}
		}else{
			ImageView imageView=null;  
			if(convertView==null){
				retView=imageView=new ImageView(context);
				// The icon is stretched to a fixed cell size taken from the dimension resources.
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);    
			    imageView.setLayoutParams(new AbsListView.LayoutParams(
			    		this.getIntFromDimens(R.dimen.icon_default_width),
			    		this.getIntFromDimens(R.dimen.icon_default_height)));   
			}else{
				retView=imageView=(ImageView)convertView;
			}
			
			UserInfo userInfo = (UserInfo)getItem(position);
			// The icon URL is built from the user's icon id with a size suffix.
			YGMApplication.displayIcon(ImageUtil.getImageUrl(userInfo.getIconId(), "_42x42", context),imageView);
			// Re-tagged on every bind, so recycled icon views also carry the current tag.
			imageView.setTag(getTag());	
		}
		return retView;
	}
	public int getIntFromDimens(int rid){
    	// getDimensionPixelSize converts the dimension to a whole number of pixels.
    	int result=context.getResources().getDimensionPixelSize(rid);
    	return result;  
	}
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Null observers are ignored instead of being passed to the superclass.
		if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
	}
	public Object getTag() {
		return tag;
	}
	public void setTag(Object tag) {
		this.tag = tag;
	}
}
