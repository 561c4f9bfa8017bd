/*
 * Shows a group's home screen: it reads a group id from the launching intent, fetches the group's
 * details over HTTP, caches them and fills the layout, and handles taps by opening related screens
 * or changing follow and blacklist state. Data flows into the model field from two places:
 * GroupCache in onResume, or the network in initModel. fillModel is where that data is pushed into
 * the views, the photo grid, the pop-up menu and the follow button. Both paths can run, so
 * fillModel may execute twice for one visit, and it rebuilds its listeners and the menu each time.
 * Follow changes write back to the cache, and returns from publishing or settings screens trigger
 * a refetch, so the next fill shows current data.
 */
package org.galdarix.activitys.group;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apmem.tools.layouts.FlowLayout;
import org.galdarix.R;
import org.galdarix.activitys.ActivityDetailActivity;
import org.galdarix.activitys.BaseActivity;
import org.galdarix.activitys.PublishActivityActivity;
import org.galdarix.activitys.PublishNewsActivity;
import org.galdarix.activitys.ViewGroupTrendActivity;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.activitys.donate.DonateListActivity;
import org.galdarix.activitys.gongyicode.ApproveGongyiCodeActivity;
import org.galdarix.activitys.gongyicode.ShowQRCodeActivity;
import org.galdarix.activitys.job.NgoJobActivity;
import org.galdarix.activitys.setting.GroupSetActivity;
import org.galdarix.bean.GroupInfo;
import org.galdarix.cache.GroupCache;
import org.galdarix.common.AbstractHttpAsyncTask;
import org.galdarix.common.Constants;
import org.galdarix.common.location.LocateResultCallback;
import org.galdarix.common.location.LocationManager;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.DistanceUtil;
import org.galdarix.common.util.GsonUtils;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.manager.BlacklistManager;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.FollowService;
import org.galdarix.service.LoadCallback;
import org.galdarix.service.ReportService;
import org.galdarix.view.FlowDisplayIconsHelper;
import org.galdarix.view.MenuWindow;

public class GroupHomeActivity extends BaseActivity {

  /**
   * Group details last loaded from the cache or the network. It is null until one of them
   * succeeds, and the click handlers read it, so they rely on fillModel having run.
   */
  private GroupInfo model;
  /**
   * Id taken from the launching intent. It is 0 when the extra is missing, and then no network
   * fetch is made.
   */
  private long groupId;
  private TextView groupHomeBtnReturn;
  private TextView groupFollowBtn;

  private FollowService followService;
  private BlacklistManager blacklistManager;
  private View mainView;
  private MenuWindow menuWindow;
  /**
   * Whether the current user follows the group. When the follow button is tapped, it chooses
   * between cancelFollow and addFollow.
   */
  private boolean isFollow = false;
  /**
   * Pixel size of each square photo thumbnail: 42dp converted for the screen density.
   */
  private int photoWidth, photoHeight;

  @Override
  public void initView() {
    mainView = findViewById(R.id.groupHomeScrollContainer);
    photoWidth = WidgetUtil.dp2Px(getBaseContext(), 42);
    photoHeight = WidgetUtil.dp2Px(getBaseContext(), 42);
    groupHomeBtnReturn = (TextView) findViewById(R.id.groupHomeBtnReturn);
    groupHomeBtnReturn.setOnClickListener(this);

    groupFollowBtn = (TextView) findViewById(R.id.groupFollowBtn);

    followService = FollowService.getInstance();
    blacklistManager = BlacklistManager.getInstance(getApplication());

    // A missing extra yields 0, which initModel treats as "no group".
    groupId = getIntent().getLongExtra("groupId", 0);
    initModel(groupId);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The cache is re-read on every resume so that relation changes written by
    // onFollowStatusChanged, or by other screens, are shown. A cache miss leaves the views as they
    // already are.
    this.model = GroupCache.getInstance(application).get(groupId);
    if (model != null) {
      fillModel();
    }
  }

