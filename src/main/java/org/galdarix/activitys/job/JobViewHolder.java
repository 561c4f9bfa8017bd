/*
 * Caches the child views of one job list row, looked up once through BaseViewHolder's getters so
 * NgoJobActivity can refill recycled rows without searching the view tree again.
 */
package org.galdarix.activitys.job;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.galdarix.R;
import org.galdarix.view.BaseViewHolder;

class JobViewHolder extends BaseViewHolder {
	
	public final ImageView groupIcon;

	public final View groupContainer;
	
	public final TextView groupName;
	
	public final ImageView groupFlag;
	
	public final View detailContainer;

	public final TextView jobTitle;

	public final ImageView jobFlag;
	
	public final TextView salary;
	
	public final TextView publishAt;

	public final TextView description;

	public final TextView address;
	
	public final TextView distance;

	JobViewHolder(View view){
		super(view);
		groupIcon = getIV(R.id.groupIcon);
		// Both containers are clickable areas whose tags carry the group id and job id of the row.
		groupContainer = getVG(R.id.groupContainer);
		groupName = getTV(R.id.groupName);
		groupFlag = getIV(R.id.groupFlag);
		detailContainer = getVG(R.id.detailContainer);
		jobTitle = getTV(R.id.jobTitle);
		jobFlag = getIV(R.id.jobFlag);
		salary = getTV(R.id.salary);
		// Field and id names differ here: publishAt is the timeBefore view and description is
		// jobDescription.
		publishAt = getTV(R.id.timeBefore);
		description = getTV(R.id.jobDescription);
		address = getTV(R.id.address);
		distance = getTV(R.id.distance);
	}
	
}
