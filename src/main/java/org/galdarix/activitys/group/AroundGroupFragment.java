/*
 * Shows a pull-to-load list of nearby groups of the type given in the fragment arguments, lets the
 * user follow a group, and opens a group's home screen. The inner adapter does the paging: a
 * reload asks GroupService for page 1 and replaces the shared model list, and loading more asks
 * for the inherited page and appends to it. Each row's views carry that row's GroupInfo as their
 * tag, so onClick and the follow callback change that object and redraw with notifyDataSetChanged.
 * Follow changes made inside GroupHomeActivity come back through onActivityResult and are written
 * into the same model.
 */
package org.galdarix.activitys.group;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.bean.GroupInfo;
import org.galdarix.common.Constants;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.FollowService;
import org.galdarix.service.GroupService;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.LoadCallback;
import org.galdarix.view.pullToAutoLoad.ListViewPullToAutoLoadManager;
import org.galdarix.view.pullToAutoLoad.LoadType;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

@SuppressWarnings("UnusedDeclaration")
public class AroundGroupFragment extends Fragment implements View.OnClickListener {
    private ListView listView;

    private GroupAdapter adapter;

    /**
     * Backing rows for the adapter. It stays null until the first updateContent, and until then
     * the list shows no rows at all, not even the loading row.
     */
    private List<GroupInfo> model;

    private View rootView;

    /**
     * Read from the "groupType" argument in onCreateView and sent with every load request.
     */
    private String groupType;

    private ListViewPullToAutoLoadManager pullToAutoLoadManager;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // getArguments() must be non-null, so the fragment has to be created with a Bundle that
        // holds "groupType".
        this.groupType = getArguments().getString("groupType");
        this.rootView = inflater.inflate(R.layout.activity_around_group_list, container, false);
        this.listView = (ListView) this.rootView.findViewById(R.id.aroundGroupList);
        this.adapter = new GroupAdapter(getActivity());
        this.listView.setAdapter(this.adapter);
        // A fully transparent drawable, so pressed rows show no selector highlight.
        this.listView.setSelector(new ColorDrawable(0));

        this.pullToAutoLoadManager = new ListViewPullToAutoLoadManager(LoadType.BOTH, getActivity(), (LinearLayout) rootView);

