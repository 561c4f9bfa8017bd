/*
 * Hosts two volunteer lists for one activity in a ViewPager: the approved list at index 0 and the
 * pending list at index 1. Both fragments receive the activity id and type, and the pending one
 * also receives the group id. Counts reported through updateTitle and addJoinCount are kept here.
 * They drive the title text and the tab titles: joinCount on the first tab and totalCount minus
 * joinCount on the second. A shared-preference flag, cleared on create, is read and cleared when
 * the first page is selected, and triggers a reload of the approved list. The send-message button
 * opens a dialog whose non-blank text goes to ActivityService.
 */
package org.galdarix.activitys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import im.yixin.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.galdarix.R;
import org.galdarix.common.util.SharePreferenceUtil;
import org.galdarix.service.ActivityService;

public class ActivityVolunteerTabActivity extends FragmentActivity implements View.OnClickListener {

    private TextView sendMessageBtn;

    private TextView totalCountView;
    private ActivityService activityService;
    private Long activityId;
    private Integer activityType;
    private Long groupId;
    /**
     * Both counts start at 0, so a first updateTitle call with 0 and 0 changes nothing on screen.
     */
    private int totalCount;
    private int joinCount;
    private MyPageAdapter pageAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing the flag at creation means status changes made before this screen opened never
        // trigger a reload.
        SharePreferenceUtil.getInstance(getApplication()).setActivityVolunteerStatusChangedFlag(false);
        activityId = getIntent().getLongExtra("activityId", 0);
        activityType = getIntent().getIntExtra("activityType", 0);
        groupId = getIntent().getLongExtra("groupId", 0);
        setContentView(R.layout.activity_activity_volunteer_tab);
        activityService = ActivityService.getInstance();
        // This view shows the title with the total count and also finishes the screen when onClick
        // receives its id.
        totalCountView = (TextView) findViewById(R.id.activityVolunteerReturn);
        sendMessageBtn = (TextView) findViewById(R.id.sendMessageBtn);

        // Final because the page-change listener below reads index 0 of this same list.
        final List<Fragment> fragments = getFragments();
        pageAdapter = new MyPageAdapter(getSupportFragmentManager(), fragments);
        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(pageAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int index) {

                // reload the approved list when a volunteer's status changed elsewhere
                if (index == 0) {
                    // Reading the flag also clears it, so each recorded change causes at most one
                    // reload.
                    if (SharePreferenceUtil.getInstance(getApplication()).getAndClearActivityVolunteerStatusChangedFlag()) {
                        ((ActivityVolunteerApplySuccessFragment) fragments.get(0)).reload();
                    }
                }

            }

        });
    }

    /**
     * Acts only when either count differs from the stored one. Example: with 5 and 2 stored,
     * calling with 5 and 2 does nothing; calling with 6 and 2 sets the title suffix to "(6)" and
     * makes the pager re-read its tab titles.
     */
    public void updateTitle(int totalCount, int joinCount) {

        if (totalCount != this.totalCount || joinCount != this.joinCount) {
            this.totalCount = totalCount;
            this.joinCount = joinCount;
            totalCountView.setText(new StringBuilder(getString(R.string.activity_volunteer_manage)).append("(").append(totalCount).append(")").toString());
            pageAdapter.notifyDataSetChanged();
            // The button is only ever made visible here, never hidden again.
            if (joinCount > 0) {
                sendMessageBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Changes only joinCount and the tab titles, not the title text. Example: joinCount 2 plus 1
     * makes the first tab "(3)" and lowers the second tab's pending figure by one.
     */
    public void addJoinCount(int count) {
        this.joinCount += count;
        pageAdapter.notifyDataSetChanged();
        if (joinCount > 0) {
            sendMessageBtn.setVisibility(View.VISIBLE);
        }
    }

    class MyPageAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;

        public MyPageAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        /**
         * A count of zero leaves out the bracketed suffix. Example: totalCount 7 and joinCount 3
         * give "(3)" on the first tab and "(4)" on the second.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String rs = "";
            switch (position) {
            case 0:
                if (joinCount == 0) {
                    rs = getString(R.string.approve_success);
                } else {
                    rs = new StringBuilder(getString(R.string.approve_success)).append("(").append(joinCount).append(")").toString();
                }
                break;
            case 1:
                if (totalCount - joinCount == 0) {
                    rs = getString(R.string.wait_for_approve);
                } else {
                    rs = new StringBuilder(getString(R.string.wait_for_approve)).append("(").append(totalCount - joinCount).append(")").toString();
                }
                break;

            default:
                break;
            }
            return rs;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

    }

    /**
     * The order here matters: onPageSelected casts index 0 to
     * ActivityVolunteerApplySuccessFragment. activityType is passed as isScanApprove, where the
     * value 1 turns on the donation text.
     */
    private List<Fragment> getFragments() {
        List<Fragment> list = new ArrayList<Fragment>();

        Fragment f = new ActivityVolunteerApplySuccessFragment();
        Bundle b = new Bundle();
        b.putLong("activityId", activityId);
        b.putInt("isScanApprove", activityType);
        f.setArguments(b);
        list.add(f);

        f = new ActivityVolunteerApplyPendingFragment();
        b = new Bundle();
        b.putLong("activityId", activityId);
        b.putInt("isScanApprove", activityType);
        b.putLong("groupId", groupId);
        f.setArguments(b);
        list.add(f);

        return list;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.activityVolunteerReturn:
            finish();
            break;
        case R.id.sendMessageBtn:

            final EditText et = new EditText(this);
            new AlertDialog.Builder(this).setTitle(R.string.send_notice_to_all_success).setView(et)
                    .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String message = et.getText().toString();
                            // Blank input sends nothing. The dialog still closes, because
                            // AlertDialog buttons dismiss it by default.
                            if (!StringUtil.isBlank(message)) {
                                activityService.sendMessageToApply(ActivityVolunteerTabActivity.this, message, activityId);
                            }
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
            break;

        }
    }
}
