/*
 * Maps a square tab index to its content source and to its load type. Tabs 0 and 1 both use
 * EventListAdapter, built with 1 and with null respectively, and tab 2 uses ShareListAdapter.
 */
package org.galdarix.activitys.square;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.galdarix.common.util.LoadDataTypeDescription;

public class SquareListAdapterMgr {
	public static final String TAG = "SQUARE";

	/**
	 * Indexed by tab number. Each entry is created and initialized the first time its tab is
	 * requested, then reused.
	 */
	public SquareItemListAdapter[] subAdapters = new SquareItemListAdapter[3];

	private Activity activity;

	public SquareListAdapterMgr(Activity activity) {
		super();
		this.activity = activity;
	}

	public void init(LayoutInflater inflater, ViewGroup container) {}

	/**
	 * The listAdapter argument reaches init only when a tab's entry is first built; later calls
	 * for that tab ignore it. Any tab outside 0 to 2 returns null.
	 */
	public SquareItemListAdapter<?> getListAdapter(BaseAdapter listAdapter, int tab) {
		SquareItemListAdapter<?> ret = null;
		switch (tab) {
			case 0:
				if (subAdapters[0] == null) {
					subAdapters[0] = new EventListAdapter(1);
					subAdapters[0].init(listAdapter, activity);
				}
				ret = subAdapters[0];
				break;
			case 1:
				if (subAdapters[1] == null) {
					subAdapters[1] = new EventListAdapter(null);
					subAdapters[1].init(listAdapter, activity);
				}
				ret = subAdapters[1];
				break;
			case 2:
				if (subAdapters[2] == null) {
					subAdapters[2] = new ShareListAdapter();
					subAdapters[2].init(listAdapter, activity);
				}
				ret = subAdapters[2];
				break;
		}
		return ret;
	}

	/**
	 * Uses the same tab numbering as getListAdapter, and unknown tabs return null.
	 */
	public LoadDataTypeDescription getDataTypeDescription(int tab) {
		LoadDataTypeDescription ret = null;
		switch (tab) {
			case 0:
				ret = LoadDataTypeDescription.SQUARE_GYHD;
				break;
			case 1:
				ret = LoadDataTypeDescription.SQUARE_SYHD;
				break;
			case 2:
				ret = LoadDataTypeDescription.SQUARE_SHARE;
				break;
		}
		return ret;
	}

}