        // Posting defers the first load to a later pass of the main thread's queue, after this
        // method has returned the view.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                pullToAutoLoadManager.fireReload4NotPull();
            }
        });

        return this.rootView;
    }

    private SharePreferenceUtil getSp() {
        return SharePreferenceUtil.getInstance(getActivity().getApplication());
    }

    private class GroupAdapter extends SupportPullToLoadAdapter {
        public GroupAdapter(Activity activity) {
            super(activity);
        }

        // one extra row at the end for the bottom loading view
        @Override
        public int getCount() {
            // Example: a model of 3 groups gives 4, with position 3 as the loading row; a null
            // model gives 0.
            return model != null ? model.size() + 1 : 0;
        }

        @Override
        public Object getItem(int position) {
            // The loading row has no GroupInfo, so the boxed Integer -1 is returned for it
            // instead.
            return position == getCount() - 1 ? -1 : model.get(position);
        }

        @Override
        protected boolean locateBeforeReload() {
            // True once more than 60,000 ms have passed since the stored last locate time; for
            // example, 90 s ago gives 90000 > 60000.
            return System.currentTimeMillis() - getSp().getLatestLocateTime() > 1 * 60 * 1000;
        }

        @Override
        public long getItemId(int position) {
            return position == getCount() - 1 ? Long.MIN_VALUE : model.get(position).getId();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the loading row and type 1 is a group row. Because of this split, a
            // convertView recycled into a group position came from an earlier group row and
            // carries a GroupViewHolder tag.
            return position == getCount() - 1 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rv;
            if (position == getCount() - 1) {
                rv = super.getBottomLoadingView();
            } else {
                if (convertView == null) {
                    convertView = createGroupItem();
                }
                // Binding runs for fresh and recycled views alike, so every text, visibility and
                // tag has to be set here for each row.
                fillGroupItem(convertView, model.get(position));
                rv = convertView;
            }

            return rv;
        }

        @Override
        public void updateContent(List<?> result, boolean isAppend) {
            // A null result is treated as an empty page; with isAppend false, that empties the
            // list.
            if (result == null) {
                result = Collections.emptyList();
            }

            if (model == null) {
                model = new ArrayList<GroupInfo>();
            }

            if (!isAppend) {
                model.clear();
            }

            // Unchecked cast: the result must hold GroupInfo elements, or a ClassCastException
            // appears later when rows are read.
            model.addAll((List<GroupInfo>) result);
        }

        @Override
        public void getMoreDataFromServer(final ListLoadCallback callback) {
            // Differs from reloadDataFromServer only in two ways: it asks for the page inherited
            // from SupportPullToLoadAdapter instead of 1, and it passes false instead of true to
            // defaultProcessLoadResult.
            GroupService.getInstance().loadNearGroup(getActivity(), page, groupType, new LoadCallback() {
                @Override
                public void execute(CallbackResult result, Object... obj) {
                    defaultProcessLoadResult(callback, false, result, obj);
                }
            });
        }

        @Override
        public void reloadDataFromServer(final ListLoadCallback callback) {
            GroupService.getInstance().loadNearGroup(getActivity(), 1, groupType, new LoadCallback() {
                @Override
                public void execute(CallbackResult result, Object... obj) {
                    defaultProcessLoadResult(callback, true, result, obj);
                }
            });
        }
    }

    /**
     * Inflates a row with a null parent and stores a GroupViewHolder as its tag, so fillGroupItem
     * can skip repeated findViewById calls. The three listeners are attached once per created view
     * and dispatch to this fragment's onClick, which reads the GroupInfo tag that fillGroupItem
     * sets on every bind.
     */
    private View createGroupItem() {
        View vg = getActivity().getLayoutInflater().inflate(R.layout.list_item_around_group, null);
        GroupViewHolder vh = new GroupViewHolder(vg);
        vg.setTag(vh);
        vh.aroundGroupAddGroupBtn.setOnClickListener(this);
        vh.aroundGroupGroupViewContainer.setOnClickListener(this);
        vh.aroundGroupInfoViewContainer.setOnClickListener(this);
        return vg;
    }

    private class GroupViewHolder {
        ImageView aroundGroupIcon;
        ImageView aroundGroupListCertifiedFlag;
        TextView aroundGroupName;
        TextView aroundGroupNews;
        TextView aroundGroupInfo;
        View aroundGroupGroupViewContainer;
        View aroundGroupInfoViewContainer;
        Button aroundGroupAddGroupBtn;

        public GroupViewHolder(View vg) {
            this.aroundGroupIcon = (ImageView) vg.findViewById(R.id.aroundGroupIcon);
            this.aroundGroupListCertifiedFlag = (ImageView) vg.findViewById(R.id.aroundGroupListCertifiedFlag);
            this.aroundGroupName = (TextView) vg.findViewById(R.id.aroundGroupName);
            this.aroundGroupNews = (TextView) vg.findViewById(R.id.aroundGroupNews);
            this.aroundGroupInfo = (TextView) vg.findViewById(R.id.aroundGroupInfo);
            this.aroundGroupGroupViewContainer = vg.findViewById(R.id.aroundGroupGroupViewContainer);
            this.aroundGroupInfoViewContainer = vg.findViewById(R.id.aroundGroupInfoViewContainer);
            this.aroundGroupAddGroupBtn = (Button) vg.findViewById(R.id.aroundGroupAddGroupBtn);
        }
    }


    private void fillGroupItem(View convertView, GroupInfo groupInfo) {
        GroupViewHolder vh = (GroupViewHolder) convertView.getTag();

        String imageUrl = ImageUtil.getImageUrl(groupInfo.getIconId(), getActivity());
        YGMApplication.displayGroupIcon(imageUrl, vh.aroundGroupIcon);
        vh.aroundGroupIcon.setTag(groupInfo);

        WidgetUtil.setText(vh.aroundGroupName, groupInfo.getName());
        // Groups with no latest message time hide the news line. Otherwise the line reads as the
        // relative time, then a space, then the message text.
        if (groupInfo.getLatestMessageAt() != null) {
            vh.aroundGroupNews.setVisibility(View.VISIBLE);
            String timeBefore = WidgetUtil.getTimeBefore(getActivity(), groupInfo.getLatestMessageAt());
            String s = " " + groupInfo.getLatestMessage();
            WidgetUtil.setText(vh.aroundGroupNews, timeBefore + s);
        } else {
            vh.aroundGroupNews.setVisibility(View.GONE);
        }

        WidgetUtil.setGroupType(vh.aroundGroupListCertifiedFlag, groupInfo.getType());

        // The literal placeholders 1$ to 4$ in the template are replaced with the member count,
        // the followed-user count and the two parts from WidgetUtil.getDistance, and the result is
        // rendered as HTML. For example, a "1$" with 12 members becomes "12".
        String baseInfo = getString(R.string.around_group_base_info);
        baseInfo = baseInfo.replace("1$", new StringBuilder().append(groupInfo.getMemberNumber()).toString());
        baseInfo = baseInfo.replace("2$", new StringBuilder().append(groupInfo.getFollowedUserNumber()).toString());
        String[] distance = WidgetUtil.getDistance(getActivity(), groupInfo.getDistance());
        baseInfo = baseInfo.replace("3$", distance[0]);
        baseInfo = baseInfo.replace("4$", distance[1]);
        WidgetUtil.setText(vh.aroundGroupInfo, Html.fromHtml(baseInfo));

        // Relate types 1 and 2 show the grey, non-clickable followed button. Any other value, such
        // as the -1 set by updateGroupFollowStatus, shows the orange add button, which is the only
        // state that needs the GroupInfo tag.
        if (groupInfo.getRelateType() == 1
                || groupInfo.getRelateType() == 2) {
            toggleBtn(vh.aroundGroupAddGroupBtn, false);
        } else {
            vh.aroundGroupAddGroupBtn.setTag(groupInfo);
            toggleBtn(vh.aroundGroupAddGroupBtn, true);
        }

        // Both containers are retagged on every bind, so a recycled row opens the group it now
        // shows.
        vh.aroundGroupGroupViewContainer.setTag(groupInfo);
        vh.aroundGroupInfoViewContainer.setTag(groupInfo);
    }

    private void toggleBtn(Button btn, boolean enable) {
        if (enable) {
            btn.setBackgroundResource(R.drawable.orange_button);
            btn.setClickable(true);
            btn.setText(R.string.add_group);
        } else {
            btn.setBackgroundResource(R.drawable.dark_grey_button);
            btn.setClickable(false);
            btn.setText(getString(R.string.has_followed));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the GroupHomeActivity launched in onClick are handled. A missing
        // groupId extra reads as -1 and is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == Constants.RequestCode.VIEW_GROUP.value) {
            Long groupId = data.getLongExtra("groupId", -1);
            boolean isFollow = data.getBooleanExtra("isFollow", false);
            if (groupId != -1) {
                updateGroupFollowStatus(groupId, isFollow);
            }
        }
    }

    /**
     * Marks the first group with a matching id as followed (1) or not followed (-1) and redraws.
     * With no match or no model, nothing changes.
     */
    private void updateGroupFollowStatus(Long groupId, boolean isFollow) {
        if (this.model != null) {
            for (GroupInfo g : this.model) {
                if (g.getId().equals(groupId)) {
                    g.setRelateType(isFollow ? 1 : -1);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.aroundGroupInfoViewContainer:
            case R.id.aroundGroupGroupViewContainer:
                // Started for a result, so follow changes made on the group home screen come back
                // through onActivityResult.
                Intent intent = new Intent(getActivity(), GroupHomeActivity.class);
                intent.putExtra("groupId", ((GroupInfo) v.getTag()).getId());
                startActivityForResult(intent, Constants.RequestCode.VIEW_GROUP.value);
                break;
            case R.id.aroundGroupAddGroupBtn:
                // The button is clickable only after fillGroupItem has tagged it with this row's
                // group.
                final GroupInfo info = (GroupInfo) v.getTag();
                // On success the callback marks the group as followed (relate type 1), which greys
                // its button on the next redraw.
                FollowService.getInstance().addFollow(getActivity(), info.getId(), Constants.TYPE_COMMUNITY, new LoadCallback() {
                    @Override
                    public void execute(CallbackResult result, Object... obj) {
                        if (result == CallbackResult.SUCCESS) {
                            info.setRelateType(1);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });

                break;
        }
    }
}
