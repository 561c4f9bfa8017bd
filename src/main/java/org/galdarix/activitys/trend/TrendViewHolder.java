/*
 * Holds the views of one timeline row, looks them up once in the constructor, and fills them from
 * four pieces of text. The caller sets the row color through setColor before calling fill, because
 * fill tints the distance and date views with it. Empty text hides a view rather than leaving a
 * blank gap.
 */
package org.galdarix.activitys.trend;

import android.view.View;
import android.widget.TextView;

import org.apmem.tools.layouts.FlowLayout;
import org.galdarix.R;
import org.galdarix.common.util.StringUtil;
import org.galdarix.view.BaseViewHolder;
import org.galdarix.view.TimelineNode;

public class TrendViewHolder extends BaseViewHolder
{
	public final TextView infoTime;
	public final TextView infoDestance;
	public final TimelineNode timeLine;
	public final TextView infoDate;
	
	public final TextView info;
	public final FlowLayout infoPhotos;
	public final View infoContainer;
	
	public TrendViewHolder(View view){
		super(view);
		infoTime = getTV(R.id.infoTime);
		infoDestance = getTV(R.id.infoDestance);
		timeLine = (TimelineNode)get(R.id.timeLine);
		infoDate = getTV(R.id.infoDate);
		
		info = getTV(R.id.info);
		infoPhotos = (FlowLayout)get(R.id.infoPhotos);
		infoContainer = get(R.id.infoContainer);
	}
	
	/**
	 * Set per row by the caller before fill; the string form is what the activity passes to
	 * ContentFormat when it builds colored content.
	 */
	private int color;
	private String colorStr;
	
	public int getColor(){
		return color;
	}
	public String getColorStr(){
		return colorStr;
	}
	
	public void setColor(int color, String colorStr){
		this.color = color;
		this.colorStr = colorStr;
	}
	
	/**
	 * Delegates with -1, so the time and info views keep the text color from the layout.
	 */
	private void fill(TextView view, CharSequence text){
		fill(view, text, -1);
	}
	
	/** Hides the view when text is empty; a color of -1 keeps the current text color. */
	private void fill(TextView view, CharSequence text, int color){
		if(StringUtil.isEmpty(text)){
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			view.setText(text);
			if(color != -1){
				view.setTextColor(color);
			}
		}
	}
	
	public void fill(String time, String destance, String date, CharSequence info){
		fill(infoTime, time);
		// Distance and date are tinted with the current row color, so setColor must run first or
		// they take the previous row's color.
		fill(infoDestance, destance, this.color);
		fill(infoDate, date, this.color);
		fill(this.info, info);
	}
}
