/*
 * Lists the groups that donated to one activity. initView wires the list, and after a 300 ms delay
 * initData asks ActivityService for all donation details. On success the results are appended to
 * models and the adapter is refreshed. The adapter reads models directly. Rows built by
 * createUserItem carry a GroupViewHolder tag, which fillUserItem uses to bind each row. Tapping a
 * row's container opens GroupHomeActivity for the group id stored on that container.
 */
package org.galdarix.activitys.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.activitys.group.GroupHomeActivity;
import org.galdarix.bean.GroupDonateInfo;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.ActivityService;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.LoadCallback;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

/**
 * Desp:活动捐赠详情页面
 */
public class ActivityDonateDetailsActivity extends BaseActivity {

    /**
     * 0 when the intent carries no activityId extra.
     */
    private Long                         activityId;

    private ListView                     listView;

    private DonateGroupAdapter           adapter;

    /**
     * Shared by the adapter, which reads it, and the load callback, which fills it.
     */
    List<GroupDonateInfo>                models = new ArrayList<GroupDonateInfo>();

    @Override
    public void initView() {
        activityId = this.getIntent()
            .getLongExtra("activityId", 0L);
        findViewById(R.id.returnBtn).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.activityDonateGroupList);
        adapter = new DonateGroupAdapter(this);
        listView.setAdapter(adapter);
        // A ColorDrawable of 0 is fully transparent, so pressed rows show no highlight.
        listView.setSelector(new ColorDrawable(0));

        // The Handler posts to the looper of the thread that runs initView. The load starts 300 ms
        // later instead of during setup.
        new Handler().postDelayed(new Runnable() {

            public void run() {
                initData();

            }
        }, 300);

    }

    private void initData() {
        // Cleared before the request, so a failed load leaves the list empty.
        models.clear();
        ActivityService.getInstance().getAllDonateDetail(activityId, ActivityDonateDetailsActivity.this, new LoadCallback() {

            public void execute(CallbackResult result, Object... obj) {
                if(CallbackResult.SUCCESS.equals(result)){

                    // obj[0] is cast unchecked to the donation list. Only SUCCESS changes the
                    // data; any other result leaves it untouched.
                    models.addAll( (List<GroupDonateInfo>)obj[0]);
                    adapter.notifyDataSetChanged();
                }

            }
        });

    }

    public void doOnClick(View v) {
        Log.v(this.getClass()
            .getName(), v.getId() + "");
        switch (v.getId()) {
            case R.id.returnBtn:
                finish();
                break;

            case R.id.aroundGroupGroupViewContainer:
                Long itemId = (Long) v.getTag();
                Intent groupIntent = new Intent(this, GroupHomeActivity.class);
                groupIntent.putExtra("groupId", itemId);
                startActivity(groupIntent);
                break;
        }
    }

    /**
     * The pull-to-load hooks are empty, so this list never reloads or pages from the server; it
     * shows only what initData loaded.
     */
    private class DonateGroupAdapter extends SupportPullToLoadAdapter {

        public DonateGroupAdapter(Activity context) {
            super(context);
        }

        public int getCount() {
            return models.size();
        }

        public Object getItem(int position) {
            return models.get(position);
        }

        public long getItemId(int position) {
            return models.get(position)
                .getId();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when there is no recycled view. Otherwise the recycled
            // row and its holder are reused.
            if (convertView == null) {
                convertView = createUserItem();
            }

            fillUserItem(convertView, models.get(position));

            return convertView;
        }

        @Override
        public void reloadDataFromServer(ListLoadCallback callback) {

        }

        @Override
        public void getMoreDataFromServer(ListLoadCallback callback) {

        }

        @Override
        public void updateContent(List<?> result, boolean isAppend) {

        }

    }

    /**
     * Caches the child views of one row so that rebinding does not repeat findViewById.
     */
    private class GroupViewHolder {

        ImageView aroundGroupIcon;
        ImageView aroundGroupListCertifiedFlag;
        TextView  aroundGroupName;
        TextView  groupDonateNumDes;
        View      aroundGroupGroupViewContainer;

        public GroupViewHolder(View viewGroup){
            this.aroundGroupIcon = (ImageView) viewGroup.findViewById(R.id.aroundGroupIcon);
            this.aroundGroupListCertifiedFlag = (ImageView) viewGroup.findViewById(R.id.aroundGroupListCertifiedFlag);
            this.aroundGroupName = (TextView) viewGroup.findViewById(R.id.aroundGroupName);
            this.groupDonateNumDes = (TextView) viewGroup.findViewById(R.id.groupDonateNumDes);
            this.aroundGroupGroupViewContainer = viewGroup.findViewById(R.id.aroundGroupGroupViewContainer);

        }
    }

    private void fillUserItem(View convertView, GroupDonateInfo model) {
        // Relies on the holder that createUserItem placed in the row's tag.
        GroupViewHolder holder = (GroupViewHolder) convertView.getTag();

        YGMApplication.displayGroupIcon(ImageUtil.getImageUrl(model.getIconId(), this), holder.aroundGroupIcon);

        holder.aroundGroupIcon.setTag(model);

        WidgetUtil.setText(holder.aroundGroupName, model.getName());

        // The certified flag is hidden for every row.
        WidgetUtil.hide(holder.aroundGroupListCertifiedFlag);
        // For example, a donation of 50 renders as "捐赠金额:50元".
        holder.groupDonateNumDes.setText("捐赠金额:" + model.getDonation() + "元");

        // doOnClick reads this id back as a Long when the container is tapped.
        holder.aroundGroupGroupViewContainer.setTag(model.getId());
    }

    private View createUserItem() {
        // The row is inflated with a null parent, so the root's XML layout params are not applied
        // against the list.
        View vg = getLayoutInflater().inflate(R.layout.list_item_activity_donate_details, null);

        GroupViewHolder holder = new GroupViewHolder(vg);
        vg.setTag(holder);
        // The activity itself is the listener. Taps are handled by the
        // aroundGroupGroupViewContainer case in doOnClick.
        holder.aroundGroupGroupViewContainer.setOnClickListener(this);

        return vg;
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_activity_donate_list;
    }

}
