package org.galdarix.activitys.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.util.Iterator;
import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.ViewUserActivity;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.activitys.group.GroupHomeActivity;
import org.galdarix.bean.GroupInfo;
import org.galdarix.bean.UserSimpleInfo;
import org.galdarix.common.Constants;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.manager.BlacklistManager;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;

/**
 * Lists either blocked users or blocked groups, chosen by the targetType argument, parsing the
 * data argument from JSON into the matching list each time the view is created. BlacklistAdapter
 * binds each entry's icon and name and stores the entry's id as the tag of both the row container
 * and its remove button, with this fragment as their click listener. onClick reads that tag back:
 * the remove button asks BlacklistManager to delete the entry on the server and, on success, drops
 * it from the local list and refreshes the adapter; tapping the row opens the user's or the
 * group's page.
 */
public class BlacklistFragment extends Fragment implements View.OnClickListener {
    private List<UserSimpleInfo> users;
    private List<GroupInfo> groups;

    private ListView blacklistListView;
    private LayoutInflater inflater;
    /**
     * True when targetType equals Constants.TYPE_USER; only the list for that type is filled, the
     * other stays null.
     */
    private boolean isUser;
    private Integer targetType;
    private BlacklistManager blacklistManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        targetType = args.getInt("targetType");
        String data = args.getString("data");

        // 0 表示用户，其他表示群组
        isUser = (targetType == Constants.TYPE_USER);
        if (isUser) {
            // The anonymous TypeToken subclass keeps the generic type List<UserSimpleInfo>
            // available at runtime for GsonUtils to build the list from.
            users = GsonUtils.fromJson(data, new TypeToken<List<UserSimpleInfo>>() {
            });
        } else {
            groups = GsonUtils.fromJson(data, new TypeToken<List<GroupInfo>>() {
            });
        }

        this.inflater = inflater;
        this.blacklistManager = BlacklistManager.getInstance(getActivity().getApplication());
        View rootView = inflater.inflate(R.layout.fragment_blacklist, null);
        blacklistListView = (ListView) rootView.findViewById(R.id.blacklistListView);

        blacklistListView.setAdapter(new BlacklistAdapter());

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Both clickable views carry the entry's Long id as their tag, set in getView.
        final Long targetId = (Long) v.getTag();

        switch (v.getId()) {
            case R.id.blacklistRemoveBtn:
                blacklistManager.deleteToServer(getActivity(), targetId, targetType, new LoadCallback() {
                    @Override
                    public void execute(CallbackResult result, Object... obj) {
                        if (result == CallbackResult.SUCCESS) {
                            // The local list changes only after the server confirms the delete; on
                            // failure the row stays.
                            removeData(targetId);
                        }
                    }
                });
                break;
            case R.id.blacklistContainer:
                Intent intent = new Intent();
                if (isUser) {
                    intent.setClass(getActivity(), ViewUserActivity.class);
                    intent.putExtra("userId", targetId);
                } else {
                    intent.setClass(getActivity(), GroupHomeActivity.class);
                    intent.putExtra("groupId", targetId);
                }
                startActivity(intent);
                break;
        }
    }

    private void removeData(Long targetId) {
        if (isUser) {
            Iterator<UserSimpleInfo> iter = users.iterator();
            while (iter.hasNext()) {
                UserSimpleInfo user = iter.next();
                // Ids are boxed Longs, so equals compares values; == would compare references and
                // could fail for ids above 127.
                if (user.getId().equals(targetId)) {
                    iter.remove();
                    // Stops at the first match, so only one entry is removed even if an id
                    // appeared twice.
                    break;
                }
            }
        } else {
            Iterator<GroupInfo> iter = groups.iterator();
            while (iter.hasNext()) {
                GroupInfo group = iter.next();
                if (group.getId().equals(targetId)) {
                    iter.remove();
                    break;
                }
            }
        }

        ((BlacklistAdapter) blacklistListView.getAdapter()).notifyDataSetChanged();
    }

    private class BlacklistAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Only the list for the current type is counted.
            return isUser ? CollectionUtil.size(users) : CollectionUtil.size(groups);
        }

        @Override
        public Object getItem(int position) {
            return isUser ? users.get(position) : groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BlacklistItemPlaceHolder vh;
            // Rows are recycled: a new row is inflated and given a holder only when there is none
            // to reuse, otherwise the holder is taken from the row's tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_blacklist, null);
                vh = new BlacklistItemPlaceHolder(convertView);
                convertView.setTag(vh);
            } else {
                vh = (BlacklistItemPlaceHolder) convertView.getTag();
            }

            Object obj = getItem(position);
            if (isUser) {
                UserSimpleInfo user = (UserSimpleInfo) obj;
                YGMApplication.displayIcon(ImageUtil.getImageUrl(user.getIconId(), "_42x42", getActivity()),
                        vh.blacklistIcon);
                vh.blacklistName.setText(user.getUserName());
                // Tags must be rewritten on every bind because a recycled row still carries the
                // previous entry's id.
                vh.blacklistRemoveBtn.setTag(user.getId());
                vh.blacklistContainer.setTag(user.getId());
            } else {
                GroupInfo group = (GroupInfo) obj;
                YGMApplication.displayGroupIcon(
                        ImageUtil.getImageUrl(group.getIconId(), "_42x42", getActivity()),
                        vh.blacklistIcon);
                vh.blacklistName.setText(group.getName());
                vh.blacklistRemoveBtn.setTag(group.getId());
                vh.blacklistContainer.setTag(group.getId());
            }

            // The fragment itself handles both clicks and tells them apart by view id in onClick.
            vh.blacklistRemoveBtn.setOnClickListener(BlacklistFragment.this);
            vh.blacklistContainer.setOnClickListener(BlacklistFragment.this);

            return convertView;
        }
    }

    /**
     * Caches the four child views of a row so getView does not look them up on each bind.
     */
    private class BlacklistItemPlaceHolder {
        ImageView blacklistIcon;
        TextView blacklistName;
        Button blacklistRemoveBtn;
        View blacklistContainer;

        BlacklistItemPlaceHolder(View view) {
            blacklistIcon = (ImageView) view.findViewById(R.id.blacklistIcon);
            blacklistName = (TextView) view.findViewById(R.id.blacklistName);
            blacklistRemoveBtn = (Button) view.findViewById(R.id.blacklistRemoveBtn);
            blacklistContainer = view.findViewById(R.id.blacklistContainer);
        }
    }

}
