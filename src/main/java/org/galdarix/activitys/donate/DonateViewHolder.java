/*
 * Holds one donation row's child views, looked up once by id when the row is inflated, so filling
 * a recycled row needs no further lookups.
 */
package org.galdarix.activitys.donate;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.galdarix.R;
import org.galdarix.view.BaseViewHolder;

class DonateViewHolder extends BaseViewHolder {

	/**
	 * Field initializers run after super(view) returns, so these lookups see the row view.
	 */
	public final ImageView groupIcon = getIV(R.id.groupIcon);
	public final ImageView groupCertifiedFlag = getIV(R.id.groupCertifiedFlag);
	public final TextView groupName = getTV(R.id.groupName);
	public final View detailContainer = getVG(R.id.detailContainer);

	public final TextView description = getTV(R.id.description);
	public final TextView address = getTV(R.id.address);
	public final TextView distance = getTV(R.id.distance);

	DonateViewHolder(View view) {
		super(view);
	}
}
