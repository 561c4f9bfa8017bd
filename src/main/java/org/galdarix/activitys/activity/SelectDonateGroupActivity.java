/*
 * Lets the user pick one donate group for an activity and then applies to that activity on behalf
 * of the chosen group. The activity id and two parallel lists of extra-field ids and values come
 * from the launching Intent. initView wires the list, and 300 ms later init fetches the groups
 * into models and refreshes the adapter. Each row's container carries its group id as a tag, so a
 * tap goes through doOnClick to submit. On success, submit sets RESULT_OK, opens
 * ShowQRCodeActivity with the returned code and closes this screen.
 */
package org.galdarix.activitys.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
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
import org.galdarix.activitys.gongyicode.ShowQRCodeActivity;
import org.galdarix.bean.ActivityApplyExtraField;
import org.galdarix.bean.GroupInfo;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.ActivityService;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.LoadCallback;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

public class SelectDonateGroupActivity extends BaseActivity {
    private ListView listView;
    private DonateGroupAdapter adapter;
    /**
     * The adapter's only data source: init clears and refills it, and getCount, getItem, getItemId
     * and getView all read it directly by position.
     */
    List<GroupInfo> models = new ArrayList<GroupInfo>();

    private Long activityId;
    private List<String> extraInfoIds;
    private List<String> extraInfoValues;


    @Override
    protected int getContentView() {
        return R.layout.activity_select_donate_group_list;
    }

    @Override
    public void initView() {
        Intent it = getIntent();
        // A missing extra yields -1; the Long is unboxed for the comparison below, and the screen
        // closes at once without loading anything.
        activityId = it.getLongExtra("activityId", -1);

        if (activityId == -1) {
            finish();
            return;
        }

        // Either list may be null if the caller did not supply it; both are handed unchanged to
        // ActivityApplyExtraField on submit.
        extraInfoIds = it.getStringArrayListExtra("extraInfoIds");
        extraInfoValues = it.getStringArrayListExtra("extraInfoValues");

        findViewById(R.id.returnBtn).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.activityDonateGroupList);
        adapter = new DonateGroupAdapter(this);
        listView.setAdapter(adapter);
        // A ColorDrawable with color 0 is fully transparent, so pressed rows show no selector
        // highlight.
        listView.setSelector(new ColorDrawable(0));
        // The group request is posted to this thread's Handler and starts 300 ms after the views
        // are set up.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                init();

            }
        }, 300);
    }

    private void init() {
        // Clearing first keeps rows from being appended twice if init runs again.
        models.clear();
        ActivityService.getInstance().getAllDonateGroup(activityId, this, new LoadCallback() {
            @Override
            public void execute(CallbackResult result, Object... obj) {
                if (CallbackResult.SUCCESS.equals(result)) {
                    // obj[0] is cast without a check to a list of GroupInfo; on any result other
                    // than SUCCESS the list stays empty and nothing is drawn.
                    models.addAll((List<GroupInfo>) obj[0]);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void doOnClick(View v) {
        switch (v.getId()) {
            case R.id.returnBtn:
                finish();
                break;
            case R.id.aroundGroupGroupViewContainer:
                // The tag holds the group id written by fillGroupItem for the row that was tapped,
                // so no position lookup is needed.
                Long groupId = (Long) v.getTag();
                submit(groupId);
                break;
        }
    }

    private void submit(Long groupId) {
        ActivityService.getInstance().applyDonateActivity(this, activityId, groupId, new ActivityApplyExtraField(extraInfoIds, extraInfoValues), new LoadCallback() {
            @Override
            public void execute(CallbackResult result, Object... obj) {
                if (result == CallbackResult.SUCCESS) {
                    // The result is set before the QR screen starts and before finish, so whoever
                    // launched this screen receives RESULT_OK.
                    setResult(RESULT_OK);
                    String qrcode = (String) obj[0];
                    Intent it = new Intent(SelectDonateGroupActivity.this, ShowQRCodeActivity.class);
                    it.putExtra("qrcode", qrcode);
                    startActivity(it);

                    finish();
                }

            }
        });
    }

    /**
     * Called only when the list has no view to recycle; the holder is stored as the row's tag, and
     * the click listener is attached once here rather than on every bind.
     */
    private View createGroupItem() {
        View vg = getLayoutInflater().inflate(R.layout.list_item_select_donate_group, null);
        GroupViewHolder vh = new GroupViewHolder(vg);
        vg.setTag(vh);
        vh.aroundGroupGroupViewContainer.setOnClickListener(this);
        return vg;
    }

    private void fillGroupItem(View convertView, GroupInfo groupInfo) {
        GroupViewHolder vh = (GroupViewHolder) convertView.getTag();

        YGMApplication.displayGroupIcon(ImageUtil.getImageUrl(groupInfo.getIconId(), this), vh.aroundGroupIcon);
        vh.aroundGroupIcon.setTag(groupInfo);
        WidgetUtil.setText(vh.aroundGroupName, groupInfo.getName());
        WidgetUtil.setText(vh.aroundGroupInfo, groupInfo.getDescription());
        if (groupInfo.getIsRecommend()) {
            vh.aroundGroupAdviceText.setVisibility(View.VISIBLE);
        } else {
            vh.aroundGroupAdviceText.setVisibility(View.GONE);
        }
        // Every bind overwrites this tag, so a recycled row reports the group it currently shows
        // rather than the one it showed before.
        vh.aroundGroupGroupViewContainer.setTag(groupInfo.getId());
    }

    /**
     * Rows come only from models, which init fills; the three pull-to-load hooks have empty bodies
     * here, so no paging request is made through them.
     */
    private class DonateGroupAdapter extends SupportPullToLoadAdapter {

        public DonateGroupAdapter(Activity activity) {
            super(activity);
        }

        @Override
        public void getMoreDataFromServer(ListLoadCallback callback) {

        }

        @Override
        public void reloadDataFromServer(ListLoadCallback callback) {

        }

        @Override
        public void updateContent(List<?> result, boolean isAppend) {

        }

        @Override
        public int getCount() {
            return models.size();
        }

        @Override
        public Object getItem(int position) {
            return models.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the group's own id, not its position in the list.
            return models.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = createGroupItem();
            }
            fillGroupItem(convertView, models.get(position));
            return convertView;
        }
    }

    /**
     * Caches the five child views of one row so fillGroupItem avoids repeated findViewById calls.
     */
    private class GroupViewHolder {
        ImageView aroundGroupIcon;
        TextView aroundGroupName;
        TextView aroundGroupInfo;
        TextView aroundGroupAdviceText;
        View aroundGroupGroupViewContainer;

        public GroupViewHolder(View vg) {
            aroundGroupIcon = (ImageView) vg.findViewById(R.id.aroundGroupIcon);
            aroundGroupName = (TextView) vg.findViewById(R.id.aroundGroupName);
            aroundGroupInfo = (TextView) vg.findViewById(R.id.aroundGroupInfo);
            aroundGroupAdviceText = (TextView) vg.findViewById(R.id.aroundGroupAdvice);
            aroundGroupGroupViewContainer = vg.findViewById(R.id.aroundGroupGroupViewContainer);
        }
    }
}
