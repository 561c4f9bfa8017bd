/*
 * Shows one activity's details and its reply thread in a single ListView. The id from the
 * launching intent is sent to ActivityService, and headLoadCallBack receives the loaded EventInfo
 * into the shared event field. From it the callback builds a fresh header view, sets up the apply,
 * sign-in and manager controls, and installs a new list adapter. The adapter shows that header as
 * row 0, reply messages as the middle rows and a loading footer as the last row. Apply, give-up
 * and sign-in results change event locally and redraw the affected controls without reloading. A
 * pull-to-reload runs the same header callback again.
 */
package org.galdarix.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apmem.tools.layouts.FlowLayout;
import org.galdarix.R;
import org.galdarix.activitys.activity.ActivityDescriptionActivity;
import org.galdarix.activitys.activity.ActivityDonateDetailsActivity;
import org.galdarix.activitys.gongyicode.ShowQRCodeActivity;
import org.galdarix.activitys.group.GroupHomeActivity;
import org.galdarix.activitys.tool.ImagePagerActivity;
import org.galdarix.activitys.tool.ViewPlaceActivity;
import org.galdarix.bean.ActivityApplyExtraField;
import org.galdarix.bean.EventInfo;
import org.galdarix.bean.ReplyMessage;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.Constants;
import org.galdarix.common.location.LocateResultCallback;
import org.galdarix.common.location.LocationManager;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.TimeUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.common.util.UMShareUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.ActivityService;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.IReplyService;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.LoadCallback;
import org.galdarix.service.ReplyServiceImpl;
import org.galdarix.view.FlowDisplayIconsHelper;
import org.galdarix.view.MenuWindow;
import org.galdarix.view.ReplyItemViewHolder;
import org.galdarix.view.ReplyWindow;
import org.galdarix.view.pullToAutoLoad.ListViewPullToAutoLoadManager;
import org.galdarix.view.pullToAutoLoad.LoadType;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

public class ActivityDetailActivity extends BaseActivity {
    /**
     * Read from the "activityId" intent extra in initView, defaulting to 0 when absent. It is
     * passed on to the detail load, the reply list, the description page, the volunteer tab and
     * the reply window.
     */
    Long activityId;
    // View with detail description
    View activityContentView;
    TextView activityDetailBtnApplyTxt;
    ActivityDetailListAdapter activityDetailListAdapter;
    TextView activitySubject;
    /**
     * The four formats are built in initView and read only by initHead, which runs after the
     * asynchronous detail load returns.
     */
    SimpleDateFormat dateFormat;
    SimpleDateFormat dateWeekTimeFormat;
    SimpleDateFormat dateTimeFormat;
    SimpleDateFormat hourMinuteFormat;
    private ListViewPullToAutoLoadManager autoLoadmanager;
    ListView listView;
    private MenuWindow manageMenuWindow;
    /**
     * Caches the header views and is stored as the tag of the head container, so a header view is
     * bound to a ViewHolder only once.
     */
    ViewHolder viewHeader;
    ActivityService activityService = ActivityService.getInstance();

