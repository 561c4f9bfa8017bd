/*
 * Shows one help request: its header with publisher, text, up to three pictures, address and
 * volunteers, then a paged list of replies under it, with bottom actions to share, reply, apply or
 * cancel. initView reads the help id from the intent and starts loadHelpDetail;
 * loadHelpDetailCallback then stores the result in model, builds the header view and a new
 * HelpDetailListAdapter, and schedules the volunteer grid and reply loading. Most later steps read
 * the shared model and helpContentView, so they only work once that first load has returned.
 * Apply, cancel, reply and add-contact results update model in place and redraw only the parts
 * they touch.
 */
package org.galdarix.activitys;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;
import org.galdarix.R;
import org.galdarix.activitys.message.ChatActivity;
import org.galdarix.activitys.tool.ImagePagerActivity;
import org.galdarix.activitys.tool.ViewPlaceActivity;
import org.galdarix.bean.HelpDetail;
import org.galdarix.bean.ReplyMessage;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.Constants;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.FlagUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.common.util.UMShareUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.manager.ChatManager;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.HelpService;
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

public class HelpDetailActivity extends BaseActivity {

    /**
     * Tag string for this screen.
     */
    public static final String TAG = "HELP_DETAIL";
    /**
     * Add-contact button in the header; initAaddContacterBtn sets it up again after an add-contact
     * result.
     */
    private Button addContacterBtn;

    // 支持上下翻页刷新的控制器
    private ListViewPullToAutoLoadManager autoLoadmanager;
    // 应征按钮
    private View helpDetailBtnApply = null;
    /**
     * Created anew each time loadHelpDetailCallback runs, so it stays null until the first detail
     * load returns; the scroll listener checks for null before it auto-loads.
     */
    private HelpDetailListAdapter helpDetailListAdapter = null;
    private HelpService helpService = HelpService.getInstance();
    private IReplyService replyService = ReplyServiceImpl.getInstance();

    // helpDetailListView
    private ListView listView;
    // 求助回复数的浮动提示
    private View floatReplyNumberContainer;
    private ProgressBar initProgressBar;
    // 当前求助的Id
    private long helpId;
    // 显示的当前求助
    private HelpDetail model;

    private ChatManager chatManager = null;
    
    private MenuWindow manageMenuWindow;

    // 应征按钮当前是否为“应征”状态
    private boolean isApplyHelpBtn = true;

    /**
     * Full-size URLs of the shown pictures, in the same order as the thumbnails; showBigImage
     * passes the whole array plus an index.
     */
    private String[] imageUrls = null;

