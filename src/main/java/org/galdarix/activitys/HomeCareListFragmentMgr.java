/*
 * Builds the home screen's care list and keeps it in step with the data. Rows come from a list of
 * care entries that CareListModelMgr loads and hands to a callback. Each entry becomes one
 * inflated row inside the homeCareList layout, and tapping a row opens the activity mapped to its
 * subject id. init must come first: only its callback looks up careList and wires the edit button.
 * reset relies on careList having been set by that earlier callback.
 */
package org.galdarix.activitys;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.care.CareListModelMgr;
import org.galdarix.activitys.care.EditCareListActivity;
import org.galdarix.bean.CareInfo;
import org.galdarix.common.Constants.RequestCode;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;

public class HomeCareListFragmentMgr implements View.OnClickListener{
	private View rootView;
	private List<CareInfo> careListModel;
	private Activity activity;
	private LinearLayout careList;
	
	/**
	 * Reads the subject id that getCareListItemView stored as the row's tag and maps it to an
	 * activity class; when the mapping gives null, the tap does nothing.
	 */
	private View.OnClickListener viewCareDetailListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Integer careId = (Integer) v.getTag();
			Class<?> target = CareListModelMgr.getIntentClass(careId);
			if(target != null){
				Intent it = new Intent();
				it.setClass(activity, target);
				activity.startActivity(it);
			}
		}
	};

	public HomeCareListFragmentMgr(Activity activity,View rootView){
		this.rootView = rootView;
		this.activity = activity;
	}
	
	public void init(LayoutInflater inflater){
		initCareListModel(false,inflater);
	}
	
	public void reset(){
		initCareListModel(true,null);
	}

	/**
	 * Inflates a new row on every call, with no view recycling. The subject id set as the tag is
	 * what viewCareDetailListener reads back.
	 */
	private View getCareListItemView(int position,LayoutInflater inflater) {
		CareInfo data = careListModel.get(position);
		
		View convertView = inflater.inflate(R.layout.fragment_home_care_list, null);
		convertView.setOnClickListener(viewCareDetailListener );
		convertView.setTag(data.getSubjectId());
		ImageView icon = (ImageView) convertView.findViewById(R.id.homeCareListIcon);
		TextView subject = (TextView) convertView.findViewById(R.id.homeCareListSubject);
		TextView description = (TextView) convertView.findViewById(R.id.homeCareListDescription);
		TextView number = (TextView) convertView.findViewById(R.id.homeCareListNumber);
		
		icon.setBackgroundResource(data.getIconResoureId());
		subject.setText(data.getSubject());
		description.setText(data.getDescription());

		updateMessageNumber(number, data.getMessageNumber());
		
		return convertView;
	}
	
	/**
	 * A null, zero or negative count clears the badge and makes it INVISIBLE, so the row keeps its
	 * space; a count of 7 shows "7".
	 */
	private void updateMessageNumber(TextView numberView,Integer number){
		if(number!=null && number>0){
			// counts above nine are shown as "n"
			if(number>9){
				numberView.setText("n");
			}else{
				numberView.setText(number.toString());
			}
			numberView.setVisibility(View.VISIBLE);
		}else{
			numberView.setText("");
			numberView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * isReset picks the path: the first load finds the container and wires actions, while a reset
	 * rebuilds rows in the container it already has.
	 */
	private void initCareListModel(final boolean isReset,final LayoutInflater inflater){
		
		new CareListModelMgr(activity).getMyCareInfoList(new LoadCallback() {
			@Override
			public void execute(CallbackResult result, Object... args) {
				HomeCareListFragmentMgr.this.careListModel=(List<CareInfo>) args[0];
				if(isReset){
					// Clearing first stops the reloaded rows being appended after the old ones.
					HomeCareListFragmentMgr.this.careList.removeAllViews();
					for(int i=0;i<careListModel.size();i++){
						// reset passes a null inflater, so this path uses the activity's own
						// inflater instead.
						HomeCareListFragmentMgr.this.careList.addView(getCareListItemView(i,activity.getLayoutInflater()));
					}
				}else{
					HomeCareListFragmentMgr.this.careList = (LinearLayout)rootView.findViewById(R.id.homeCareList);
					for(int i=0;i<careListModel.size();i++){
						HomeCareListFragmentMgr.this.careList.addView(getCareListItemView(i,inflater));
					}
					// Only the first load wires the edit button, so reset does not attach the
					// listener again.
					HomeCareListFragmentMgr.this.initActions();
				}
			}
		});
		
	}

	private void initActions(){
		rootView.findViewById(R.id.homeCareEditBtn).setOnClickListener(this);
	}

	/**
	 * The edit button opens the care subject editor; TabHomeActivity rebuilds the rows when it
	 * returns the modified flag.
	 */
	@Override
	public void onClick(View v) {
		// The request code lets the host activity recognise this editor's result when it returns.
		activity.startActivityForResult(new Intent(activity, EditCareListActivity.class),
				RequestCode.HOME_CARE_EDIT.value);
	}


}