  private void initModel(final long groupId) {
    // 0 is the intent default, meaning no id was passed, so no request is sent.
    if (groupId != 0) {
      new AbstractHttpAsyncTask(this) {

        @Override
        protected String getRequestMethod() {
          return "get";
        }

        @Override
        protected int getUrlResource() {
          return R.string.getCommunityDetailUrl;
        }

        @Override
        protected List<NameValuePair> getRequestParams() {
          List<NameValuePair> pairs = new ArrayList<NameValuePair>();
          pairs.add(new BasicNameValuePair("communityId", String.valueOf(groupId)));
          return pairs;
        }

        @Override
        protected void onPostExecute(Integer httpStatus) {
          // Any status other than 200 counts as failure. The server's parsed error message is
          // shown if there is one, otherwise a fixed network-failure text, and the current model
          // is left unchanged.
          if (httpStatus != HttpStatus.SC_OK) {
            ToastUtil.showToast(GroupHomeActivity.this, (errorResponse != null ? errorResponse
                .getMessage() : "网络异常，读取群信息失败"));
          } else {
            model = GsonUtils.fromJson(entityStr, GroupInfo.class);
            // Stored in the cache before filling the views, so the next onResume reads the same
            // data rather than an older copy.
            GroupCache.getInstance(application).flush(model);
            fillModel();
          }
        }

      }.execute();
    }
  }

