/*
 * Shows the user's city in the title bar and lists reward items in a ListView, opening a detail
 * screen for the tapped row. initModels reads the city from preferences and trims a trailing 市. It
 * then shows the locally stored rewards for that city and asks CareRewardDataService for a fresh
 * list, which replaces models on success. MyAdapter reads the models field on every call. Each row
 * view carries an ItemViewHolder in its tag; fillRewardItem fills it, and the shared click
 * listener reads the reward id from it.
 */
package org.galdarix.activitys.care;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.galdarix.R;
import org.galdarix.activitys.BaseListViewActivity;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.bean.RewardItem;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.manager.CareRewardManager;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.CareRewardDataService;
import org.galdarix.service.LoadCallback;

/**
 * Lists the rewards for the user's city.
 */
public class CareRewardActivity extends BaseListViewActivity {
	
	private List<RewardItem> models;
	private MyAdapter listAdapter;
	private CareRewardDataService dataService = new CareRewardDataService();
	private CareRewardManager careRewardManager;
	private SimpleDateFormat endAtFormat;
	
	@Override
    protected String getActivityTitle() {
        return getString(R.string.care_reward);
    }

	@Override
	public void initView() {
		super.initView();
		careRewardManager = CareRewardManager.getInstance(getApplication());
		// Built here, after the activity exists, because the pattern comes from a string resource.
		endAtFormat = new SimpleDateFormat(getString(R.string.date_format), Locale.getDefault());
		listAdapter = new MyAdapter();
		listView.setAdapter(listAdapter);
		initModels();
	}
    
    private String myCity;
    
    private void initModels() {
    	myCity = getSp().getCity();
    	// Removes one trailing 市 so the same name is used for the title, the local store and the
    	// request. The first test has to reject an empty string: there lastIndexOf gives -1, which
    	// equals length() - 1, and substring(0, -1) would throw.
    	if (StringUtil.isNotEmpty(myCity) && myCity.lastIndexOf("市") == myCity.length() - 1) {
			myCity = myCity.substring(0, myCity.length() - 1);
		}
    	showCity(myCity);
    	// The local list is assigned before the request, so the screen shows stored rewards until
    	// the server answers. If the request fails, those rewards stay and only a toast appears.
    	models = careRewardManager.list(myCity);
        dataService.loadRewardList(this, myCity, new LoadCallback(){

            @Override
            public void execute(CallbackResult result, Object... obj) {
                if (result == CallbackResult.SUCCESS) {
                    models = (List<RewardItem>) obj[0];
                    // models is replaced rather than modified, so the adapter has to be told to
                    // redraw.
                    listAdapter.notifyDataSetChanged();
                } else {
                    ToastUtil.showToast(CareRewardActivity.this, 
                            "刷新失败，请检查网络设置!");
                }
            }
        });
    }
	
	private void showCity(String myCity) {
		setTitleBarRightText(myCity);
    }


	@Override
    public void doOnClick(View view) {
        switch (view.getId()) {
        	case R.id.cancel_btn:
        		finish();
        		break;
        }
    }
    
    private void fillRewardItem(View view, RewardItem rewardItem) {
    	ItemViewHolder vh = (ItemViewHolder) view.getTag();
    	// Rows without an icon URI get a default drawable. Setting an image in both branches keeps
    	// a recycled row from showing the previous item's icon.
    	if (StringUtil.isNotEmpty(rewardItem.getIconUri())) {
    	    YGMApplication.displayNormalImage(ImageUtil.getImageUrl(rewardItem.getIconUri(), "", this), vh.icon);
        } else {
        	vh.icon.setImageResource(R.drawable.yhd_card_50);
        }
    	
    	
    	vh.area.setText(rewardItem.getArea());
    	vh.detail.setText(rewardItem.getDetail());
    	vh.subject.setText(rewardItem.getSubject());
    	vh.endAt.setText(endAtFormat.format(rewardItem.getEndAt()));
    	// The id is kept in the holder because the click listener only receives the row view and
    	// reads the id from its tag.
    	vh.id = rewardItem.getId();
    }
    
	 private View.OnClickListener viewRewardDetailListener =  new View.OnClickListener() {
	        
	        @Override
	        public void onClick(View v) {
	        	ItemViewHolder vh = (ItemViewHolder) v.getTag();
	        	Long rewardId = vh.id;
	        	Intent it = new Intent(CareRewardActivity.this, CareRewardDetailActivity.class);
	        	// The id is sent as a Long extra under the key care.reward.id.
	        	it.putExtra("care.reward.id", rewardId);
	        	startActivity(it);
	        }
	    };
	    
	    private View createView() {
	    	// Inflated with no parent. The listener and the holder are attached once per view, and
	    	// recycled rows keep both.
	    	View v = getLayoutInflater().inflate(R.layout.list_item_reward, null);
	    	v.setOnClickListener(viewRewardDetailListener);
	    	v.setTag(new ItemViewHolder(v));
	    	return v;
	    }
    
    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Null-safe so the list can draw before models is set; getItem and getItemId are only
            // asked for positions below this count.
            return null == models ? 0 : models.size();
        }
        @Override
        public Object getItem(int position) {
            return models.get(position);
        }
        @Override
        public long getItemId(int position) {
            // The Long id is unboxed to the long that BaseAdapter expects.
            return models.get(position).getId();
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
            	convertView = createView();
            }
            fillRewardItem(convertView, models.get(position));
            return convertView;
        }
    }
	
	
	private class ItemViewHolder {
		/**
		 * Filled by fillRewardItem, not by the constructor.
		 */
		Long id;
		ImageView icon;
		TextView subject;
		TextView area;
		TextView endAt;
		TextView detail;

		ItemViewHolder(View view) {
			icon = (ImageView) view.findViewById(R.id.rewardIcon);
			subject = (TextView) view.findViewById(R.id.rewardSubject);
			area = (TextView) view.findViewById(R.id.rewardArea);
			detail = (TextView) view.findViewById(R.id.rewardDetail);
			endAt = (TextView) view.findViewById(R.id.rewardEndAt);
		}
	}
}
