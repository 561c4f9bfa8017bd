/*
 * Shows the volunteers of one activity that are fetched with the CHECK apply status, in a list
 * driven by a pull-to-load manager that can reload from the first page or append further pages.
 * The inner adapter asks ActivityService for each page and stores the returned users in the
 * fragment's shared models list. It also keeps the number of the next page to request. Every
 * reload pushes the response's total and join counts to the hosting tab activity's title. Rows are
 * inflated once with a view holder stored as their tag, filled again for each position, and open
 * the user's profile when clicked.
 */
package org.galdarix.activitys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.galdarix.R;
import org.galdarix.bean.ActivityVolunteers;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.Constants;
import org.galdarix.common.util.FlagUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.ActivityService;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.LoadCallback;
import org.galdarix.view.pullToAutoLoad.ListViewPullToAutoLoadManager;
import org.galdarix.view.pullToAutoLoad.LoadType;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

public class ActivityVolunteerApplySuccessFragment extends Fragment {

    private ActivityService activityService;

    private ListView listView;
    private VolunteerAdapter adapter;
    private View rootView;

    private Long activityId;
    /**
     * Read from the arguments with a default of 0; only the value 1 makes each row show its
     * donation text.
     */
    private Integer isScanApprove;

    /**
     * Overwritten from every successful response, on appends as well as reloads, and handed to
     * updateTitle after each reload.
     */
    private int totalCount;
    private int joinCount;
    private static final int VOLUNTEER_PAGE_SIZE = 10;
    /**
     * Stays null until the first updateContent call; while it is null the adapter reports zero
     * rows, so not even the loading footer is shown.
     */
    private List<UserInfo> models;
    private ListViewPullToAutoLoadManager pullToAutoLoadManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activityService = ActivityService.getInstance();
        // Both values come from the Bundle the tab activity builds in getFragments, so this
        // fragment expects to be created with arguments.
        isScanApprove = getArguments().getInt("isScanApprove", 0);
        activityId = getArguments().getLong("activityId");

        rootView = inflater.inflate(R.layout.activity_activity_volunteer_list, container, false);
        listView = (ListView) rootView.findViewById(R.id.activityVolunteerList);

        adapter = new VolunteerAdapter(getActivity());
        listView.setAdapter(adapter);
        // A colour of 0 is fully transparent, so pressed rows show no selector highlight.
        listView.setSelector(new ColorDrawable(0));

        // The inflated layout root is cast to LinearLayout here, so the layout's root element must
        // be a LinearLayout.
        pullToAutoLoadManager = new ListViewPullToAutoLoadManager(LoadType.BOTH, getActivity(), (LinearLayout) rootView);
        // The first load is posted rather than run directly, so it starts only after this method
        // has returned the view.
        reload();
        