    /**
     * Runs when a detail load returns, from initView and from a pull-to-reload. The header view
     * must exist before the adapter is attached, because the adapter returns it as row 0. The
     * volunteer grid is drawn 300 ms later, and reply loading is posted to run after this callback
     * returns.
     */
    private LoadCallback loadHelpDetailCallback = new LoadCallback() {
        @Override
        public void execute(CallbackResult result, Object... obj) {
            initProgressBar.setVisibility(View.GONE);
            // The service passes the loaded HelpDetail as the first extra argument.
            model = (HelpDetail) obj[0];

            helpContentView = createHelpContentView();
            initHelpContent();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    initVolunteer();
                }
            }, 300);

            // A fresh adapter starts with no replies, so the list shows only the header and the
            // loading row until initMessages fills it.
            helpDetailListAdapter = new HelpDetailListAdapter();
            listView.setAdapter(helpDetailListAdapter);

            initBottomActions();

            // 获取求助回复
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    initMessages(helpId);
                }
            });

        }
    };
    /**
     * Set after the first jump to the replies, so later reply loads do not scroll the list again.
     */
    private boolean forwordInit = false;
    private View helpContentView;
    /**
     * Opens the profile of the user whose id is stored as the clicked view's tag; the tag must be
     * a Long.
     */
    private View.OnClickListener viewUserListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            viewUser((Long) v.getTag());
        }
    };

    /**
     * Row click handler for replies. Only views whose tag is a ReplyItemViewHolder react, and the
     * holder handles the click with this help's id.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object tagObj = view.getTag();
            if (tagObj instanceof ReplyItemViewHolder) {
                ReplyItemViewHolder vh = (ReplyItemViewHolder) tagObj;
                vh.onItemClick(HelpDetailActivity.this, model.getId(), listView, ReplyWindow.ReplyType.RECOURSE);
            }
        }
    };

    /**
     * After a successful apply: adds the current user to the volunteer list, adds one to the count
     * (for example 4 becomes 5), redraws the grid and switches the button to cancel mode. The old
     * count is read before model changes.
     */
    private LoadCallback applyHelpCallback = new LoadCallback() {
        @Override
        public void execute(CallbackResult result, Object... obj) {
            int totalUserNum = getVolunteerNum();
            // 更新当前界面用户数据
            model.setApplyUsers(WidgetUtil.addCurrentUserIcon(HelpDetailActivity.this, getVolunteers()));
            model.setApplyNum(totalUserNum + 1);
            // 添加成功后更新界面
            initVolunteer();
            // 更换按钮为功能为“取消应征”
            setCancelApplyHelp();
        }
    };

    /** 应征用户取消求助回调 */
    private LoadCallback cancelApplyHelpCallback = new LoadCallback() {
        @Override
        public void execute(CallbackResult result, Object... obj) {
            // The count is read before the list changes, so it drops by one only when the current
            // user was really found and removed.
            int totalUserNum = getVolunteerNum();
            // 更新当前界面用户数据
            if (WidgetUtil.removeCurrentUser(HelpDetailActivity.this, getVolunteers())) {
                model.setApplyNum(totalUserNum - 1);
                // 删除成功后更新界面
                initVolunteer();
            }

            // The button text goes back to "apply" even when no user was removed from the list.
            WidgetUtil.setText(helpDetailBtnApply, R.id.helpDetailBtnApplyText, getText(R.string.action_help));

            // 更换按钮为功能为“应征”
            isApplyHelpBtn = true;
        }
    };

    /**
     * Binds the static views and starts the async detail load; everything that depends on the
     * loaded help is built later in loadHelpDetailCallback.
     */
    @Override
    public void initView() {
        findViewById(R.id.helpDetailBtnReturn).setOnClickListener(this);
        initProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.chatManager = ChatManager.getInstance(this.getApplication());

        listView = (ListView) findViewById(R.id.helpDetailListView);
        // A transparent selector, so each row's own background is not covered by the list's
        // highlight.
        listView.setSelector(new ColorDrawable(0)); // 使得我们能够覆盖ListView子视图的背景。
        floatReplyNumberContainer = findViewById(R.id.helpDetailFloatReplyNumberContainer);
        // The floating reply count stays hidden until the header scrolls out of view.
        floatReplyNumberContainer.setVisibility(View.INVISIBLE);

        LinearLayout listViewContainer = (LinearLayout) findViewById(R.id.helpDetailListViewContainer);

        Intent intent = this.getIntent();
        // The intent must carry extras with a "helpId" long, or getExtras() returns null and this
        // line throws.
        helpId = intent.getExtras().getLong("helpId");
        helpService.loadHelpDetail(helpId, this, "", loadHelpDetailCallback);

        /* 关联上下滑动刷新列表 */
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Returns early before any rows exist, so getChildAt(0) below always has a child
                // to read.
                if (totalItemCount == 0) {
                    return;
                }

                // 标记是否显示浮动的回复条
                if (firstVisibleItem != 0) {
                    floatReplyNumberContainer.setVisibility(View.VISIBLE);
                } else if (view.getChildAt(0).getBottom() < floatReplyNumberContainer.getHeight()) {
                    // scroll slowly, and top item is not complete visable.
                    floatReplyNumberContainer.setVisibility(View.VISIBLE);
                } else {
                    floatReplyNumberContainer.setVisibility(View.INVISIBLE);
                }

                // add a functional for autoload in this code segment.
                if (view.getChildCount() > 2 && (view.getFirstVisiblePosition() > 0 || view.getChildAt(0).getTop() < 0)
                        && firstVisibleItem + visibleItemCount == totalItemCount
                        && helpDetailListAdapter != null && !helpDetailListAdapter.isLoadingMore()) {
                    autoLoadmanager.processLoadMore();
                }

            }
        });
        // Built after the listener is set; it takes over the container so pull gestures call the
        // adapter's reload and load-more methods.
        autoLoadmanager = new ListViewPullToAutoLoadManager(LoadType.BOTH, this, listViewContainer);
    }

    /**
     * Inflates the header row with no parent and hides the picture strip and all three thumbnails;
     * initHelpContent shows only as many as the help has pictures.
     */
    private View createHelpContentView() {
        View v = getLayoutInflater().inflate(R.layout.list_item_help_detail_top, null);
        View view = v.findViewById(R.id.helpDetailContainer);
        WidgetUtil.hide(view, R.id.helpDetailImageDes);
        WidgetUtil.hide(view, R.id.imageDes1);
        WidgetUtil.hide(view, R.id.imageDes2);
        WidgetUtil.hide(view, R.id.imageDes3);
        return v;
    }

    /**
     * Sets up the bottom action bar from model. An ended help shows only child 0 of the bar and
     * returns early, so no other button gets a listener.
     */
    @SuppressLint("ResourceAsColor")
    private void initBottomActions() {
        // 初始化按钮状态
        ViewGroup btnContainer = (ViewGroup) this.findViewById(R.id.helpDetailBtnContainer);
        if (model.isEnd()) {
            // Starts at 1, so child 0 stays as the only visible entry for an ended help.
            for (int i = 1; i < btnContainer.getChildCount(); i++) {
                btnContainer.getChildAt(i).setVisibility(View.GONE);
            }
            btnContainer.getChildAt(0).setVisibility(View.VISIBLE);
            return;
        }

        View v = findViewById(R.id.helpDetailBtnForward);
        // The share handler reads the whole HelpDetail back from this tag.
        v.setTag(model);
        v.setOnClickListener(this);

        v = findViewById(R.id.helpDetailBtnMessage);
        v.setTag(model.getId());
        v.setOnClickListener(this);

        helpDetailBtnApply = findViewById(R.id.helpDetailBtnApply);
        // 如果是发布者，则隐藏第5、6项
        if (model.getUserId().equals(getSp().getUserId())) {
            btnContainer.getChildAt(4).setVisibility(View.GONE);
            btnContainer.getChildAt(5).setVisibility(View.GONE);
        } else {
            // 触发应征请求
            helpDetailBtnApply.setTag(model.getId());
            helpDetailBtnApply.setOnClickListener(this);
            // 如果应征过,则改为取消应征.
            if (model.isApplyHelp()) {
                // The server marked the current user as already applied, so the button starts in
                // cancel mode.
                setCancelApplyHelp();
            }
        }
    }

    /**
     * Writes the reply count as "(n)" into the header label and the floating bar, so both always
     * show the same number.
     */
    private void updateMessageNum() {
        TextView v = (TextView) helpContentView.findViewById(R.id.helpDetailReplyNumber);
        v.setText("(" + model.getMessageNum() + ")");

        TextView floatNumView = (TextView) floatReplyNumberContainer.findViewById(R.id.helpDetailFloatReplyNumber);
        floatNumView.setText("(" + model.getMessageNum() + ")");
    }

    /**
     * 显示回复
     */
    private void forwardToReply() {
        // Scrolls so the first reply row (position 1) sits 50 px below the top. It does nothing
        // unless a reply row has been laid out.
        listView.setSelected(true);
        if (listView.getChildCount() > 1) {
            listView.setSelectionFromTop(1, 50);
        }
    }

    /**
     * Updates the count labels first, and skips the request when the help has no replies. The
     * reply list is then loaded without a time cursor, so the first page is fetched.
     */
    private void initMessages(long helpId) {
        // update reply message number.
        updateMessageNum();
        if (model.getMessageNum() == 0) {
            return;
        }

        replyService.listReplyMessage(helpId, null, ReplyWindow.ReplyType.RECOURSE, this, new LoadCallback() {
            @Override
            public void execute(CallbackResult result, Object... obj) {
                helpDetailListAdapter.setMessages((List<ReplyMessage>) obj[0]);
                // Only when the screen was opened with "isReply" true, and only once. The 10 ms
                // delay lets the list lay out the new rows before forwardToReply scrolls.
                if (!forwordInit && isForwardReply()) {
                    forwordInit = true;
                    // 延迟10ms执行滚动动作
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            forwardToReply();
                        }
                    }, 10L);
                }
            }
        });
    }

    /**
     * Draws the volunteer grid from model. Its "more" entry shows only when the server's total is
     * larger than the users sent along. For example, an apply count of 12 with 8 users sent gives
     * hasMore true.
     */
    private void initVolunteer() {
        helpContentView.findViewById(R.id.warmheartedNumContainer).setOnClickListener(viewMoreUserClickListener);
        FlowLayout view = (FlowLayout) helpContentView.findViewById(R.id.warmheartedGrid);
        List<UserInfo> volunteers = getVolunteers();

        view.setTag(model.getId());
        boolean hasMore = model.getApplyNum() > CollectionUtil.size(volunteers);

        FlowDisplayIconsHelper.displayUserIcons(this, view, volunteers, new FlowDisplayIconsHelper.Listener() {

            @Override
            public void onIconClick(Long id, String url) {
                viewUser(id);
            }

            @Override
            public void onMoreClick(FlowLayout v) {
                // The listener ignores its view argument, so passing null is enough to open the
                // volunteer screen.
                viewMoreUserClickListener.onClick(null);
            }
        }, hasMore);

        // 显示应征数
        int totalUserNum = getVolunteerNum();
        ((TextView) helpContentView.findViewById(R.id.warmheartedNum)).setText("(" + totalUserNum + ")");
    }

    /**
     * Returns 0 and null before the detail has loaded, so the apply callbacks can read them
     * without a null check.
     */
    private int getVolunteerNum() {
        return model == null ? 0 : model.getApplyNum();
    }

    private List<UserInfo> getVolunteers() {
        return model == null ? null : model.getApplyUsers();
    }

    /**
     * 填充每一项的具体Help信息
     */
    private void initHelpContent() {
        // Fills the header from model. Each view gets a tag holding the id its click handler
        // needs, because doOnClick reads ids only from tags.
        View view = helpContentView.findViewById(R.id.helpDetailContainer);
        // 显示求助内容信息
        View v = helpContentView.findViewById(R.id.helpDetailUserContainer);
        v.setOnClickListener(this);
        v.setTag(model.getId());
        ImageView imageView = (ImageView) helpContentView.findViewById(R.id.helpDetailIcon);
        // The "_42x42" suffix asks ImageUtil for a small avatar URL.
        String imageUrl = ImageUtil.getImageUrl(model.getUserImageId(), "_42x42", this);
        YGMApplication.displayIcon(imageUrl, imageView);

        imageView.setTag(model.getUserId());
        imageView.setOnClickListener(this);

        WidgetUtil.setText(view, R.id.helpDetailSubject, model.getSubject(), getString(R.string.none));

        // 设置认证和学生图标.
        WidgetUtil.toggleByFlagMatch(view.findViewById(R.id.helpDetailCertified), FlagUtil.CERTIFIED,
                model.getUserFlag());
        WidgetUtil.toggleByFlagMatch(view.findViewById(R.id.helpDetailStudent), FlagUtil.STUDENT,
                model.getUserFlag());
        WidgetUtil.setText(view, R.id.helpDetailUser, model.getUserName());
        ImageView sexView = (ImageView) view.findViewById(R.id.helpDetailUserSex);
        WidgetUtil.setSexIcon(sexView, model.getUserSex());
        WidgetUtil.setHelpHistory(view, R.id.helpDetailHistory, model.getProvideHelpNum(), model.getHelpPersonNum(),
                model.getAskHelpNum());
        WidgetUtil.setText(view, R.id.helpDetailContent, model.getDetail());


        /*
         * 有图片时显示最多三张缩略图
         */
        if (model.getImageDesList() != null && !model.getImageDesList().isEmpty()) {
            // The three fixed thumbnail views, in the same order as the picture list.
            List<ImageView> imageList = new ArrayList<ImageView>();
            imageList.add((ImageView) helpContentView.findViewById(R.id.imageDes1));
            imageList.add((ImageView) helpContentView.findViewById(R.id.imageDes2));
            imageList.add((ImageView) helpContentView.findViewById(R.id.imageDes3));

            WidgetUtil.show(view, R.id.helpDetailImageDes);

            int size = model.getImageDesList().size();
            // At most three pictures are shown. For example, 5 pictures give size 3, and imageUrls
            // gets 3 entries.
            if (size > 3) {
                size = 3;
            }
            imageUrls = new String[size];
            for (int i = 0; i < size; i++) {
                ImageView imageDesView = imageList.get(i);

                // Thumbnails use the "_80x80" URL, while imageUrls keeps the URL with an empty
                // suffix for the full-size pager.
                imageUrl = ImageUtil.getImageUrl(model.getImageDesList().get(i), "_80x80", this);
                imageUrls[i] = ImageUtil.getImageUrl(model.getImageDesList().get(i), "", this);

                YGMApplication.displayNormalImage(imageUrl, imageDesView);

                // 当图片可用时，绑定点击功能来查看大图
                imageDesView.setOnClickListener(this);
                WidgetUtil.show(view, imageDesView.getId());
            }
        }
        WidgetUtil.setText(view, R.id.helpDetailCredits, "+" + model.getRewardNum());
        WidgetUtil.setTimeBefore(view, R.id.helpDetailTimeBefore, model.getPublishAt());
        // getDistance returns the value at index 0 and its unit at index 1, shown in two labels.
        String[] distance = WidgetUtil.getDistance(this.getBaseContext(), model.getDistance());
        WidgetUtil.setText(view, R.id.helpDetailDistance, distance[0]);
        WidgetUtil.setText(view, R.id.helpDetailDistanceUnit, distance[1]);

        v = view.findViewById(R.id.helpDetailUserContainer);
        // This tag holds the publisher's user id, which viewUser in doOnClick opens when the
        // container is clicked.
        v.setTag(model.getUserId());
        v.setOnClickListener(this);

        // 自己的求助或已结束的求助隐藏聊天按钮
        boolean isSelf = (this.getSp().getUserId().equals(model.getUserId()) ? true : false);
        // chat按钮
        v = view.findViewById(R.id.helpDetailChatBtn);
        v.setVisibility((isSelf || model.isEnd()) ? View.GONE : View.VISIBLE);
        v.setTag(model.getUserId());
        v.setOnClickListener(this);

        addContacterBtn = (Button) view.findViewById(R.id.helpDetailAddContacterBtn);
        initAaddContacterBtn();

        // The manage button and its one-item menu exist only for the publisher; doOnClick uses
        // manageMenuWindow, so it must only run on the publisher's screen.
        v = findViewById(R.id.helpDetailManagerBtn);
        if (isSelf) {
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(this);
            manageMenuWindow = new MenuWindow(this);
            manageMenuWindow.addMenuItem("", R.string.help_apply_user_manager,
                    getString(R.string.help_apply_user_manager), viewMoreUserClickListener);
        }

        // 显示真实求助的内容
        View helpAddrLayout = helpContentView.findViewById(R.id.helpAddrLayout);
        // The address block appears only for a real help. The POI name line is shown only when it
        // is not empty; the address line is always shown in that case.
        if (model.getRealHelper()) {
            helpAddrLayout.setVisibility(View.VISIBLE);
            WidgetUtil.show(helpContentView, R.id.helpAddrLayout);
            // 有poiName时同时显示poiName
            boolean hasPoi = StringUtil.isNotEmpty(model.getPoiName());
            if (hasPoi) {
                WidgetUtil.show(helpContentView, R.id.helpPoiName);
                WidgetUtil.setText(helpContentView, R.id.helpPoiName, model.getPoiName());
                WidgetUtil.setText(helpContentView, R.id.helpAddress, model.getAddress());
            } else {
                WidgetUtil.hide(helpContentView, R.id.helpPoiName);
                WidgetUtil.setText(helpContentView, R.id.helpAddress, model.getAddress());
            }
            helpAddrLayout.setTag(model);
            helpAddrLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reads the help back from the tag to pass its latitude, longitude and address
                    // to the map screen.
                    HelpDetail help = (HelpDetail) v.getTag();
                    Intent intent = new Intent(HelpDetailActivity.this, ViewPlaceActivity.class);
                    intent.putExtra("lat", help.getLatitude());
                    intent.putExtra("lng", help.getLongitude());
                    intent.putExtra("addr", help.getAddress());
                    startActivity(intent);
                }
            });
        } else {
            helpAddrLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Once the publisher is a contact, the button becomes a blue, non-clickable label. Otherwise
     * it is hidden on your own help and shown with the publisher's id as tag on others.
     */
    private void initAaddContacterBtn() {
        boolean isSelf = (this.getSp().getUserId().equals(model.getUserId()) ? true : false);
        if (model.isContacter()) {
            WidgetUtil.setText(addContacterBtn, getString(R.string.is_contacter));
            addContacterBtn.setBackgroundResource(R.drawable.blue_button);
            addContacterBtn.setClickable(false);
        } else {
            addContacterBtn.setVisibility(isSelf ? View.GONE : View.VISIBLE);
            addContacterBtn.setTag(model.getUserId());
            addContacterBtn.setOnClickListener(this);
        }
    }

    /**
     * 设置“取消应征”信息
     */
    public void setCancelApplyHelp() {
        WidgetUtil.setText(helpDetailBtnApply, R.id.helpDetailBtnApplyText, getText(R.string.action_cancel_help));
        isApplyHelpBtn = false;
    }

    /**
     * True when the caller asked to land on the replies; it defaults to false.
     */
    private boolean isForwardReply() {
        return getIntent().getBooleanExtra("isReply", false);
    }

    /**
     * One click handler for the whole screen, chosen by view id; most ids read their data from the
     * clicked view's tag.
     */
    @Override
    public void doOnClick(View view) {
        switch (view.getId()) {
            case R.id.helpDetailBtnReturn:
                // 如果是从web中过来的，需要进行强制导航处理
                if (this.getIntent().getBooleanExtra("web.forward", false)) {
                    Intent intent = new Intent(this, FrameActivity.class);
                    this.startActivity(intent);
                }
                finish();
                break;
            case R.id.helpDetailManagerBtn:
            	manageMenuWindow.showOrDismissAsDropDown(findViewById(R.id.helpDetailManagerBtn), "", null);
            	break;
            case R.id.helpDetailBtnForward:
                UMShareUtil.openShareHelp(this, (HelpDetail) view.getTag());
                break;
            case R.id.helpDetailBtnMessage:
                // The message button's tag holds the help id set in initBottomActions.
                long helpId = (Long) view.getTag();
                ReplyWindow.openReplyWindow(helpId, this, ReplyWindow.ReplyType.RECOURSE);
                break;
            case R.id.helpDetailBtnApply:
                // The flag chooses between apply and cancel; each callback updates the volunteer
                // list and resets the flag.
                if (isApplyHelpBtn) {
                    helpService.applyHelp((Long) view.getTag(), this, applyHelpCallback);
                } else {
                    helpService.cancelApplyHelp((Long) view.getTag(), this, cancelApplyHelpCallback);
                }
                break;
            case R.id.helpDetailIcon:
            case R.id.helpDetailUserContainer:
                viewUser((Long) view.getTag());
                break;
            case R.id.imageDes1:
                showBigImage(0);
                break;
            case R.id.imageDes2:
                showBigImage(1);
                break;
            case R.id.imageDes3:
                showBigImage(2);
                break;
            case R.id.helpDetailChatBtn:
                // canChat returns 1 when chat is allowed. Any other value is used as a string
                // resource id for the toast text.
                int canChat = this.chatManager.canChat(this.model);
                if (canChat != 1) {
                    ToastUtil.showToast(this, getString(canChat));
                } else {
                    Intent intent = new Intent(this, ChatActivity.class);
                    // CLEAR_TOP means an existing chat screen higher in the task is reused instead
                    // of a second one being stacked on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("chat.targetId", model.getUserId());
                    intent.putExtra("chat.auth", true);
                    startActivity(intent);
                }
                break;
            case R.id.helpDetailAddContacterBtn:
                doAddContacter();
                break;
            default:
                break;
        }
    }

    /**
     * Builds a UserInfo from the publisher fields stored on the help and opens the add-contact
     * screen for a result; onActivityResult handles the answer under the ADD_CONTACTER request
     * code.
     */
    private void doAddContacter() {
        Intent intent = new Intent(this, AddContacterActivity.class);
        UserInfo user = new UserInfo();
        user.setIconId(model.getUserImageId());
        user.setUserName(model.getUserName());
        user.setSex(model.getUserSex());
        user.setId(model.getUserId());
        user.setFlag(model.getUserFlag());
        intent.putExtra("userInfo", user);
        this.startActivityForResult(intent, Constants.RequestCode.ADD_CONTACTER.value);
    }

    /**
     * Opens the pager on all shown pictures, starting at the tapped index from 0 to 2; imageUrls
     * is set whenever a thumbnail is visible and clickable.
     */
    private void showBigImage(int position) {
        Intent intent = new Intent(this, ImagePagerActivity.class);
        // 图片为可加载的URL
        intent.putExtra("com.nostra13.universalimageloader.IMAGES", this.imageUrls);
        intent.putExtra("com.nostra13.universalimageloader.IMAGE_POSITION", position);
        startActivity(intent);
    }

    /** 查看用户详情 */

    private void viewUser(Long userId) {
        Intent intent = new Intent();
        intent.putExtra("userId", userId);
        intent.setClass(this, ViewUserActivity.class);
        startActivity(intent);
    }


    /**
     * Opens the volunteer management screen. It passes whether the help has ended and whether the
     * signed-in user is its publisher, so that screen can decide what to allow.
     */
    private View.OnClickListener viewMoreUserClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(HelpDetailActivity.this, HelpVolunteerManageActivity.class);
            intent.putExtra("helpId", model.getId());
            intent.putExtra("isHelpEnd", model.isEnd());
            // 传递是否是本人的参数
            intent.putExtra("isPublishUser", model.getUserId().equals(getSp().getUserId()));
            HelpDetailActivity.this.startActivity(intent);
        }
    };

    @Override
    protected int getContentView() {
        return R.layout.activity_help_detail;
    }

    /** Activity回调处理方法 **/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 3 is a transfer result: the chosen user ids and the transfer id (0 when
        // missing) go to transferHelp.
        if (resultCode == RESULT_OK && requestCode == 3) {
            // 转帖完成
            List<String> userIdList = data.getStringArrayListExtra("idList");
            helpService.transferHelp(data.getLongExtra("transferId", 0L), userIdList, this);
        } else if (resultCode == RESULT_OK && requestCode == Constants.Extra.RETURN_RESULT_REPLY) {

            // Builds the new reply on the device from the current user's stored profile and the
            // reply screen's extras, so it shows without reloading the list.
            ReplyMessage reply = new ReplyMessage();
            reply.setIconId(this.getSp().getIconId());
            reply.setText(data.getStringExtra("replyContent"));
            reply.setTime(new Date());
            reply.setUserName(this.getSp().getUserName());
            reply.setUserId(this.getSp().getUserId());
            reply.setToUserId((Long) data.getSerializableExtra("replyToUserId"));
            reply.setToUserName(data.getStringExtra("replyToUserName"));
            reply.setTransferId((Long) data.getSerializableExtra("replyTransfer"));

            // The reply list must already exist here; the adapter is created in the first detail
            // callback.
            helpDetailListAdapter.addReplyMessage(reply);
        } else if (resultCode == RESULT_OK && requestCode == Constants.RequestCode.ADD_CONTACTER.value
                && 4 == data.getIntExtra("status", -1)){ 
            // 标识为联系人
            model.setContacter(true);
            initAaddContacterBtn();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * List rows: position 0 is the header view, the last position is the loading row, and each
     * position in between is the reply at index position - 1. Paging, reload and appending results
     * go through the SupportPullToLoadAdapter hooks.
     */
    private class HelpDetailListAdapter extends SupportPullToLoadAdapter {

        // 回复列表
        List<ReplyMessage> messages;

        HelpDetailListAdapter() {
            super(HelpDetailActivity.this);
        }

        /**
         * Replaces the whole reply list, for example with the first page from initMessages, and
         * redraws.
         */
        void setMessages(List<ReplyMessage> messages) {
            this.messages = messages;
            this.notifyDataSetChanged();
        }

        /**
         * Puts the new reply at index 0 so it shows as the first reply row, and adds one to the
         * stored count so both count labels stay in step.
         */
        void addReplyMessage(ReplyMessage message) {
            if (messages == null) {
                messages = new ArrayList<ReplyMessage>();
            }
            messages.add(0, message);
            model.setMessageNum(model.getMessageNum() + 1);
            updateMessageNum();
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // 1. 顶部的求助内容
            // 2. 底部添加loading框，避免用户下拉等。
            return (messages == null ? 2 : messages.size() + 2);
        }

        @Override
        public Object getItem(int position) {
            // Returns 0 for the header and -1 for the loading row, since neither is backed by a
            // reply.
            return position == 0 ? 0 : position == getCount() - 1 ? -1 : messages.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Header is type 0, replies type 1, loading row type 2. This must stay in step with
            // getViewTypeCount, which returns 3.
            return position == 0 ? 0 : position == getCount() - 1 ? 2 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (position == 0) {
                // The header and loading views are returned directly each time and do not use
                // convertView.
                view = helpContentView;
            } else if (position == getCount() - 1) {
                view = getBottomLoadingView();
            } else {
                // New reply views get the click handler once. Recycled views keep it, and their
                // holder is read from the view's tag.
                if (convertView == null) {
                    convertView = ReplyItemViewHolder.createReplyItemView(getLayoutInflater());
                    convertView.setOnClickListener(itemClickListener);
                }
                ReplyItemViewHolder vh = (ReplyItemViewHolder) convertView.getTag();
                vh.fillReplyItem(HelpDetailActivity.this, convertView, messages.get(position - 1),
                        new ReplyItemViewHolder.OnViewTransferUserListener() {
                            @Override
                            public void view(Long toUserId) {
                                viewUser(toUserId);
                            }

                        }, viewUserListener, null, null);
                view = convertView;
            }
            return view;
        }

        @Override
        public void updateContent(List<?> result, boolean isAppend) {
            // Starts a new list on a full reload or when none exists yet; otherwise the loaded
            // page is added after the current replies.
            if (messages == null || !isAppend) {
                messages = new ArrayList<ReplyMessage>();
            }
            messages.addAll((List<ReplyMessage>) result);
        }

        @Override
        public void getMoreDataFromServer(final ListLoadCallback callback) {
            // The time of the last loaded reply is the paging cursor. With no replies it stays
            // null, the same as the first-page request in initMessages.
            int count = (messages == null ? 0 : messages.size());
            Date pageTime = null;
            if (count > 0) {
                pageTime = messages.get(count - 1).getTime();
            }

            // 拉取下一页数据的功能
            replyService.listReplyMessage(helpId, pageTime, ReplyWindow.ReplyType.RECOURSE, HelpDetailActivity.this,
                    new LoadCallback() {
                        @Override
                        public void execute(CallbackResult result, Object... obj) {
                            if (callback != null) {
                                // An empty result reaches the paging callback as null rather than
                                // as an empty list.
                                if (obj == null || obj.length == 0) {
                                    callback.execute(result, null);
                                } else {
                                    // 此时obj是一个数组，强转后即可获取。
                                    callback.execute(result, (List<ReplyMessage>) obj[0]);
                                }
                            }
                        }
                    });
        }

        @Override
        public void reloadDataFromServer(final ListLoadCallback callback) {
            // 重新加载求助内容
            helpService.loadHelpDetail(helpId, HelpDetailActivity.this, "", new LoadCallback() {
                @Override
                public void execute(CallbackResult result, Object... obj) {
                    // Runs the normal detail handler first, which rebuilds the header and attaches
                    // a new adapter, then reports the loaded help to the pull-to-load callback as
                    // a one-item list.
                    loadHelpDetailCallback.execute(result, obj);
                    if (callback != null) {
                        if (obj == null || obj.length == 0) {
                            callback.execute(result, null);
                        } else {
                            // 此时obj是一个数组，强转后即可获取。
                            List<HelpDetail> m = new ArrayList<HelpDetail>(1);
                            m.add((HelpDetail) obj[0]);
                            callback.execute(result, m);
                        }
                    }
                }
            });
        }

        /**
         * observer为null时忽略注销.
         */
        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }
    }
}
