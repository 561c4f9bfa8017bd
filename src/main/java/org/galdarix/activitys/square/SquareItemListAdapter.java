/*
 * Contract for one tab's content source in the square list. It has BaseAdapter-style row calls
 * plus init and updateContent, which either replaces or appends a loaded page.
 */
package org.galdarix.activitys.square;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public interface SquareItemListAdapter<T> {

	public void init(BaseAdapter listAdapter, Activity activity);

	public int getCount();

	public Object getItem(int position);

	public long getItemId(int position);

	public View getView(int position, View convertView, ViewGroup parent);

	public void updateContent(List<?> result, boolean isAppend);

}