    private IReplyService replyService = ReplyServiceImpl.getInstance();
    /**
     * Full-size URLs of at most three header images, built in initHead. They feed the image pager
     * and are also handed to each reply row.
     */
    private List<String> imageUrls = null;
    /**
     * Expects obj[0] to be the EventInfo. A null event shows a toast and closes the screen.
     * Otherwise the order matters: the content view must exist before initHead reads it,
     * isPublishByCurrentUser must be set before initHead's controls read it, and initData creates
     * the adapter that initVolunteer later notifies.
     */
    private LoadCallback headLoadCallBack = new LoadCallback() {
        @Override
        public void execute(CallbackResult result, Object... obj) {
            initProgressBar.setVisibility(View.GONE);
            event = (EventInfo) obj[0];
            if (event == null) {
                Toast.makeText(ActivityDetailActivity.this, "数据异常", Toast.LENGTH_LONG).show();
                finish();
            } else {
                // A new header is created on each call, so a reload gets a tagless container and
                // initHead binds a new ViewHolder to it.
                activityContentView = createActivityContentView();
                isPublishByCurrentUser = getSp().isCurrentUser(event.getPublishById());
                initHead();
                initSignInCtrl();
                initWaitingCheckTip();
                initData();

                // Runs 300 ms later, after initData has already assigned the adapter that
                // initVolunteer calls notifyDataSetChanged on.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initVolunteer();
                    }
                }, 300);
            }
        }
    };
    private EventInfo event;
    /**
     * Shared by applyActivity and sendApplyMessage. On success only, the status becomes NEW
     * locally, and the apply button and sign-in button are redrawn. Because NEW is not NONE,
     * toggleMyApplyInApplyGrid adds the current user and raises the count. Any other result leaves
     * the screen unchanged.
     */
    private LoadCallback applyCallback = new LoadCallback() {
        @Override
        public void execute(CallbackResult result, Object... obj) {
            if (result == CallbackResult.SUCCESS) {
                event.setApplyStatus(Constants.ActivityApplyStauts.NEW);
                initApplyBtnCtrl();
                initSignInCtrl();
                toggleMyApplyInApplyGrid();
            }
        }
    };
    private boolean isPublishByCurrentUser;

    /**
     * Opens the volunteer tab for this activity, with activityType 1 for DONATE and 0 otherwise.
     * The view argument is never read, which is why onMoreClick can pass null. Also used by the
     * manager menu and the apply-count row.
     */
    private View.OnClickListener viewMoreUserClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ActivityDetailActivity.this, ActivityVolunteerTabActivity.class);
            intent.putExtra("activityId", activityId);
            if ("DONATE".equals(event.getActivityType())) {
                intent.putExtra("activityType", 1);
            } else {
                intent.putExtra("activityType", 0);
            }

            intent.putExtra("groupId", event.getHostGroupId());
            startActivity(intent);
        }
    };
    private View.OnClickListener viewDetailDescriptionListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent it = new Intent(mContext, ActivityDescriptionActivity.class);
            it.putExtra("activityId", activityId);
            startActivity(it);
        }
    };
    private TextView signInBtn;
    private View floatReplyNumberContainer;
    private ProgressBar initProgressBar;
    /**
     * The clicked view's tag must be the Long user id.
     */
    private View.OnClickListener viewUserListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            viewUser((Long) v.getTag());
        }
    };
    /**
     * Set on every reply row in getView. It acts only when the row's tag is a ReplyItemViewHolder
     * and delegates handling to that holder.
     */
    private View.OnClickListener onItemClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object tag = view.getTag();
            if (tag instanceof ReplyItemViewHolder) {
                ReplyItemViewHolder vh = (ReplyItemViewHolder) tag;
                vh.onItemClick(ActivityDetailActivity.this, event.getId(), listView, ReplyWindow.ReplyType.ACTIVITY);
            }
        }
    };

    @Override
    public void initView() {

        // Views and formats are set up here before the detail load below is started. Its result
        // arrives later through headLoadCallBack.
        initProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        activityId = getIntent().getLongExtra("activityId", 0);
        signInBtn = (TextView) findViewById(R.id.activityDetailSignInBtn);
        findViewById(R.id.activityDetailBtnReturn).setOnClickListener(this);

        listView = (ListView) findViewById(R.id.activityDetailListView);
        // A transparent selector keeps tapped rows from showing the default highlight.
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        floatReplyNumberContainer = findViewById(R.id.activityDetailFloatReplyNumberContainer);
        LinearLayout listViewContainer = (LinearLayout) findViewById(R.id.activityDetailListViewContainer);

        findViewById(R.id.activityDetailBtnForward).setOnClickListener(this);
        findViewById(R.id.activityDetailBtnMessage).setOnClickListener(this);
        activityDetailBtnApplyTxt = (TextView) findViewById(R.id.activityDetailBtnApplyText);
        findViewById(R.id.activityDetailBtnApply).setOnClickListener(this);
        hourMinuteFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        dateWeekTimeFormat = new SimpleDateFormat(getString(R.string.date_week_time_format), Locale.getDefault());
        dateTimeFormat = new SimpleDateFormat(getString(R.string.date_time_format), Locale.getDefault());
        dateFormat = new SimpleDateFormat(getString(R.string.date_format), Locale.getDefault());
        activityService.loadActivityDetail(ActivityDetailActivity.this, activityId, headLoadCallBack);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Before any rows exist there is no child at index 0 to measure, so nothing is
                // done.
                if (totalItemCount == 0) {
                    return;
                }

                // The floating reply counter appears once the header's bottom edge is above the
                // counter's height. For example, with a 48 px counter, a header bottom of 30 makes
                // it visible and a bottom of 200 hides it. Any first visible row past 0 also shows
                // it.
                if (firstVisibleItem != 0) {
                    floatReplyNumberContainer.setVisibility(View.VISIBLE);
                } else {
                    if (view.getChildAt(0).getBottom() < floatReplyNumberContainer.getHeight()) {
                        floatReplyNumberContainer.setVisibility(View.VISIBLE);
                    } else {
                        floatReplyNumberContainer.setVisibility(View.INVISIBLE);
                    }
                }

                // More replies are requested only when more than two rows are attached, the list
                // has moved off its very top, the last row is visible, and the adapter reports no
                // load in progress.
                if (view.getChildCount() > 2) {
                    //first && last!=first
                    if ((view.getFirstVisiblePosition() > 0 || view.getChildAt(0).getTop() < 0) && (firstVisibleItem
                            + visibleItemCount ==
                            totalItemCount) && activityDetailListAdapter != null && !activityDetailListAdapter
                            .isLoadingMore()) {
                        autoLoadmanager.processLoadMore();
                    }
                }
            }
        });
        // Created last, after the scroll listener that calls it is installed. It wraps the list
        // container and handles both pull-to-reload and loading more.
        autoLoadmanager = new ListViewPullToAutoLoadManager(LoadType.BOTH, this, listViewContainer);
    }

    /**
     * The first matching case decides the button's state. The publisher sees no button. An ended
     * activity makes it unclickable, showing "joined" for CHECK and "ended" otherwise. A passed
     * apply deadline makes it unclickable, showing "applied" for any status but NONE and "expired"
     * otherwise. While still open, an applicant of a DONATE activity sees "view QR code", and
     * others see "cancel apply" or no button. Someone who has not applied sees "apply".
     */
    private void initApplyBtnCtrl() {
        if (isPublishByCurrentUser) {
            findViewById(R.id.activityDetailBtnApply).setVisibility(View.GONE);
            findViewById(R.id.activityDetailBtnApply_sep).setVisibility(View.GONE);
        } else if (event.isEnd()) {
            findViewById(R.id.activityDetailBtnApply).setClickable(false);
            if (event.getApplyStatus() == Constants.ActivityApplyStauts.CHECK) {
                activityDetailBtnApplyTxt.setText(R.string.status_has_join);
            } else {
                activityDetailBtnApplyTxt.setText(R.string.status_end);
            }
        } else if (event.getApplyEndAt().before(new Date())) {
            findViewById(R.id.activityDetailBtnApply).setClickable(false);
            if (event.getApplyStatus() != Constants.ActivityApplyStauts.NONE) {
                activityDetailBtnApplyTxt.setText(R.string.status_has_apply);
            } else {
                activityDetailBtnApplyTxt.setText(R.string.action_apply_expired);
            }
        } else {
            if (event.getApplyStatus() != Constants.ActivityApplyStauts.NONE) {
                // 如果是捐赠类的活动
                if ("DONATE".equals(event.getActivityType())) {
                    activityDetailBtnApplyTxt.setText(R.string.action_view_qrcode);
                } else {
                    // Only an explicit FALSE coupon flag offers cancelling. A null or TRUE flag
                    // hides the button and its separator.
                    if (event.getHasCoupon() != null && !event.getHasCoupon()) {
                        activityDetailBtnApplyTxt.setText(R.string.action_cancel_apply);
                    } else {
                        findViewById(R.id.activityDetailBtnApply).setVisibility(View.GONE);
                        findViewById(R.id.activityDetailBtnApply_sep).setVisibility(View.GONE);
                    }
                }
            } else {
                // show apply text
                activityDetailBtnApplyTxt.setText(R.string.action_apply);
            }
        }
    }

    /**
     * Reached from both the bottom apply button and the header's get-code button. With status NONE
     * it applies. Otherwise a DONATE activity opens its charity code as a QR code. A non-donate
     * activity is given up when needPrepay is "N" (any case); any other value only shows a toast.
     */
    private void doApply() {
        // apply
        if (Constants.ActivityApplyStauts.NONE == event.getApplyStatus()) {
            activityService.applyActivity(event, this, applyCallback);
        } else {
            // show qrcode
            if ("DONATE".equals(event.getActivityType())) {
                Intent intent = new Intent(this, ShowQRCodeActivity.class);
                intent.putExtra("qrcode", event.getCharityCode());
                startActivity(intent);
            } else {
                if ("N".equalsIgnoreCase(event.getNeedPrepay())) {
                    activityService.giveupActivity(event, this, new LoadCallback() {
                        @Override
                        public void execute(CallbackResult result, Object... obj) {
                            // On success the status is reset to NONE and the same three refreshes
                            // as applyCallback run, this time removing the current user from the
                            // grid.
                            if (result == CallbackResult.SUCCESS) {
                                event.setApplyStatus(Constants.ActivityApplyStauts.NONE);
                                initApplyBtnCtrl();
                                initSignInCtrl();
                                toggleMyApplyInApplyGrid();
                            }
                        }
                    });
                } else {
                    ToastUtil.showToast(this, "已捐赠报名暂不支持取消!");
                }
            }
        }
    }

    /**
     * Must run after the status has changed, since the status selects the direction. Any status
     * other than NONE adds the current user's icon and raises applyNumber by one. NONE lowers it
     * only when a removal is reported, so 5 with the user present becomes 4, while an absent user
     * leaves 5.
     */
    private void toggleMyApplyInApplyGrid() {
        if (event.getApplyStatus() != Constants.ActivityApplyStauts.NONE) {
            event.setApplyUsers(WidgetUtil.addCurrentUserIcon(this, event.getApplyUsers()));
            event.setApplyNumber(event.getApplyNumber() + 1);
            initVolunteer();
        } else {
            if (WidgetUtil.removeCurrentUser(this, event.getApplyUsers())) {
                event.setApplyNumber(event.getApplyNumber() - 1);
                initVolunteer();
            }
        }
    }

    /**
     * The waitingCheckTip view shows only for a running activity whose status is NEW.
     */
    private void initWaitingCheckTip() {
        if (event.isEnd() || event.getApplyStatus() != Constants.ActivityApplyStauts.NEW) {
            viewHeader.waitingCheckTip.setVisibility(View.GONE);
        } else {
            viewHeader.waitingCheckTip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on every initHead call, so the menu is rebuilt on each reload. The button is shown and
     * clickable only for the publisher. The menu's single item reuses the volunteer-tab listener.
     */
    private void initManagerCtrl() {
        View v = findViewById(R.id.activityDetailManagerBtn);
        if (isPublishByCurrentUser) {
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(this);
        } else {
            v.setVisibility(View.GONE);
        }
        manageMenuWindow = new MenuWindow(this);
        manageMenuWindow.addMenuItem("", R.string.event_apply_user_manager, getString(R.string.event_apply_user_manager)
                , viewMoreUserClickListener);
    }

    private void showManagerMenu() {
        manageMenuWindow.showOrDismissAsDropDown(findViewById(R.id.activityDetailManagerBtn), "", null);
    }

    // ctrl signIn
    private void initSignInCtrl() {
        // A signed-in user sees a visible but unclickable "signed in" label. Otherwise the button
        // starts hidden and is offered only for a running activity with status CHECK while the
        // current time lies within startAt..endAt. The bounds are compared with strict
        // before/after, so both end points count as inside.
        if (event.isSignIn()) {
            signInBtn.setVisibility(View.VISIBLE);
            signInBtn.setClickable(false);
            signInBtn.setText(R.string.have_sign_in);
        } else {
            // sign btn visible if not end and apply status is check;
            signInBtn.setVisibility(View.GONE);
            if (!event.isEnd() && event.getApplyStatus() == Constants.ActivityApplyStauts.CHECK) {
                Date now = new Date();
                // not in event time period
                if (now.before(event.getStartAt()) || now.after(event.getEndAt())) {
                    // Leaves the button hidden as set above.
                    return;
                }
                signInBtn.setText(R.string.sign_in);
                signInBtn.setVisibility(View.VISIBLE);
                signInBtn.setClickable(true);
                signInBtn.setOnClickListener(this);
            }
        }
    }

    /**
     * Does nothing once signed in. The progress dialog stays up through locating and posting, and
     * is dismissed only in the sign-in callback.
     */
    private void doSignIn() {
        boolean isSignIn = event.isSignIn();
        if (!isSignIn) {
            final ProgressDialog pd = new ProgressDialog(this);
            pd.setTitle(R.string.progress_wait);
            pd.setMessage(getString(R.string.progress_locating));
            pd.show();
            // The coordinates given to this callback are passed straight to doSignIn, with the
            // dialog text switched to the posting message.
            LocationManager.getInstnace(getApplication()).start(new LocateResultCallback() {
                @Override
                public void onReceiveLocation(Result result, double lng, double lat) {
                    pd.setMessage(getString(R.string.progress_post_data));
                    ActivityService.getInstance().doSignIn(ActivityDetailActivity.this, event.getId(), lng, lat, new LoadCallback() {

                        @Override
                        public void execute(CallbackResult result, Object... obj) {
                            // The dialog is dismissed on every result. Only success marks event as
                            // signed in and redraws the button as the unclickable label.
                            pd.dismiss();
                            if (result == CallbackResult.SUCCESS) {
                                ToastUtil.showToast(ActivityDetailActivity.this, getString(R.string.sign_in_success));
                                event.setSignIn(true);
                                initSignInCtrl();
                            }
                        }
                    });

                }
            });
        }
    }

    /**
     * Fills the header's apply grid from event.getApplyUsers and tags the grid with the event id.
     * It writes the total as "(n)" and makes the count row open the volunteer tab. The adapter
     * must already exist, because the method ends by notifying it so the header row redraws.
     */
    private void initVolunteer() {
        /**
         * 加载列表表头中的志愿者列表
         */
        FlowLayout view = (FlowLayout) activityContentView.findViewById(R.id.applyGrid);

        List<UserInfo> volunteers = event.getApplyUsers();

        // A "more" entry is shown when the server total exceeds the icons held. For example,
        // applyNumber 12 with 8 users listed shows 8 icons plus more.
        boolean showMore = (event.getApplyNumber() > CollectionUtil.size(volunteers));

        FlowDisplayIconsHelper.displayUserIcons(this, view, volunteers, new FlowDisplayIconsHelper.Listener() {

            @Override
            public void onIconClick(Long userId, String tag) {
                viewUser(userId);
            }

            @Override
            public void onMoreClick(FlowLayout view) {
                viewMoreUserClickListener.onClick(null);
            }
        }, showMore);

        view.setTag(event.getId());
        int totalUserNum = event.getApplyNumber();

        ((TextView) activityContentView.findViewById(R.id.applyNum)).setText("(" + totalUserNum + ")");
        activityContentView.findViewById(R.id.applyNumContainer).setOnClickListener
                (viewMoreUserClickListener);

        activityDetailListAdapter.notifyDataSetChanged();

    }

    /**
     * Binds the loaded event to the header. Steps that change the bottom apply button's visibility
     * come before initApplyBtnCtrl, which runs last so its publisher and coupon rules decide the
     * final state.
     */
    public void initHead() {

        initManagerCtrl();
        View view = activityContentView.findViewById(R.id.activity_detail_head_container);
        // set head content
        viewHeader = (ViewHolder) view.getTag();
        // The tag is absent on a freshly inflated header, so a new holder is bound to it.
        if (viewHeader == null) {
            viewHeader = new ViewHolder(view);
            view.setTag(viewHeader);
        }
        List<String> urlList = event.getImageDesList();
        if (urlList == null || urlList.isEmpty()) {
            viewHeader.activityImageViews.setVisibility(View.GONE);
        } else {
            viewHeader.activityImageViews.setVisibility(View.VISIBLE);
            int size = urlList.size();
            // Capped at three to match the three ImageViews in ViewHolder; further URLs are not
            // shown or paged. Each index adds an "_80x80" thumbnail to the view and a full-size
            // URL to imageUrls.
            if (size > 3) {
                size = 3;
            }
            // 这里存放的是原图路径。
            imageUrls = new ArrayList<String>();
            for (int index = 0; index < size; index++) {
                YGMApplication.displayNormalImage(ImageUtil.getImageUrl(urlList.get(index), "_80x80",
                        this), viewHeader.imageView[index]);
                imageUrls.add(ImageUtil.getImageUrl(urlList.get(index), "", this));
            }
        }
        viewHeader.activitySubject.setText(event.getSubject());
        viewHeader.activityGroup.setText(event.getHostGroup());
        WidgetUtil.setGroupType(viewHeader.activityCertifiedFlag, event.getHostGroupType());
        // A same-day activity shows the week-date-time of its start and only the end's HH:mm, for
        // example start 09:00 and end 17:30 give "<start>-17:30". Otherwise both dates are shown
        // with the date format, separated by " - ".
        if (TimeUtil.isSameDay(event.getStartAt(), event.getEndAt())) {
            String day = dateWeekTimeFormat.format(event.getStartAt());
            String end = hourMinuteFormat.format(event.getEndAt());
            viewHeader.activityTime.setText(day + "-" + end);
        } else {
            String day = dateFormat.format(event.getStartAt());
            String end = dateFormat.format(event.getEndAt());
            viewHeader.activityTime.setText(day + " - " + end);
        }

        boolean hasPoi = StringUtil.isNotEmpty(event.getPoiName());
        WidgetUtil.setDistance(viewHeader.activityAddrDistance, event.getDistance());
        String address = event.getLocation();
        // A non-empty POI name is appended in parentheses, giving "location(poi)".
        if (hasPoi) {
            address += "(" + event.getPoiName() + ")";
        }
        viewHeader.activityAddr.setText(address);
        // The description is HTML-escaped first, so only the appended resource string's markup is
        // interpreted by Html.fromHtml. Tapping it opens the full description page.
        if (event.isHasDetailDescription()) {

            String des = TextUtils.htmlEncode(event.getDescription()) + getString(R.string.activity_view_detail);
            viewHeader.activityDescription.setText(Html.fromHtml(des));
            viewHeader.activityDescription.setOnClickListener(viewDetailDescriptionListener);

        } else {
            // Without a detail page, the compound drawables are cleared and the text is set
            // plainly.
            viewHeader.activityDescription.setCompoundDrawables(null, null, null, null);
            viewHeader.activityDescription.setText(event.getDescription());
        }
        // The click listener reads the location back from this tag rather than from the field.
        viewHeader.activityAddrLayout.setTag(event);
        viewHeader.activityAddrLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventInfo e = (EventInfo) v.getTag();
                Intent intent = new Intent(ActivityDetailActivity.this, ViewPlaceActivity.class);
                intent.putExtra("lat", e.getLat());
                intent.putExtra("lng", e.getLng());
                intent.putExtra("addr", e.getLocation());
                startActivity(intent);
            }
        });

        viewHeader.activityApplyEndAt.setText(dateTimeFormat.format(event.getApplyEndAt()));

        // 如果活动类型是捐赠，需要显示捐赠数量，并且可以点击
        if ("DONATE".equals(event.getActivityType())) {
            viewHeader.activityDonateNum.setText("已捐赠" + event.getDonationInfo().getHasDonated() + "元/待捐赠" + event.getDonationInfo().getToDonate() + "元");
            viewHeader.donateNumLayout.setTag(event.getId());
            viewHeader.donateNumLayout.setOnClickListener(this);
        } else {
            viewHeader.donateNumLayout.setVisibility(View.GONE);
        }


        // 捐赠类型的活动，隐藏报名按钮，领取按钮点击后与报名做同样处理。
        if ("DONATE".equals(event.getActivityType())) {
            findViewById(R.id.activityDetailBtnApply).setVisibility(View.GONE);

            viewHeader.applyDonateBtn.setOnClickListener(this);

            // Each of the three donation texts is null-safe over a missing base info. An empty or
            // missing text hides its view.
            String getCodeDiscript2 = event.getDonationBaseInfo() == null ? null : event.getDonationBaseInfo()
                    .getDonationDescription();
            if (getCodeDiscript2 != null && getCodeDiscript2.length() > 0) {
                WidgetUtil.setText(viewHeader.getCodeDiscript2, getCodeDiscript2);
            } else {
                WidgetUtil.hide(viewHeader.getCodeDiscript2);
            }

            String getCodeDiscript3 = event.getDonationBaseInfo() == null ? null : event.getDonationBaseInfo()
                    .getDeductionDescription();
            if (getCodeDiscript3 != null && getCodeDiscript3.length() > 0) {
                WidgetUtil.setText(viewHeader.getCodeDiscript3, getCodeDiscript3);
            } else {
                WidgetUtil.hide(viewHeader.getCodeDiscript3);
            }

            String getCodeDiscript4 = event.getDonationBaseInfo() == null ? null : event.getDonationBaseInfo()
                    .getOtherDiscount();
            if (getCodeDiscript4 != null && getCodeDiscript4.length() > 0) {
                WidgetUtil.setText(viewHeader.getCodeDiscript4, getCodeDiscript4);
            } else {
                WidgetUtil.hide(viewHeader.getCodeDiscript4);
            }
        } else {
            viewHeader.applyGetCodeLayout.setVisibility(View.GONE);
            viewHeader.donateNumLayout.setVisibility(View.GONE);
        }

        WidgetUtil.setText(viewHeader.groupDescription, event.getHostGroupDescription());

        // 如果活动有报名码，则显示按钮
        if (event.getCharityCode() != null && event.getCharityCode().length() > 0) {
            findViewById(R.id.activityDetailBtnApply).setVisibility(View.VISIBLE);
        }

        initApplyBtnCtrl();
    }

    /**
     * A new adapter is created on each detail load, replacing the previous list contents. The
     * message request is posted to the thread's looper so that it runs after the current callback
     * returns.
     */
    private void initData() {
        activityDetailListAdapter = new ActivityDetailListAdapter();
        listView.setAdapter(activityDetailListAdapter);

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                initMessages(activityId);
            }
        });
    }

    /**
     * The return button always works. Every other button is ignored until the event has loaded.
     * Opened with the "web.forward" extra, returning first starts FrameActivity.
     */
    @Override
    public void doOnClick(View view) {
        if (view.getId() == R.id.activityDetailBtnReturn) {
            if (getIntent().getBooleanExtra("web.forward", false)) {
                Intent intent = new Intent(this, FrameActivity.class);
                startActivity(intent);
            }
            finish();
        } else if (event != null) {
            switch (view.getId()) {
                case R.id.activityDetailSignInBtn:
                    doSignIn();
                    break;
                case R.id.activityDetailManagerBtn:
                    showManagerMenu();
                    break;
                case R.id.activityDetailBtnForward:
                    UMShareUtil.openShareActivity(this, event);
                    break;
                case R.id.activityDetailBtnMessage:
                    ReplyWindow.openReplyWindow(activityId, this, ReplyWindow.ReplyType.ACTIVITY);
                    break;
                case R.id.activityDetailBtnApply:
                case R.id.applyGetCodeBtn:
                    doApply();
                    break;
                // Image buttons inside reply rows carry their Integer index as a tag.
                case R.id.reply_show_image_btn1:
                case R.id.reply_show_image_btn2:
                case R.id.reply_show_image_btn3:
                    showBigImage((Integer) view.getTag());
                    break;
                // When this screen was opened from GroupHomeActivity (the "className" extra
                // matched ignoring case), finishing returns there instead of stacking another
                // group page.
                case R.id.groupLayout:

                    if (GroupHomeActivity.class.getSimpleName().equalsIgnoreCase(getIntent().getStringExtra
                            ("className"))) {
                        finish();
                    } else {
                        Intent intent = new Intent(this, GroupHomeActivity.class);
                        intent.putExtra("groupId", event.getHostGroupId());
                        startActivity(intent);
                    }
                    break;
                case R.id.activityDonateNumLayout:
                    Intent intent = new Intent(this, ActivityDonateDetailsActivity.class);
                    intent.putExtra("activityId", event.getId());
                    startActivity(intent);

                    break;
                // The three header images map to fixed indices into imageUrls.
                case R.id.show_image_btn1:
                    showBigImage(0);
                    break;
                case R.id.show_image_btn2:
                    showBigImage(1);
                    break;
                case R.id.show_image_btn3:
                    showBigImage(2);
                    break;
            }
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_activity_detail;
    }

    /**
     * Only RESULT_OK results are handled. A reply is built locally from the saved user data and
     * the returned extras, then prepended to the list without fetching again. Donate-group
     * selection and donate-origin extra info reload the whole screen. Other extra-info results
     * submit the application with the entered ids and values.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.Extra.RETURN_RESULT_REPLY) {

                ReplyMessage message = new ReplyMessage();
                message.setIconId(getSp().getIconId());
                message.setText(data.getStringExtra("replyContent"));
                message.setTime(new Date());
                message.setUserName(getSp().getUserName());
                message.setUserId(getSp().getUserId());
                message.setImages(data.getStringArrayListExtra("replyImages"));
                // A missing extra yields null for both Long casts.
                message.setToUserId((Long) data.getSerializableExtra("replyToUserId"));
                message.setToUserName(data.getStringExtra("replyToUserName"));
                message.setTransferId((Long) data.getSerializableExtra("replyTransfer"));

                activityDetailListAdapter.addReplyMessage(message);

            } else if (requestCode == Constants.Extra.APPLY_ACTIVITY_BY_SELECT_DONATE_GROUP) {
                // Asks the load manager to reload without a pull gesture.
                autoLoadmanager.fireReload4NotPull();
            } else if (requestCode == Constants.Extra.APPLY_ACTIVITY_BY_FILL_EXTRA_INFO) {
                String from = data.getStringExtra("from");
                if ("FROM_DONATE".equals(from)) {
                    autoLoadmanager.fireReload4NotPull();
                } else {
                    List<String> extraInfoIds = data.getStringArrayListExtra("extraInfoIds");
                    List<String> extraInfoValues = data.getStringArrayListExtra("extraInfoValues");
                    activityService.sendApplyMessage(this, event, new ActivityApplyExtraField(extraInfoIds,
                            extraInfoValues), applyCallback);
                }


            }
        }

    }

    private void viewUser(Long userId) {
        Intent intent = new Intent();
        intent.putExtra("userId", userId);
        intent.setClass(this, ViewUserActivity.class);
        startActivity(intent);
    }

    /**
     * Both reply counters are refreshed first. When the event reports zero messages no request is
     * made and the list keeps just the header and footer. Otherwise the first page is fetched,
     * since a null page time is passed.
     */
    private void initMessages(long helpId) {
        updateMessageNum();
        if (event.getMessageNumber() == 0) {
            return;
        }
        replyService.listReplyMessage(helpId, null, ReplyWindow.ReplyType.ACTIVITY, ActivityDetailActivity.this, new
                LoadCallback() {
                    @Override
                    public void execute(CallbackResult result, Object... obj) {
                        // Replaces any existing messages with the returned list.
                        activityDetailListAdapter.setMessages((List<ReplyMessage>) obj[0]);
                    }
                });
    }

    private View createActivityContentView() {
        View contentView = getLayoutInflater().inflate(R.layout.list_item_activity_detail_top2, null);

        return contentView;
    }

    /**
     * Writes the same "(n)" reply count into both the floating counter and the header counter.
     */
    private void updateMessageNum() {
        TextView numberView = ((TextView) floatReplyNumberContainer.findViewById(R.id
                .activityDetailFloatReplyNumber));
        numberView.setText("(" + event.getMessageNumber() + ")");

        TextView staticNumberView = ((TextView) activityContentView.findViewById(R.id
                .activityStaticDetailReplyNumber));
        staticNumberView.setText("(" + event.getMessageNumber() + ")");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Opens the pager on the full-size URL list at the given index, using the image loader's extra
     * keys.
     */
    private void showBigImage(int position) {
        Intent intent = new Intent(this, ImagePagerActivity.class);
        intent.putExtra("com.nostra13.universalimageloader.IMAGES", imageUrls.toArray(new String[imageUrls.size()]));
        intent.putExtra("com.nostra13.universalimageloader.IMAGE_POSITION", position);
        startActivity(intent);
    }

    /**
     * Content; List of Message; Progress Bar;
     */
    private class ActivityDetailListAdapter extends SupportPullToLoadAdapter {
        List<ReplyMessage> messages;

        ActivityDetailListAdapter() {
            super(ActivityDetailActivity.this);
        }

        void setMessages(List<ReplyMessage> messages) {
            this.messages = messages;
            notifyDataSetChanged();
        }

        /**
         * New replies go to the front, newest first. The event's message count rises by one and
         * both counters are updated.
         */
        void addReplyMessage(ReplyMessage message) {
            if (messages == null) {
                messages = new ArrayList<ReplyMessage>();
            }
            messages.add(0, message);
            event.setMessageNumber(event.getMessageNumber() + 1);
            updateMessageNum();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return messages == null ? 2 : messages.size() + 2;
        }

        @Override
        public Object getItem(int position) {
            // The header returns the Integer 0 and the footer returns -1 rather than a message.
            return (position == 0 ? 0 : position == (getCount() - 1) ? -1 : messages.get(position - 1));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Types 0, 1 and 2 match getViewTypeCount's 3, so recycled views are offered only to
            // reply rows.
            return (position == 0 ? 0 : position == (getCount() - 1) ? 2 : 1);
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View ret;
            if (position == 0) {
                ret = activityContentView;
            } else if (position == getCount() - 1) {
                ret = getBottomLoadingView();
            } else {
                // A new reply row gets the shared click listener once; recycled rows keep it.
                if (convertView == null) {
                    convertView = ReplyItemViewHolder.createReplyItemView(getLayoutInflater());

                    convertView.setOnClickListener(onItemClicked);
                }
                if (messages != null) {
                    ReplyItemViewHolder vh = (ReplyItemViewHolder) convertView.getTag();
                    vh.fillReplyItem(ActivityDetailActivity.this, convertView, messages.get(position - 1), new
                            ReplyItemViewHolder
                                    .OnViewTransferUserListener() {
                                @Override
                                public void view(Long toUserId) {
                                    viewUser(toUserId);
                                }
                            }, viewUserListener, ActivityDetailActivity.this, imageUrls);
                }
                ret = convertView;
            }
            return ret;
        }

        @Override
        public void updateContent(List<?> result, boolean isAppend) {
            // A non-append update, or a first update, starts a new list before adding the results.
            if (messages == null || !isAppend) {
                messages = new ArrayList<ReplyMessage>();
            }
            messages.addAll((Collection<? extends ReplyMessage>) result);
        }

        @Override
        public void getMoreDataFromServer(final ListLoadCallback callback) {
            // The time of the last held message is the paging cursor. For example, with 20
            // messages the 20th's time is sent, and an empty list sends null for the first page.
            Date pageTime = null;
            int count = messages == null ? 0 : messages.size();
            if (count > 0) {
                pageTime = messages.get(count - 1).getTime();
            }
            replyService.listReplyMessage(activityId, pageTime, ReplyWindow.ReplyType.ACTIVITY,
                    ActivityDetailActivity.this, new LoadCallback() {
                        @Override
                        public void execute(CallbackResult result, Object... obj) {
                            if (callback != null) {
                                // An empty or missing result reaches the loader as a null list.
                                if (obj == null || obj.length == 0) {
                                    callback.execute(result, null);
                                } else {
                                    callback.execute(result, (List<?>) obj[0]);
                                }
                            }
                        }
                    });
        }

        @Override
        public void reloadDataFromServer(final ListLoadCallback callback) {
            // Reloads the detail and replays headLoadCallBack, which rebuilds the header, adapter
            // and messages. The event is then wrapped in a one-item list for the load manager.
            activityService.loadActivityDetail(ActivityDetailActivity.this, activityId, new LoadCallback() {
                @Override
                public void execute(CallbackResult result, Object... obj) {
                    headLoadCallBack.execute(result, obj);
                    if (callback != null) {
                        if (obj == null || obj.length == 0) {
                            callback.execute(result, null);
                        } else {
                            List<EventInfo> events = new ArrayList<EventInfo>(1);
                            events.add((EventInfo) obj[0]);
                            callback.execute(result, events);
                        }
                    }
                }
            });
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            // A null observer is skipped instead of being passed to the base class.
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }
    }

    /**
     * Holds the header's views, looked up once per content view. The activity is registered as the
     * click listener for the group row and the three image slots.
     */
    private class ViewHolder {
        /**
         * Three slots, matching initHead's cap of three images.
         */
        ImageView[] imageView = new ImageView[3];
        View waitingCheckTip;
        TextView activitySubject;
        TextView activityGroup;
        ImageView activityCertifiedFlag;
        TextView activityTime;
        TextView activityAddr;
        TextView activityAddrDistance;
        View activityAddrLayout;
        TextView activityDescription;
        TextView activityApplyEndAt;
        View activityImageViews;
        // 已捐赠活动的捐赠数量
        TextView activityDonateNum;
        // 数量和数量标题所在的布局
        View donateNumLayout;
        // 活动详情中捐赠相关信息
        TextView getCodeDiscript2;
        TextView getCodeDiscript3;
        TextView getCodeDiscript4;
        TextView applyDonateBtn;
        View applyGetCodeLayout;
        // 活动详情中的activityGroupDescript
        TextView groupDescription;

        ViewHolder(View view) {
            waitingCheckTip = view.findViewById(R.id.activityWaitingCheck);
            activitySubject = (TextView) view.findViewById(R.id.activitySubject);
            View groupLayout = view.findViewById(R.id.groupLayout);
            groupLayout.setOnClickListener(ActivityDetailActivity.this);
            activityGroup = (TextView) view.findViewById(R.id.activityGroup);
            activityCertifiedFlag = (ImageView) view.findViewById(R.id.activityCertifiedFlag);
            activityTime = (TextView) view.findViewById(R.id.activityTime);
            activityAddr = (TextView) view.findViewById(R.id.activityAddress);
            activityAddrDistance = (TextView) view.findViewById(R.id.activityAddrDistance);
            activityAddrLayout = view.findViewById(R.id.activityAddrLayout);
            activityDescription = (TextView) view.findViewById(R.id.activityDiscription);
            activityApplyEndAt = (TextView) view.findViewById(R.id.activityApplyEndAt);
            activityImageViews = view.findViewById(R.id.image_linear);
            imageView[0] = (ImageView) view.findViewById(R.id.show_image_btn1);
            imageView[0].setOnClickListener(ActivityDetailActivity.this);
            imageView[1] = (ImageView) view.findViewById(R.id.show_image_btn2);
            imageView[1].setOnClickListener(ActivityDetailActivity.this);
            imageView[2] = (ImageView) view.findViewById(R.id.show_image_btn3);
            imageView[2].setOnClickListener(ActivityDetailActivity.this);

            activityDonateNum = (TextView) view.findViewById(R.id.activityDonateNum);

            donateNumLayout = view.findViewById(R.id.activityDonateNumLayout);

            getCodeDiscript2 = (TextView) view.findViewById(R.id.getCodeDiscript2);
            getCodeDiscript3 = (TextView) view.findViewById(R.id.getCodeDiscript3);
            getCodeDiscript4 = (TextView) view.findViewById(R.id.getCodeDiscript4);
            applyDonateBtn = (TextView) view.findViewById(R.id.applyGetCodeBtn);
            applyGetCodeLayout = view.findViewById(R.id.applyGetCodeLayout);

            groupDescription = (TextView) view.findViewById(R.id.activityGroupDescript);
        }

    }

}
