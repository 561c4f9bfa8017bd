/*
 * Shows one news item as a list: a header view with the item's content, images, address and like
 * users, then its reply messages, then a loading footer. initView reads newsId from the launching
 * intent, sets up the list, the scroll handling and the pull-to-load manager, then calls
 * initModel. initModel fetches the News, fills the header, refreshes the like grid and reply
 * counts, and loads the first page of replies through getMessage into NewsListAdapter. Scrolling
 * to the bottom asks the manager for more replies; the adapter pages by the time of its last
 * message, and a refresh goes back through initModel. Liking re-fetches the item, and a reply
 * posted on another screen is added locally in onActivityResult.
 */
package org.galdarix.activitys;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;
import org.galdarix.R;
import org.galdarix.activitys.tool.ImagePagerActivity;
import org.galdarix.activitys.tool.ViewPlaceActivity;
import org.galdarix.bean.News;
import org.galdarix.bean.ReplyMessage;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.Constants;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.LoadCallback;
import org.galdarix.service.NewsService;
import org.galdarix.service.ReplyServiceImpl;
import org.galdarix.view.FlowDisplayIconsHelper;
import org.galdarix.view.FlowDisplayIconsHelper.Listener;
import org.galdarix.view.ReplyItemViewHolder;
import org.galdarix.view.ReplyWindow;
import org.galdarix.view.ReplyWindow.ReplyType;
import org.galdarix.view.pullToAutoLoad.ListViewPullToAutoLoadManager;
import org.galdarix.view.pullToAutoLoad.LoadType;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

/**
 * 查看招募详情
 */
public class ViewNewsActivity extends BaseActivity {

    /**
     * Starts empty and is replaced by the item's full image id list when it has images. getImages
     * uses every id, including those beyond the five thumbnails.
     */
    private List<String> imageIds = new ArrayList<String>();
    /**
     * Stays null until the first getNewsById callback. The click cases check for null, and the
     * adapter reports zero rows while it is null.
     */
    private News model;
    private LinearLayout newsImageContainer;
    private Long newsId;
    /**
     * Floating copy of the reply count, shown by onScroll once the header has mostly scrolled
     * away.
     */
    private View floatReplyNumberContainer;

    private NewsListAdapter listAdapter;

    public static final String TAG = "VIEW_NEWS";

    private View newsContentView;

    /**
     * Every thumbnail gets this same id, so doOnClick can route all of them with one case.
     */
    private static final int IMAGE_VIEW_ID = -1;

    private ListView listView;

    @Override
    public void initView() {
        findViewById(R.id.cancelBtn).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.newsListView);
        // A transparent selector, so tapped rows show no highlight.
        listView.setSelector(new ColorDrawable(0));
        listAdapter = new NewsListAdapter();
        listView.setAdapter(listAdapter);
        floatReplyNumberContainer = findViewById(R.id.newsFloatReplyNumberContainer);
        floatReplyNumberContainer.setVisibility(View.INVISIBLE);
        LinearLayout listViewContainer = (LinearLayout) findViewById(R.id.newsListViewContainer);

        Intent intent = getIntent();
        // The newsId extra is expected; Bundle.getLong gives 0 when the key is missing.
        newsId = intent.getExtras().getLong("newsId");

        Log.v("newId", newsId + "");

