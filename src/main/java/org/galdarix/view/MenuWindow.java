/*
 * Keeps named groups of popup menu items and shows each group as a PopupWindow. addMenuItem stores
 * each item as a map with title, listener and viewId. A group's window is built on its first show
 * and then cached, and later calls toggle it between shown and dismissed. When an item is clicked,
 * the clicked row gets the item's viewId as its id and the target of the latest show call as its
 * tag. The item's listener then runs, and the window is dismissed. Optional xoff and yoff values
 * replace the default offsets.
 */
package org.galdarix.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.galdarix.R;

public class MenuWindow {
	private Integer xoff=null;
	private Integer yoff=null;
	private Activity context=null;
	/**
	 * Target given to the most recent show call; the clicked view passes it to listeners as its
	 * tag.
	 */
	private Object target=null;
	private LayoutInflater inflater=null;
	/**
	 * One window per group, created lazily by getPopupWindow.
	 */
	private Map<Object, PopupWindow> popupWindowMap=new HashMap<Object, PopupWindow>();
	/**
	 * Items of each group, in the order they were added.
	 */
	private Map<Object,List<Map<String,Object>>> menuItem=new HashMap<Object,List<Map<String,Object>>>();
	public MenuWindow(Activity context){
		this.context=context;
		inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	public void addMenuItem(Object group,int pos,String title,OnClickListener listener){
		List<Map<String, Object>> itemGroup=menuItem.get(group);
		if(itemGroup==null){
			itemGroup=new LinkedList<Map<String, Object>>();
			menuItem.put(group, itemGroup);
		}
		Map<String,Object> map=new HashMap<String,Object>();
		map.put("title", title);
		map.put("listener", listener);
		// pos is stored as the item's viewId; updateMenuItem matches on it, and it becomes the
		// clicked view's id.
		map.put("viewId", pos);
		itemGroup.add(map);
	}
	
	public void updateMenuItem(Object group,int viewId,int newViewId,String newTitle,OnClickListener newListener){
		List<Map<String, Object>> itemGroup=menuItem.get(group);
		if(itemGroup==null)return;
		Iterator<Map<String, Object>> iter=itemGroup.iterator();
		while(iter.hasNext()){
			Map<String,Object> map=iter.next();
			// The int is boxed to an Integer, so equals compares values; only the first matching
			// item is changed.
			if(map.get("viewId").equals(viewId)){
				map.put("title", newTitle);
				map.put("listener", newListener);
				map.put("viewId", newViewId);
				break;
			}
		}
		// A window built earlier shows the same map objects, so notifying its adapter redraws the
		// changed titles.
		PopupWindow pw=popupWindowMap.get(group);
		if(pw!=null){
			ListView popupList=(ListView)pw.getContentView().findViewById(R.id.popup_list);
			BaseAdapter adapter=(BaseAdapter)popupList.getAdapter();
			adapter.notifyDataSetChanged();
		}
	}
	
	public void showOrDismissAsDropDown(View anchor,Object group,Object target){
		// Null when the group has no items, in which case nothing is shown.
		PopupWindow pw=this.getPopupWindow(group);
		if(pw!=null){
			this.target=target;
			if (pw.isShowing()) {
				pw.dismiss();
			} else {
				// Default offsets are x = 70 minus the popup width and y = -25.
				pw.showAsDropDown(anchor,xoff==null?(70-pw.getWidth()):xoff,yoff==null?-25:yoff);
			}
		}
	}
	
	public void showOrDismissAtLocation(View anchor,Object group,Object target,int gravity){
		PopupWindow pw=this.getPopupWindow(group);
		if(pw!=null){
			this.target=target;
			if (pw.isShowing()) {
				pw.dismiss();
			} else {
				pw.showAtLocation(anchor,gravity,xoff==null?0:xoff,yoff==null?0:yoff);
			}
		}
	}
	
	private PopupWindow getPopupWindow(Object group){
		PopupWindow pw=popupWindowMap.get(group);
		if(pw==null){
			// A group without items yields null, so a later call simply tries to build the window
			// again.
			pw=this.createMenuWindow(menuItem.get(group));
			popupWindowMap.put(group, pw);
		}
		return pw;
	}
	private PopupWindow createMenuWindow(final List<Map<String,Object>> moreList){
		PopupWindow pw=null;
		if(moreList!=null&&!moreList.isEmpty()){
			View layout = inflater.inflate(R.layout.dialog_menu, null);
			ListView popupList=(ListView)layout .findViewById(R.id.popup_list);
			
			pw = new PopupWindow(layout);
			// Being focusable, outside-touchable and having a background lets a touch outside the
			// popup dismiss it.
			pw.setFocusable(true);
			
			// Only each item's "title" is bound, to the pw_item view of the row layout.
			SimpleAdapter adapter=new SimpleAdapter(context, moreList, R.layout.list_item_popupwindow, new String[]{"title"}, new int[]{R.id.pw_item});
			
			popupList.setAdapter(adapter);
			final PopupWindow window=pw;
			popupList.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					OnClickListener listener=(OnClickListener)(moreList.get(position)).get("listener");
					// the clicked view carries the item's id and the current target to the listener
					view.setId((Integer)(moreList.get(position)).get("viewId"));
					view.setTag(MenuWindow.this.target);
					listener.onClick(view);
					window.dismiss();
				}	
			});
			// The list is measured unconstrained, and its measured height is used as a per-row
			// height below.
			popupList.measure(0, 0);
			pw.setWidth(popupList.getMeasuredWidth()-20);
			
			// For example, with a measured height of 40 and 3 items, the height is (40 + 20) * 3 -
			// 20 = 160.
			pw.setHeight((popupList.getMeasuredHeight()+20)*moreList.size()-20);
			pw.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.menu_item));  
			pw.setOutsideTouchable(true);			
		}
		return pw;
	}
	public Integer getXoff() {
		return xoff;
	}
	public void setXoff(Integer xoff) {
		this.xoff = xoff;
	}
	public Integer getYoff() {
		return yoff;
	}
	public void setYoff(Integer yoff) {
		this.yoff = yoff;
	}
}
