/*
 * Lists the users who applied to one target, loading them page by page through a pull-to-auto-load
 * manager and CareRewardDataService. A header row shows the target title and the total joined
 * count, followed by either an empty placeholder or the user rows and a bottom loading row. Reload
 * always fetches page 1 and resets the page counter, while loading more uses the counter that
 * processLoadResult advances only when a page returns users. Tapping a user's icon or row opens
 * ViewUserActivity with that user's id.
 */
package org.galdarix.activitys.care;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.BaseListViewActivity;
import org.galdarix.activitys.ViewUserActivity;
import org.galdarix.bean.UserInfo;
import org.galdarix.bean.Volunteers;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.CareRewardDataService;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.LoadCallback;
import org.galdarix.view.UserListItemFactory;
import org.galdarix.view.pullToAutoLoad.ListViewPullToAutoLoadManager;
import org.galdarix.view.pullToAutoLoad.LoadType;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

public class ViewApplyUsersActivity extends BaseListViewActivity {
    private ListViewPullToAutoLoadManager autoLoadManager;
    private ApplyUserListAdapter listAdapter;
    private Long targetId = null;
    private CareRewardDataService dataService = new CareRewardDataService();
    private String targetTitle = "";

    private int joinedCount = 0;

    @Override
    public void initView() {
        super.initView();
        joinedCount = 0;
        // A missing targetId extra defaults to 0, and a missing title becomes empty so the header
        // never reads "null".
        targetId = getIntent().getLongExtra("targetId", 0);
        targetTitle = getIntent().getStringExtra("targetTitle");
        targetTitle = targetTitle == null ? "" : targetTitle;
        listAdapter = new ApplyUserListAdapter();
        listView.setAdapter(listAdapter);
        autoLoadManager = new ListViewPullToAutoLoadManager(LoadType.BOTH, ViewApplyUsersActivity.this, listViewContainer);
        // Posting to the handler runs the first reload after initView returns, once the manager
        // and adapter are both in place.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                autoLoadManager.fireReload4NotPull();
            }
        });
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.apply_user_list);
    }
    
    
    /**
     * The user id stored as a tag is what doOnClick reads back as a Long for the profile screen.
     */
    protected void setUserInfo(View view, UserInfo user) {
        UserListItemFactory.UserItemViewHolder vh = (UserListItemFactory.UserItemViewHolder) view.getTag();
        String imageUrl = ImageUtil.getImageUrl(user.getIconId(), this);
        UserListItemFactory.fillItem(vh, imageUrl, user.getUserName(), user.getSex(), user.getFlag(), user.getApplyAt(), null);
        vh.icon.setOnClickListener(this);
        vh.icon.setTag(user.getId());
        vh.userContainer.setTag(user.getId());
        vh.userContainer.setOnClickListener(this);
    }

    @Override
    public void doOnClick(View v) {
        switch (v.getId()) {
        case R.id.icon:
        case R.id.userInfoContainer:
            Intent intent = new Intent(ViewApplyUsersActivity.this, ViewUserActivity.class);
            intent.putExtra("userId", (Long) v.getTag());
            startActivity(intent);
            break;
        }
    }

    /**
     * Row layout: position 0 is the header; with no users, position 1 is the empty stub; otherwise
     * positions 1..n are users and the last position is the loading footer.
     */
    private class ApplyUserListAdapter extends SupportPullToLoadAdapter {
        private ViewApplyUsersActivity context = ViewApplyUsersActivity.this;
        private List<UserInfo> models;

        ApplyUserListAdapter() {
            super(ViewApplyUsersActivity.this);
        }

        @Override
        public int getCount() {
            int dataCount = models == null ? 0 : models.size();
            // Two extra rows are always counted: with 5 users the count is 7 (header, 5 users,
            // footer), and with none it is 2 (header and empty stub).
            dataCount = dataCount == 0 ? 2 : dataCount + 2;
            return dataCount;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        /**
         * Four distinct view types keep recycling from handing a header, stub or footer view to a
         * user row.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            } else if (models == null || models.size() == 0) {
                return 1;
            } else if (position == getCount() - 1) {
                return 3;
            } else {
                return 2;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.list_item_title_with_number, null);
                }
                // The header is rebuilt on every bind, so it picks up joinedCount after the first
                // page loads.
                WidgetUtil.setText(convertView, R.id.titleText, getString(R.string.joined_str) + targetTitle + getString(R.string.joined_str_user));
                WidgetUtil.setText(convertView, R.id.number, "(" + joinedCount + ")");
            } else {
                if (models == null || models.size() == 0) {
                    convertView = convertView == null ? WidgetUtil.getStub4Empty(getLayoutInflater(), getString(R.string.care_apply_user_empty)) : convertView;
                } else {
                    if (position == getCount() - 1) {
                        // The footer view comes from the base adapter rather than convertView.
                        convertView = super.getBottomLoadingView();
                    } else {
                        if (convertView == null) {
                            convertView = UserListItemFactory.createItem(getLayoutInflater());
                        }
                        // The header takes position 0, so user rows are offset by one: position 1
                        // shows models[0].
                        setUserInfo(convertView, models.get(position - 1));
                    }
                }
            }
            return convertView;
        }

        @Override
        public void updateContent(List<?> result, boolean isAppend) {
            List<UserInfo> list = (List<UserInfo>) result;
            if (list == null) {
                list = Collections.<UserInfo> emptyList();
            }
            if (!isAppend) {
                this.models = list;
            } else {
                if (!list.isEmpty()) {
                    if (models == null) {
                        models = new ArrayList<UserInfo>();
                    }
                    models.addAll(list);
                }
            }
        }
        
        /**
         * On ERROR the callback gets null and a toast appears. Otherwise obj[0] must be a
         * Volunteers, whose total is recorded only on the first page. The page counter moves only
         * when users came back: a reload with 10 users sets it to 2, a further page of 10 makes it
         * 3, and an empty page leaves it at 3.
         */
        private void processLoadResult(ListLoadCallback callback, boolean firstPage, CallbackResult result, Object... obj) {
            if (result == CallbackResult.ERROR) {
                if (callback != null) {
                    callback.execute(result, null);
                }
                ToastUtil.showToast(context, getString(R.string.error_load_data));
            } else {
                List<UserInfo> listData = null;
                Volunteers users = (Volunteers) obj[0];
                if (firstPage) {
                    joinedCount = users.getCount();
                }
                listData = users.getVolunteers();
                if (listData != null && listData.size() > 0) {
                    if (firstPage) {
                        page = 2;
                    } else {
                        page++;
                    }
                }
                if (callback != null) {
                    callback.execute(result, listData);
                }
            }
            
        }

        @Override
        public void getMoreDataFromServer(final ListLoadCallback callback) {
            dataService.loadMoreRewardMember(ViewApplyUsersActivity.this,
                    page, targetId, new LoadCallback() {
                        @Override
                        public void execute(CallbackResult result, Object... obj) {
                            processLoadResult(callback, false, result, obj);
                        }
                    });
        }

        @Override
        public void reloadDataFromServer(final ListLoadCallback callback) {
            // Reload always requests page 1 and passes firstPage as true, so the joined count and
            // page counter are reset from its response.
            dataService.loadMoreRewardMember(ViewApplyUsersActivity.this, 1, targetId, new LoadCallback() {
                
                @Override
                public void execute(CallbackResult result, Object... obj) {
                    processLoadResult(callback, true, result, obj);
                }
            });
            
        }
    }

}