        findViewById(R.id.newsBtnGood).setOnClickListener(this);
        findViewById(R.id.newsBtnMessage).setOnClickListener(this);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Does two jobs: toggles the floating reply count, and starts loading more when the
            // last row comes into view.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //当前显示出来的Item数量，总共的Item数量
                if (totalItemCount != 0) {
                    //滚动的位置信息

                    if (firstVisibleItem != 0) {
                        floatReplyNumberContainer.setVisibility(View.VISIBLE);
                    } else {
                        // Position 0 is the header. Once its bottom edge is above the floating
                        // bar's height, the bar is shown. For example, with a 40px bar and the
                        // header bottom at 30px, the bar becomes visible.
                        if (view.getChildAt(0).getBottom() < floatReplyNumberContainer.getHeight()) {
                            floatReplyNumberContainer.setVisibility(View.VISIBLE);
                        } else {
                            floatReplyNumberContainer.setVisibility(View.INVISIBLE);
                        }
                    }

                    // Requires at least three rows on screen before auto-loading is considered.
                    if (view.getChildCount() > 2) {
                        // The list must have scrolled at least a little and its last row must be
                        // visible. No load may already be running, so one scroll does not start
                        // duplicate requests.
                        if ((view.getFirstVisiblePosition() > 0 || view.getChildAt(0).getTop() < 0) //必须是显示过列表项
                                && firstVisibleItem + visibleItemCount == totalItemCount //当前已滚动到底部
                                && listAdapter != null && !listAdapter.isLoadingMore()) { //当前没有正在加载
                            autoLoadmanager.processLoadMore();
                        }
                    }
                }
            }
        });

        // BOTH enables pull-to-refresh and load-more around the list container. It is set up
        // before initModel, so later scroll events can use it.
        autoLoadmanager = new ListViewPullToAutoLoadManager(LoadType.BOTH, this, listViewContainer);
        // Built before initModel because its callback fills this view. The adapter returns this
        // same view for every request at position 0.
        newsContentView = createNewsContentView();
        initModel(null);
    }

    /**
     * Replaces the adapter's whole message list, so it acts as a refresh, not an append.
     */
    private ListLoadCallback messageLoadCallback = new ListLoadCallback() {

        @Override
        public void execute(CallbackResult result, List<?> data) {
            if (CallbackResult.SUCCESS == result) {
                //也是刷新操作
                listAdapter.setMessages((List<ReplyMessage>) data);
            }
        }
    };

    /**
     * The callback is non-null only when a refresh comes through reloadDataFromServer. It receives
     * SUCCESS with an empty list, and the replies arrive separately through getMessage.
     */
    private void initModel(final ListLoadCallback callback) {
        NewsService.getInstance().getNewsById(this, newsId, new LoadCallback() {
            @Override
            public void execute(CallbackResult result, Object... obj) {
                model = (News) obj[0];
                toogleBtnGood();
                fillNewsContentView();
                // The like grid is built 300 ms later on a Handler tied to the current thread,
                // after the header has been filled.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        initGoodGrid();
                    }
                }, 300);
                updateMessageNum();
                // Loads the first page of replies, which replaces whatever the adapter held.
                getMessage();
                if (callback != null) {
                    callback.execute(CallbackResult.SUCCESS, new ArrayList<Object>());
                }
            }
        });
    }

    private void getMessage() {
        // A null page time asks for the first page. getMoreDataFromServer makes the same call with
        // the last message's time.
        ReplyServiceImpl.getInstance().listReplyMessage(model.getId(), null, ReplyType.NEWS, this, new LoadCallback() {
            @Override
            public void execute(CallbackResult result, Object... obj) {
                if (result == CallbackResult.SUCCESS) {
                    messageLoadCallback.execute(result, (List<ReplyMessage>) obj[0]);
                }
            }
        });
    }

    private View createNewsContentView() {
        // Inflated without a parent. The image strip inside stays hidden until fillNewsContentView
        // finds images.
        View v = getLayoutInflater().inflate(R.layout.list_item_news_top, null);
        WidgetUtil.hide(v.findViewById(R.id.newsContainer), R.id.newsImageDes);
        return v;
    }

    private void fillNewsContentView() {
        ImageView icon = (ImageView) newsContentView.findViewById(R.id.newsIcon);
        YGMApplication.displayIcon(ImageUtil.getImageUrl(model.getIcon(), "_42x42", this), icon);
        WidgetUtil.setText(newsContentView, R.id.newsUser, model.getUserName());
        WidgetUtil.setText(newsContentView, R.id.newsContent, model.getContent());
        WidgetUtil.setTimeBefore(newsContentView, R.id.newsPublishAt, model.getCreateTime());
        // Tapping the avatar opens the author's profile with their user id.
        newsContentView.findViewById(R.id.newsIcon).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ViewNewsActivity.this, ViewUserActivity.class);
                intent.putExtra("userId", model.getUserId());
                startActivity(intent);
            }
        });

        icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ViewNewsActivity.this, ViewUserActivity.class);
                intent.putExtra("userId", model.getUserId());
                startActivity(intent);
            }
        });

        // The address block is shown only for a non-empty address. With a POI name, the name is
        // the main line and the address sits below. Without one, the address alone is the main
        // line.
        if (StringUtil.isNotEmpty(model.getAddress())) {
            newsContentView.findViewById(R.id.newAddrLayout).setVisibility(View.VISIBLE);
            boolean hasPoi = StringUtil.isNotEmpty(model.getPoiName());
            WidgetUtil.setText(newsContentView, R.id.newsPoiName, hasPoi ? model.getPoiName() : model.getAddress());
            if (hasPoi) {
                WidgetUtil.show(newsContentView, R.id.newsAddress);
                WidgetUtil.setText(newsContentView, R.id.newsAddress, model.getAddress());
            } else {
                WidgetUtil.hide(newsContentView, R.id.newsAddress);
            }
        }

        // Opens the place screen with the item's latitude, longitude and address.
        newsContentView.findViewById(R.id.newAddrLayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ViewNewsActivity.this, ViewPlaceActivity.class);

                intent.putExtra("lat", model.getLatitude());
                intent.putExtra("lng", model.getLongitude());
                intent.putExtra("addr", model.getAddress());
                startActivity(intent);
            }
        });

        if (model.getImageIds() != null && !model.getImageIds().isEmpty()) {
            imageIds = model.getImageIds();
            newsImageContainer = (LinearLayout) newsContentView.findViewById(R.id.newsImageDes);
            // This method runs again on every initModel, such as after a like or a refresh.
            // Clearing first stops thumbnails from piling up.
            newsImageContainer.removeAllViews();
            WidgetUtil.show(newsContentView, R.id.newsImageDes);

            int imageCnt = model.getImageIds().size();
            // At most five thumbnails: with 8 ids, 5 are shown, but imageIds keeps all 8 for the
            // full-size pager.
            if (imageCnt > 5) {
                imageCnt = 5;
            }

            // 添加图片缩略图，最多5张
            for (int index = 0; index < imageCnt; index++) {
                ImageView imageView = new ImageView(this);

                imageView.setId(IMAGE_VIEW_ID);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                // Each thumbnail is a 48dp square with a 5dp margin on every side, converted to
                // pixels for this device.
                int margin = WidgetUtil.dp2Px(this, 5f);
                layoutParams.topMargin = margin;
                layoutParams.bottomMargin = margin;
                layoutParams.leftMargin = margin;
                layoutParams.rightMargin = margin;

                layoutParams.width = WidgetUtil.dp2Px(this, 48f);
                layoutParams.height = WidgetUtil.dp2Px(this, 48f);

                // Appended at the end, so each child's index equals its image index, which
                // showBigImage relies on.
                newsImageContainer.addView(imageView, newsImageContainer.getChildCount(), layoutParams);

                // The "_80x80" suffix asks for a thumbnail-sized URL, while getImages uses an
                // empty suffix.
                String imageUrl = ImageUtil.getImageUrl(model.getImageIds().get(index), "_80x80", this);
                YGMApplication.displayNormalImage(imageUrl, imageView);
                // The activity is the listener; doOnClick matches the shared IMAGE_VIEW_ID and
                // opens the pager.
                imageView.setOnClickListener(this);
            }
        }
    }

    /**
     * 更新回复数量
     */
    private void updateMessageNum() {
        // Both the header and the floating bar show the same "(n)" count, so both change together.
        TextView v = (TextView) newsContentView.findViewById(R.id.newsReplyNumber);
        v.setText("(" + model.getMessageNum() + ")");
        TextView v2 = (TextView) floatReplyNumberContainer.findViewById(R.id.newsFloatReplyNumber);
        v2.setText("(" + model.getMessageNum() + ")");
    }

    private void initGoodGrid() {
        FlowLayout view = (FlowLayout) newsContentView.findViewById(R.id.newsGoodGrid);

        List<UserInfo> goodUsers = model.getGoodUsers();
        // A "more" entry is shown when the total like count is larger than the users returned. For
        // example, a count of 12 with 8 users shows it.
        boolean showMore = model.getGoodCount().intValue() > CollectionUtil.size(goodUsers);
        FlowDisplayIconsHelper.displayUserIcons(this, view, goodUsers, new Listener() {
            @Override
            public void onMoreClick(FlowLayout gv) {
                // The "more" entry and the count row both open the volunteer management screen.
                viewMoreUserClickListener.onClick(null);

            }

            @Override
            public void onIconClick(Long userId, String name) {
                viewUser(userId);
            }
        }, showMore);

        int totalUserNum = model.getGoodCount();
        newsContentView.findViewById(R.id.newsGoodNumContainer).setOnClickListener(viewMoreUserClickListener);
        ((TextView) newsContentView.findViewById(R.id.newsGoodNum)).setText("(" + totalUserNum + ")");
    }

    /**
     * Reply rows carry their ReplyItemViewHolder as a tag. The holder handles the tap with this
     * item's id and ReplyType.NEWS.
     */
    private View.OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Object tag = view.getTag();
            if (tag instanceof ReplyItemViewHolder) {
                ReplyItemViewHolder vh = (ReplyItemViewHolder) tag;
                vh.onItemClick(ViewNewsActivity.this, model.getId(), listView, ReplyType.NEWS);
            }
        }
    };

    /**
     * Opens the volunteer management screen for this news id.
     */
    private View.OnClickListener viewMoreUserClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ViewNewsActivity.this, NewsVolunteerManageActivity.class);
            intent.putExtra("newsId", newsId);
            startActivity(intent);
        }
    };

    @Override
    protected int getContentView() {
        return R.layout.activity_news_detail;
    }

    @Override
    public void doOnClick(View view) {
        switch (view.getId()) {
            case R.id.cancelBtn:
                finish();
                break;
            case IMAGE_VIEW_ID:
                showBigImage(view);
                break;
            case R.id.newsBtnGood:
                if (model != null) {
                    // Sends the current like flag to the service. On success, agreeLoadCallback
                    // flips it and reloads.
                    NewsService.getInstance().agreeNews(this, model.getId(), agreeLoadCallback, model.isGoodFlag());
                }
                break;
            case R.id.newsBtnMessage:
                if (model != null) {
                    // Opens the reply window only once the item has loaded, since it needs the
                    // item id.
                    ReplyWindow.openReplyWindow(model.getId(), this, ReplyType.NEWS);
                }
                break;
        }
    }

    /**
     * The child's index in the thumbnail strip is also its index in imageIds, because thumbnails
     * are added in order starting at the first id.
     */
    private void showBigImage(View view) {
        Intent intent = new Intent(this, ImagePagerActivity.class);
        intent.putExtra("com.nostra13.universalimageloader.IMAGES", getImages());
        int positon = newsImageContainer.indexOfChild(view);
        intent.putExtra("com.nostra13.universalimageloader.IMAGE_POSITION", positon);
        // Request code 19 has no case of its own in onActivityResult, so the pager's result
        // changes nothing here.
        startActivityForResult(intent, 19);
    }

    /**
     * Returns null when there are no images. Otherwise it builds one URL per id with an empty size
     * suffix.
     */
    private String[] getImages() {
        String[] images = null;
        if (!imageIds.isEmpty()) {
            images = new String[imageIds.size()];
            for (int i = 0; i < imageIds.size(); i++) {
                images[i] = ImageUtil.getImageUrl(imageIds.get(i), "", this);
            }
        }
        return images;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For a reply result, a local message is built from the stored current-user profile and
        // the returned extras. It is added to the top of the list without contacting the server.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Constants.Extra.RETURN_RESULT_REPLY:
                    ReplyMessage m = new ReplyMessage();
                    m.setIconId(getSp().getIconId());
                    m.setText(data.getStringExtra("replyContent"));
                    m.setTime(new Date());
                    m.setUserName(getSp().getUserName());
                    m.setUserId(getSp().getUserId());
                    // getSerializableExtra returns null when the extra is absent, and casting null
                    // to Long is allowed.
                    m.setToUserId((Long) data.getSerializableExtra("replyToUserId"));
                    m.setToUserName(data.getStringExtra("replyToUserName"));
                    m.setTransferId((Long) data.getSerializableExtra("replyTransfer"));
                    listAdapter.addReplyMessage(m);
                    break;
                default:
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void toogleBtnGood() {
        // The button label follows the flag: "cancel like" when already liked, "like" otherwise.
        if (model.isGoodFlag()) {
            ((TextView) findViewById(R.id.newsBtnGoodText)).setText(R.string.action_cancel_good);
        } else {
            ((TextView) findViewById(R.id.newsBtnGoodText)).setText(R.string.action_good);
        }
    }

    /**
     * Shows one user icon per entry. A null list gives zero items, and convertView ImageViews are
     * reused instead of creating new ones.
     */
    public class GoodUsersGridViewAdapter extends BaseAdapter {
        List<UserInfo> model;

        public GoodUsersGridViewAdapter(List<UserInfo> model) {
            this.model = model;
        }

        @Override
        public int getCount() {
            return (model != null) ? model.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return model.get(position);
        }

        @Override
        public long getItemId(int position) {
            return model.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView view;
            if (convertView == null) {
                view = new ImageView(getBaseContext());
                view.setScaleType(ImageView.ScaleType.FIT_XY);
                // The icon size comes from dimension resources, resolved to whole pixels.
                view.setLayoutParams(new AbsListView.LayoutParams(getIntFromDimens(R.dimen.icon_default_width),
                        getIntFromDimens(R.dimen.icon_default_height)));
            } else {
                view = (ImageView) convertView;
            }
            UserInfo info = (UserInfo) getItem(position);
            String url = ImageUtil.getImageUrl(info.getIconId(), "_42x42", ViewNewsActivity.this);
            YGMApplication.displayIcon(url, view);
            return view;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            // Null observers are ignored instead of being passed to the base class.
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }
    }

    public int getIntFromDimens(int id) {
        int result = getResources().getDimensionPixelSize(id);
        return result;
    }

    private View.OnClickListener viewUserListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Expects the clicked view's tag to hold the user's Long id.
            viewUser((Long) v.getTag());
        }
    };

    private void viewUser(Long userId) {
        Intent intent = new Intent();
        intent.putExtra("userId", userId);
        intent.setClass(ViewNewsActivity.this, ViewUserActivity.class);
        startActivity(intent);
    }

    private LoadCallback agreeLoadCallback = new LoadCallback() {
        @Override
        public void execute(CallbackResult result, Object... obj) {
            if (CallbackResult.SUCCESS == result) {
                // The flag and label change at once for quick feedback. initModel then reloads the
                // item, so the counts and like grid match the server.
                model.setGoodFlag(!model.isGoodFlag());
                toogleBtnGood();
                initModel(null);
            }
        }
    };

    private ListViewPullToAutoLoadManager autoLoadmanager;

    /**
     * Row layout: position 0 is the header, the last position is the loading footer, and a
     * position p in between shows messages.get(p - 1).
     */
    private class NewsListAdapter extends SupportPullToLoadAdapter {
        List<ReplyMessage> messages;

        NewsListAdapter() {
            super(ViewNewsActivity.this);
        }

        void setMessages(List<ReplyMessage> messages) {
            this.messages = messages;
            notifyDataSetChanged();
        }

        /**
         * New replies go to the top, and the header and floating counts rise by one to match.
         */
        void addReplyMessage(ReplyMessage message) {
            if (messages == null) {
                messages = new ArrayList<ReplyMessage>();
            }
            messages.add(0, message);
            model.setMessageNum(model.getMessageNum() + 1);
            updateMessageNum();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // With no model there are 0 rows. With no message list there are 2 (header and
            // footer). With 3 messages there are 5.
            return (model == null) ? 0 : ((messages == null) ? 2 : (messages.size() + 2));
        }

        @Override
        public Object getItem(int position) {
            // The header and footer have no data, so they return 0 and -1 as placeholders.
            return (position == 0) ? 0 : ((position == getCount() - 1) ? -1 : messages.get(position - 1));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Types 0, 1 and 2 match getViewTypeCount of 3. A recycled convertView at a middle
            // position is therefore always a reply row.
            return position == 0 ? 0 : (position == getCount() - 1 ? 2 : 1);
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // The header and footer ignore convertView and return their own single views.
            if (position == 0) {
                view = newsContentView;
            } else if (position == getCount() - 1) { // 滚动到底部，切换loading状态
                view = getBottomLoadingView();
            } else {
                if (null == convertView) {
                    // The row view and its click listener are created only once; recycled rows
                    // keep both.
                    convertView = ReplyItemViewHolder.createReplyItemView(getLayoutInflater());
                    convertView.setOnClickListener(itemClickListener);
                }

                ReplyItemViewHolder vh = (ReplyItemViewHolder) convertView.getTag();
                vh.fillReplyItem(ViewNewsActivity.this, convertView, messages.get(position - 1), new ReplyItemViewHolder.OnViewTransferUserListener() {
                    @Override
                    public void view(Long userId) {
                        viewUser(userId);
                    }
                }, viewUserListener, null, null);

                view = convertView;
            }
            return view;
        }

        @Override
        public void updateContent(List<?> result, boolean isAppend) {
            // A non-append update, or having no list yet, starts a fresh list; otherwise the
            // results are appended.
            if (null == messages || !isAppend) {
                messages = new ArrayList<ReplyMessage>();
            }
            messages.addAll((Collection<? extends ReplyMessage>) result);
        }

        @Override
        public void getMoreDataFromServer(final ListLoadCallback callback) {
            // The page key is the last message's time. For example, with 20 messages it is
            // messages.get(19).getTime(). With none it is null, which asks for the first page.
            int cnt = (messages == null) ? 0 : messages.size();
            Date pageTime = null;
            if (cnt > 0) {
                pageTime = messages.get(cnt - 1).getTime();
            }
            ReplyServiceImpl.getInstance().listReplyMessage(model.getId(), pageTime, ReplyType.NEWS, ViewNewsActivity.this, new LoadCallback() {
                @Override
                public void execute(CallbackResult result, Object... obj) {
                    if (result == CallbackResult.SUCCESS) {
                        callback.execute(result, (List) obj[0]);
                    } else {
                        // On failure the callback gets null data, so the caller can end its
                        // loading state.
                        callback.execute(result, null);
                    }
                }
            });
        }

        @Override
        public void reloadDataFromServer(ListLoadCallback callback) {
            // A refresh reloads the whole item. The reply list is replaced afterwards through
            // getMessage.
            initModel(callback);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }
    }
}
