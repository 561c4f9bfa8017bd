/*
 * Holds the views of one timeline row and fills its four text fields, hiding any whose text is
 * empty. The time and main text keep their layout color. The point and date take the color last
 * given to setColor, so setColor must come before fill on each bind.
 */
package org.galdarix.activitys.timeline;

import android.view.View;
import android.widget.TextView;

import org.apmem.tools.layouts.FlowLayout;
import org.galdarix.R;
import org.galdarix.common.util.StringUtil;
import org.galdarix.view.BaseViewHolder;
import org.galdarix.view.TimelineNode;

public class TimelineInfoViewHolder extends BaseViewHolder {

	public final TextView infoTime = getTV(R.id.infoTime);

	public final TextView infoPoint = getTV(R.id.infoPoint);

	public final TimelineNode timeLine = (TimelineNode) get(R.id.timeLine);

	public final TextView infoDate = getTV(R.id.infoDate);

	public final TextView info = getTV(R.id.info);

	public final FlowLayout infoPhotos = (FlowLayout) get(R.id.infoPhotos);

	public final View infoContainer = get(R.id.infoContainer);

	/**
	 * Row color that fill applies to the point and date labels. It stays 0 until setColor is first
	 * called.
	 */
	private int color;

	public TimelineInfoViewHolder(View view) {
		super(view);
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color, String colorStr) {
		this.color = color;
	}

	private void fill(TextView view, CharSequence text) {
		fill(view, text, -1);
	}

	/**
	 * A color of -1 leaves the view's current text color unchanged. Text that StringUtil.isEmpty
	 * reports as empty sets the view to GONE, so the view takes no space in the row.
	 */
	private void fill(TextView view, CharSequence text, int color) {
		if (StringUtil.isEmpty(text)) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			view.setText(text);
			if (color != -1) {
				view.setTextColor(color);
			}
		}
	}

	public void fill(String infoTime, String infoPoint, String infoDate, CharSequence info) {
		fill(this.infoTime, infoTime);
		fill(this.infoPoint, infoPoint, color);
		fill(this.infoDate, infoDate, color);
		fill(this.info, info);
	}

}