  private void fillModel() {
    // The icon URL requests the 80x80 variant of the group's icon id.
    YGMApplication.displayGroupIcon(ImageUtil.getImageUrl(model.getIconId(), "_80x80",
        GroupHomeActivity.this), ((ImageView) mainView.findViewById(R.id.groupIcon)));
    WidgetUtil.setText(mainView, R.id.groupName, model.getName());
    WidgetUtil.setGroupType(mainView.findViewById(R.id.groupName), model.getType());
    WidgetUtil.setText(mainView, R.id.followPersonCount,
        String.valueOf(model.getFollowedUserNumber()));
    WidgetUtil.setText(mainView, R.id.groupAddress, model.getAddress());
    // Fills the distance view now or later, depending on whether a cached position exists.
    calDistance();
    if (StringUtil.isNotEmpty(model.getTypeDescription())) {
      WidgetUtil.setText(mainView, R.id.groupTypeDes, model.getTypeDescription());
    } else {
      WidgetUtil.hide(mainView, R.id.groupTypeDes);
    }

    // NGO groups show how many groups follow them. Every other type shows how many groups it
    // follows itself, under a different label.
    if ("NGO".equals(model.getType())) {
      WidgetUtil.setText(mainView, R.id.followGroupType, getString(R.string.follow_group_count));
      WidgetUtil.setText(mainView, R.id.followGroupCount,
          String.valueOf(model.getFollowedGroupNumber()));
    } else {
      WidgetUtil.setText(mainView, R.id.followGroupType, getString(R.string.group_follow_ngo));
      WidgetUtil.setText(mainView, R.id.followGroupCount,
          String.valueOf(model.getSelfFollowGroupNumber()));
    }
    mainView.findViewById(R.id.followPersonContainer).setOnClickListener(this);
    mainView.findViewById(R.id.followGroupContainer).setOnClickListener(this);
    // 群成员
    mainView.findViewById(R.id.groupMemberContainer).setOnClickListener(this);
    WidgetUtil.setText(mainView, R.id.groupMemberCount, String.valueOf(model.getMemberNumber()));

    // 社团简介
    WidgetUtil.setText(mainView, R.id.groupDescription, model.getDescription());
    mainView.findViewById(R.id.groupDescriptionContainer).setOnClickListener(this);
    // 公益码
    mainView.findViewById(R.id.getGYCodeContainer).setOnClickListener(this);
    WidgetUtil.setText(
        mainView.findViewById(R.id.getGYCodeTip),
        "该群已加入消费捐赠计划，凭公益码每消费X元该商家将捐赠Y元给您指定的基金会");
    // The optional sections (app, donations, hiring and event) are made visible only when their
    // data is present. Nothing in this method hides them again.
    if (StringUtil.isNotEmpty(model.getAppDescription())) {
      View appContainer = mainView.findViewById(R.id.groupAppContainer);
      appContainer.setVisibility(View.VISIBLE);
      WidgetUtil.setText(appContainer, R.id.groupAppInfo, model.getAppDescription());
      appContainer.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          goDownloadAppPage(model.getAndroidUrl());
        }
      });
    }
    if (StringUtil.isNotEmpty(model.getLatestDonateInfo())) {
      View donateContainer = mainView.findViewById(R.id.groupDonateContainer);
      donateContainer.setVisibility(View.VISIBLE);
      WidgetUtil.setText(donateContainer, R.id.groupDonate, model.getLatestDonateInfo());
      donateContainer.setOnClickListener(GroupHomeActivity.this);
      WidgetUtil.show(mainView, R.id.groupDonateContainer_line);
    }
    if (StringUtil.isNotEmpty(model.getLatestHireInfo())) {
      View hireContainer = mainView.findViewById(R.id.groupHireContainer);
      hireContainer.setVisibility(View.VISIBLE);
      WidgetUtil.setText(hireContainer, R.id.groupHire, model.getLatestHireInfo());
      hireContainer.setOnClickListener(GroupHomeActivity.this);
      WidgetUtil.show(mainView, R.id.groupHireContainer_line);
    }

    if (model.getEventId() != null) {// 正在进行中的活动
      TextView textView = (TextView) mainView.findViewById(R.id.eventInfo);
      String eventTemplate = getString(R.string.group_ongoing_event_template);
      // String.replace is literal, so the 1$ and 2$ markers are swapped for the event name and
      // description before the text is parsed as HTML. For example, the template "1$: 2$" with
      // "Cleanup" and "Saturday" gives "Cleanup: Saturday".
      String eventStr = eventTemplate.replace("1$", model.getEvent());

      textView.setText(Html.fromHtml(eventStr.replace("2$", model.getEventDecription())));

      // 报名人数
      String eventApplyTemplate = getString(R.string.group_ongoing_event_apply_template);
      String eventApplyStr =
          eventApplyTemplate.replace("1$", String.valueOf(model.getEventApplyNumber()));
      WidgetUtil.setText(mainView, R.id.eventApplyNum, Html.fromHtml(eventApplyStr));

      View eventContainer = mainView.findViewById(R.id.groupEventContainer);
      eventContainer.setOnClickListener(GroupHomeActivity.this);
      // The event id travels in the view tag and is cast back to Long when the container is
      // tapped.
      eventContainer.setTag(model.getEventId());
      eventContainer.setVisibility(View.VISIBLE);

      WidgetUtil.show(mainView, R.id.groupEventContainer_line);
    }
    // 群动态
    WidgetUtil.setText(mainView, R.id.groupTrend, model.getLatestMessage());
    WidgetUtil.setTimeBefore(mainView, R.id.trendPublishAt, model.getLatestMessageAt());
    // The group id is stored in the tag here and read back as a Long in doOnClick.
    mainView.findViewById(R.id.groupTrendContainer).setTag(model.getId());
    mainView.findViewById(R.id.groupTrendContainer).setOnClickListener(GroupHomeActivity.this);
    // 群的活动照片
    TextView photoNumView = (TextView) mainView.findViewById(R.id.groupPhotoTitle);
    String photoTitle = getString(R.string.group_photos);
    // The photo count is appended in orange on a second line. For example, 5 photos gives the
    // title, a line break, then "(5)".
    photoNumView.setText(Html.fromHtml(photoTitle + "<br/><font color='#ff670d'>("
        + model.getPhotosNumber() + ")</font>"));
    // The title opens the album only when there is at least one photo.
    if (model.getPhotosNumber() > 0) {
      photoNumView.setOnClickListener(this);
    }
    // -1 (not followed) and 3 (just unfollowed here) count as not followed. Every other relate
    // type sets isFollow, which decides between cancelFollow and addFollow on the follow button.
    isFollow = (model.getRelateType() != -1 && model.getRelateType() != 3);// -1, 3: not followed
    // These calls come after isFollow is set, and the menu and follow panel depend on the model's
    // relate type.
    initPhotos();
    initMenu();
    initCommandPanel();
  }

  protected void goDownloadAppPage(String androidUrl) {
    // The download URL is handed to whichever app handles ACTION_VIEW for it.
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(androidUrl));
    startActivity(i);
  }

  private void calDistance() {
    // No distance is shown for a group without a latitude. The longitude is unboxed together with
    // it, so it must be set whenever the latitude is.
    if (model.getLat() != null) {
      // The cached pair is stored longitude first. That is why the call below passes index 1 as
      // latitude and index 0 as longitude.
      String coordinate[] = getSp().getCoordinate();// lon:lat
      if (coordinate == null) {// no cached coordinate, locate again
        // Location is found asynchronously. On any result other than SUCCESS, the distance view is
        // left untouched.
        LocationManager.getInstnace(getApplication()).start(new LocateResultCallback() {

          @Override
          public void onReceiveLocation(Result result, double lng, double lat) {
            if (result == Result.SUCCESS) {
              showDistance(model.getLat(), model.getLng(), lat, lng);
            }
          }
        });
      } else {
        showDistance(model.getLat(), model.getLng(), Double.parseDouble(coordinate[1]),
            Double.parseDouble(coordinate[0]));
      }
    }
  }

  private void showDistance(double lat1, double lng1, double lat2, double lng2) {
    double distance = DistanceUtil.getDistance(lat1, lng1, lat2, lng2);
    // The int cast drops the fraction; for example, 1534.8 becomes 1534.
    WidgetUtil.setDistance(mainView, R.id.distance, (int) distance);
  }

  private void initPhotos() {
    FlowLayout photoGrid = (FlowLayout) mainView.findViewById(R.id.groupPhotoGrid);
    List<String> photos = model.getPhotos();
    if (!CollectionUtil.isEmpty(photos)) {
      photoGrid.setVisibility(View.VISIBLE);
      // Each photo id becomes its 80x80 thumbnail URL in the same order, so positions in urls
      // match positions in model.getPhotos().
      String[] urls = new String[photos.size()];
      for (int i = 0; i < urls.length; i++) {
        urls[i] = ImageUtil.getImageUrl(photos.get(i), "_80x80", GroupHomeActivity.this);
      }
      FlowDisplayIconsHelper.displayNormalImages(GroupHomeActivity.this, photoGrid, urls, new int[] {
          photoWidth, photoHeight}, new FlowDisplayIconsHelper.Listener() {

        @Override
        public void onMoreClick(FlowLayout view) {
          // The "more" cell opens the album without a starting photo.
          showAlbum(null);
        }

        @Override
        public void onIconClick(Long id, String url) {
          
          // The helper's id is used as a position in model.getPhotos(); for example, id 2 starts
          // the album at the third photo. The raw photo entry is passed on, not the thumbnail URL.
          int indexAtPhotos=id.intValue();
          String uri = model.getPhotos().get(indexAtPhotos);
          showAlbum(uri);
        }
      });
    } else
      photoGrid.setVisibility(View.INVISIBLE);
  }

  /**
   * firstPageUri is null when no particular photo was tapped.
   */
  private void showAlbum(String firstPageUri) {
    Intent intent = new Intent(GroupHomeActivity.this, GroupAlbumActivity.class);
    intent.putExtra("communityId", model.getId());
    intent.putExtra("imagesCount", model.getPhotosNumber());
    intent.putExtra("firstPageUri", firstPageUri);
    startActivity(intent);
  }

  /**
   * 构建弹出的菜单
   */
  private void initMenu() {
    findViewById(R.id.menuBtn).setOnClickListener(this);

    // A new menu is built on every fill, replacing the one built before.
    menuWindow = new MenuWindow(this);
    // Management items are added only for relate type 2. The gongyi-code approval item also
    // requires the DONATE activity type.
    if (model.getRelateType() == 2) {// the group administrator
      // Each item uses a string resource as its id, and onMenuClicked switches on that same id, so
      // the two must stay in step.
      menuWindow.addMenuItem("", R.string.set, getString(R.string.set), onMenuClickListener);
      menuWindow.addMenuItem("", R.string.publish_event, getString(R.string.publish_event),
          onMenuClickListener);
      menuWindow.addMenuItem("", R.string.publish_news, getString(R.string.publish_news),
          onMenuClickListener);
      if ("DONATE".equals(model.getActivityType())) {
        menuWindow.addMenuItem("", R.string.approve_gongyi_code,
            getString(R.string.approve_gongyi_code), onMenuClickListener);
      }
    }
    // The report item and the blacklist item are added for every relate type.
    menuWindow.addMenuItem("", R.string.jubao_qun, getString(R.string.jubao_qun),
        onMenuClickListener);
    // Type code 1 marks the blacklist entry as a group; the report dialog uses the same code. The
    // item's label shows whichever action is possible now.
    boolean inBlacklist = blacklistManager.exist(model.getId(), 1);
    final int res = inBlacklist ? R.string.delete_blacklist : R.string.add_blacklist;
    menuWindow.addMenuItem("", res, getString(res), onMenuClickListener);
  }

  private void showMenu(View view) {
    menuWindow.showOrDismissAsDropDown(view, "", null);
  }

  private void onMenuClicked(int id) {
    // The cases are string resource ids, matched against the tapped view's id as passed through
    // onMenuClickListener.
    switch (id) {
      case R.string.approve_gongyi_code:
        Intent intent = new Intent(this, ApproveGongyiCodeActivity.class);
        startActivity(intent);
        break;
      case R.string.publish_news:
        intent = new Intent(this, PublishNewsActivity.class);
        intent.putExtra("communityId", model.getId());
        intent.putExtra("ownerType", 1);
        // The request code tells onActivityResult to refetch the group once publishing succeeds.
        startActivityForResult(intent, Constants.RequestCode.PUBLISEH_NEWS.value);
        break;
      case R.string.publish_event:
        intent = new Intent(this, PublishActivityActivity.class);
        intent.putExtra("communityId", model.getId());
        startActivity(intent);
        break;
      case R.string.set:
        intent = new Intent(this, GroupSetActivity.class);
        intent.putExtra("model", model);
        // The group settings screen receives the whole model. Its result triggers a refetch only
        // when it reports a modification.
        startActivityForResult(intent, Constants.RequestCode.MODIFY_GROUP.value);
        break;
      case R.string.jubao_qun:// report group
        // Uses the intent's groupId and the group type code 1. The remaining arguments are left
        // null.
        ReportService.getInstance().showReportDialog(this, groupId, 1, null,
            null, null, null);
        break;
      case R.string.add_blacklist:// add blacklist
        blacklistManager.alertAddBlacklist(GroupHomeActivity.this, model.getId(),
            1, new LoadCallback() {

              @Override
              public void execute(CallbackResult result, Object... obj) {
                if (result.equals(CallbackResult.SUCCESS)) {
                  // The add item is swapped for delete only on success, so the menu keeps matching
                  // the blacklist.
                  menuWindow.updateMenuItem("", R.string.add_blacklist, R.string.delete_blacklist,
                      getString(R.string.delete_blacklist), onMenuClickListener);
                }

              }
            });
        break;
      case R.string.delete_blacklist:// delete blacklist
        blacklistManager.deleteToServer(GroupHomeActivity.this, model.getId(),
            1, new LoadCallback() {

              @Override
              public void execute(CallbackResult result, Object... obj) {
                // Mirror of the add case: on success the delete item is swapped back to add, found
                // by its old id.
                if (result.equals(CallbackResult.SUCCESS)) {
                  menuWindow.updateMenuItem("", R.string.delete_blacklist,
                      R.string.add_blacklist, getString(R.string.add_blacklist),
                      onMenuClickListener);
                }

              }
            });
        break;
    }
  }

  /**
   * 底部关注面板
   */
  private void initCommandPanel() {
    // Only relate types -1 and 1 set up the follow button here. Other values, such as 2 or 3,
    // leave it as the layout or an earlier fill left it.
    switch (model.getRelateType()) {
      case -1:// no follow
        WidgetUtil.show(groupFollowBtn);
        groupFollowBtn.setOnClickListener(this);
        break;
      case 1:// 关注组
        WidgetUtil.show(groupFollowBtn);
        groupFollowBtn.setText(getString(R.string.cancel_follow));
        groupFollowBtn.setOnClickListener(this);
        break;
    }
  }

  private View.OnClickListener onMenuClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // The tapped item's view id is the string resource id it was added with.
      onMenuClicked(v.getId());
    }
  };

  private void onFollowStatusChanged(boolean newFollowStatus) {
    if (newFollowStatus) {
      isFollow = true;
      groupFollowBtn.setText(getString(R.string.cancel_follow));
    } else {
      isFollow = false;
      groupFollowBtn.setText(getString(R.string.add_follow_group));
    }
    // 3 records an unfollow made on this screen and 1 a follow, so the isFollow computed in
    // fillModel agrees on the next fill.
    model.setRelateType(!isFollow ? 3 : 1);
    // Cached so that onResume, and any screen reading GroupCache, sees the new relation.
    GroupCache.getInstance(application).flush(model);

    // The result lets the calling screen update its own copy of this group's follow state.
    Intent resultIntent = new Intent();
    resultIntent.putExtra("groupId", groupId);
    resultIntent.putExtra("isFollow", isFollow);
    setResult(RESULT_OK, resultIntent);
  }

  @Override
  public void doOnClick(View view) {
    Intent intent;
    switch (view.getId()) {
      case R.id.groupHomeBtnReturn:
        finish();
        break;
      case R.id.menuBtn:
        showMenu(view);
        break;
      case R.id.followPersonContainer:
        intent = new Intent(this, FollowGroupTabActivity.class);
        intent.putExtra("communityId", groupId);
        intent.putExtra("type", model.getType());
        intent.putExtra("isFans", true);
        intent.putExtra("active", "user");
        startActivity(intent);
        break;
      case R.id.followGroupContainer:
        // An NGO opens the list of groups that follow it. Any other type opens the editor for the
        // NGOs it follows, with manager rights derived from the user's auth.
        if ("NGO".equals(model.getType())) {// NGO: fan NGO
          intent = new Intent(this, FollowGroupTabActivity.class);
          intent.putExtra("communityId", groupId);
          intent.putExtra("type", model.getType());
          intent.putExtra("active", "group");
          intent.putExtra("isFans", true);
          startActivity(intent);
        } else {// COMMUNITY： follow NGO（编辑页面）
          intent = new Intent(this, FollowGroupSettingActivity.class);
          intent.putExtra("communityId", groupId);
          intent.putExtra("isManager", Constants.MemberAuth.isManager(model.getAuth()));
          startActivity(intent);
        }
        break;
      case R.id.groupMemberContainer:
        intent = new Intent(this, GroupMemberActivity.class);
        intent.putExtra("communityId", model.getId());
        startActivity(intent);
        break;
      case R.id.getGYCodeContainer:
        intent = new Intent(this, ShowQRCodeActivity.class);
        intent.putExtra("qrcode", String.valueOf(model.getId()));
        startActivity(intent);
        break;
      case R.id.groupDescriptionContainer:
        intent = new Intent(this, GroupDetailActivity.class);
        intent.putExtra("communityId", model.getId());
        startActivity(intent);
        break;
      case R.id.groupHireContainer:
        intent = new Intent(this, NgoJobActivity.class);
        intent.putExtra("communityId", model.getId());
        startActivity(intent);
        break;
      case R.id.groupDonateContainer:
        intent = new Intent(this, DonateListActivity.class);
        intent.putExtra("communityId", model.getId());
        startActivity(intent);
        break;
      case R.id.groupEventContainer:
        intent = new Intent(this, ActivityDetailActivity.class);
        // The cast matches the Long event id placed in the tag by fillModel.
        intent.putExtra("activityId", (Long) view.getTag());
        intent.putExtra("className", GroupHomeActivity.class.getSimpleName());
        startActivity(intent);
        break;
      case R.id.groupTrendContainer:
        intent = new Intent(this, ViewGroupTrendActivity.class);
        intent.putExtra("communityId", (Long) view.getTag());
        intent.putExtra("communityName", model.getName());
        startActivity(intent);
        break;
      case R.id.groupPhotoTitle:
        showAlbum(null);
        break;
      case R.id.groupFollowBtn:
        // The button stays disabled until the request answers, so repeated taps cannot send
        // duplicate requests. It is re-enabled whatever the result, while the follow state flips
        // only on SUCCESS.
        groupFollowBtn.setEnabled(false);
        if (isFollow) {
          followService.cancelFollow(GroupHomeActivity.this, model.getId(), Constants.TYPE_COMMUNITY,
              new LoadCallback() {

                @Override
                public void execute(CallbackResult result, Object... obj) {
                  if (result.equals(CallbackResult.SUCCESS)) {
                    onFollowStatusChanged(false);
                  }
                  groupFollowBtn.setEnabled(true);
                }
              });
        } else { // add follow
          followService.addFollow(GroupHomeActivity.this, model.getId(), Constants.TYPE_COMMUNITY,
              new LoadCallback() {

                @Override
                public void execute(CallbackResult result, Object... obj) {
                  if (result.equals(CallbackResult.SUCCESS)) {
                    onFollowStatusChanged(true);
                  }
                  groupFollowBtn.setEnabled(true);
                }
              });
        }
        break;
    }
  }

  @Override
  protected int getContentView() {
    return R.layout.activity_group_home;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only successful returns cause a refetch. For MODIFY_GROUP, modifiedFlag must also be true,
    // and data is read only in that branch, where it must not be null.
    if (resultCode == RESULT_OK) {
      if (requestCode == Constants.RequestCode.PUBLISEH_NEWS.value) {
        // The whole group is refetched so the screen reflects what was just published.
        initModel(model.getId());
      } else if (requestCode == Constants.RequestCode.MODIFY_GROUP.value
          && data.getBooleanExtra("modifiedFlag", false)) {
        initModel(model.getId());
      }
    }
  }
}