        return rootView;
    }

    private class VolunteerAdapter extends SupportPullToLoadAdapter {

        /**
         * Next page number for getMoreDataFromServer. It advances only when a page comes back
         * non-empty. Example: a reload returning 10 users sets it to 2; a further page of 10 makes
         * it 3; an empty page leaves it at 3.
         */
        int page = 1;

        public VolunteerAdapter(Activity activity) {
            super(activity);
        }

        @Override
        public int getCount() {
            // One extra row is added for the loading footer. Example: 3 users give a count of 4,
            // with positions 0 to 2 for users and position 3 for the footer.
            return models != null ? models.size() + 1 : 0;
        }

        @Override
        public Object getItem(int position) {
            // the last row is the loading footer
            return position == getCount() - 1 ? Integer.valueOf(-1) : models.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Long.MIN_VALUE marks the footer so that it never takes a real user's id.
            return position == getCount() - 1 ? Long.MIN_VALUE : models.get(position).getId();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Separate view types (0 for the footer, 1 for users) mean the ListView only passes
            // getView a recycled user row for user positions, so the holder tag cast in
            // fillUserItem holds.
            return position == getCount() - 1 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == getCount() - 1) {
                return getBottomLoadingView();
            } else {
                if (convertView == null) {
                    convertView = createUserItem();
                }
                fillUserItem(convertView, models.get(position));
                return convertView;
            }
        }

        @Override
        public void updateContent(List<?> result, boolean isAppend) {
            // A null result is handled as an empty page.
            if (result == null) {
                result = Collections.emptyList();
            }
            if (models == null) {
                models = new ArrayList<UserInfo>();
            }

            // Only a reload clears the list and toggles the "none" view; appended pages never
            // change that view's visibility.
            if (!isAppend) {
                models.clear();
                if (result.isEmpty()) {
                    rootView.findViewById(R.id.activityVolunteerNone).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.activityVolunteerNone).setVisibility(View.GONE);
                }
            }
            // The cast is unchecked, so the loader must deliver UserInfo elements.
            models.addAll((List<UserInfo>) result);
        }

        /**
         * On ERROR, the callback gets null and a toast is shown. Otherwise, args[0] must be an
         * ActivityVolunteers object, whose counts are stored and whose user list is passed on. A
         * success with no args passes an empty list. The firstPage flag decides whether page is
         * reset to 2 or incremented.
         */
        private void processLoadResult(ListLoadCallback callback, boolean firstPage, CallbackResult result, Object... args) {
            if (result == CallbackResult.ERROR) {
                if(callback != null) {
                    callback.execute(result, null);
                }
                // Checked because getString and getActivity need the fragment to still be attached
                // when the response arrives.
                if (isAdded()) {
                    ToastUtil.showToast(getActivity(), getString(R.string.error_load_data));
                }
            } else {
                if (args == null || args.length == 0) {
                    callback.execute(result, Collections.emptyList());
                } else {
                    ActivityVolunteers data = (ActivityVolunteers) args[0];
                    List<UserInfo> listData = data.getApplyUsers();
                    totalCount = data.getTotalCount();
                    joinCount = data.getJoinCount();

                    if (listData != null && listData.size() > 0) {
                        if (firstPage) {
                            page = 2;
                        } else {
                            page++;
                        }
                    }
                    callback.execute(result, listData);
                }
            }
        }

        @Override
        public void getMoreDataFromServer(final ListLoadCallback callback) {

            // Requests the stored page with firstPage false, so a non-empty result increments
            // page.
            activityService.getVolunteerActivity(activityId, VOLUNTEER_PAGE_SIZE, page, Constants.ActivityApplyStauts.CHECK.name(), getActivity(), new LoadCallback() {

                @Override
                public void execute(CallbackResult result, Object... args) {
                    processLoadResult(callback, false, result, args);
                }
            });
        }

        @Override
        public void reloadDataFromServer(final ListLoadCallback callback) {

            // Always requests page 1 with firstPage true, so a non-empty result resets page to 2
            // whatever it was before.
            activityService.getVolunteerActivity(activityId, VOLUNTEER_PAGE_SIZE, 1, Constants.ActivityApplyStauts.CHECK.name(), getActivity(), new LoadCallback() {

                @Override
                public void execute(CallbackResult result, Object... args) {
                    // Counts are stored before updateTitle reads them. On ERROR the previous
                    // counts are shown again. The host must be ActivityVolunteerTabActivity for
                    // the cast; a screen left meanwhile shows nothing.
                    processLoadResult(callback, true, result, args);
                    if (isAdded()) {
                        ((ActivityVolunteerTabActivity) getActivity()).updateTitle(totalCount, joinCount);
                    }
                }
            });
        }

    }

    /**
     * Each row gets its holder as its tag and the shared click listener; both fillUserItem and the
     * listener read that tag back.
     */
    private View createUserItem() {
        View vg = getActivity().getLayoutInflater().inflate(R.layout.list_item_activity_volunteer, null);
        VolunteerViewHolder vh = new VolunteerViewHolder(vg);
        vg.setTag(vh);
        vg.setOnClickListener(vierUserListener);
        return vg;
    }

    private View.OnClickListener vierUserListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Works only on rows built by createUserItem, whose tag is a VolunteerViewHolder
            // carrying the id set in fillUserItem.
            viewUser(((VolunteerViewHolder) v.getTag()).userId);
        }

    };

    private void viewUser(Long userId) {
        Intent intent = new Intent(getActivity(), ViewUserActivity.class);
        // ViewUserActivity receives the user under the "userId" extra.
        intent.putExtra("userId", userId);
        startActivity(intent);
    }

    private void fillUserItem(View v, UserInfo user) {
        VolunteerViewHolder vh = (VolunteerViewHolder) v.getTag();
        // The id is stored on the holder so a click on a recycled row opens the user currently
        // shown in it.
        vh.userId = user.getId();

        // 照片
        WidgetUtil.toggleByFlag(vh.signInFlag, user.isSignIn());
        YGMApplication.displayIcon(
                ImageUtil.getImageUrl(user.getIconId(), getActivity()), vh.imageView);
        vh.imageView.setTag(user.getId());

        // 名字
        WidgetUtil.setText(vh.name, user.getUserName());

        WidgetUtil.setTimeBefore(vh.time, user.getApplyAt());
        // 认证，学生标志
        WidgetUtil.toggleByFlagMatch(vh.certified, FlagUtil.CERTIFIED, user.getFlag());
        // Each badge is toggled by testing its own FlagUtil constant against the same user flag
        // value.
        WidgetUtil.toggleByFlagMatch(vh.student, FlagUtil.STUDENT, user.getFlag());

        // 性别
        WidgetUtil.setSexIcon(vh.sexView, user.getSex());
        
        // The "$1" placeholder is replaced by the donation amount; for example, a donation of 50
        // gives "捐赠50元".
        String text = "捐赠$1元";
        text = text.replace("$1", "" + user.getDonation() );
        WidgetUtil.setText(vh.donateNum, text);
        
    }

    private class VolunteerViewHolder {

        Long userId;
        ImageView imageView;
        TextView name;
        TextView time;
        View certified;
        View student;
        ImageView sexView;
        View signInFlag;
        TextView donateNum;

        VolunteerViewHolder(View vg) {

            imageView = (ImageView) vg.findViewById(R.id.activityVolunteerItemIcon);
            name = (TextView) vg.findViewById(R.id.activityVolunteerItemName);
            time = (TextView) vg.findViewById(R.id.activityVolunteerItemTimeBefore);
            certified = vg.findViewById(R.id.activityVolunteerItemCertified);
            student = vg.findViewById(R.id.activityVolunteerItemStudent);
            sexView = (ImageView) vg.findViewById(R.id.activityVolunteerItemSex);
            signInFlag = vg.findViewById(R.id.signInFlag);
            donateNum = (TextView) vg.findViewById(R.id.userDonateNum);
            // isScanApprove is unboxed for the comparison. With any value other than 1, the
            // donation view keeps the visibility set in the layout.
            if (isScanApprove == 1) {
                donateNum.setVisibility(View.VISIBLE);
            }

            // The row layout's checkbox is always hidden in this list.
            WidgetUtil.hide(vg, R.id.checkbox);
           
        }

    }

    /**
     * The Handler is bound to the calling thread's looper, so fireReload4NotPull runs later on
     * that thread. The tab activity calls this when its status-changed flag is set.
     */
    public void reload() {
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                pullToAutoLoadManager.fireReload4NotPull();
            }
        });
    }

}
