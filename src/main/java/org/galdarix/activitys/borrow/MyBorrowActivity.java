/*
 * Shows the current user's borrow records as a paged list with pull-to-refresh and auto-load, and
 * offers a per-row popup menu whose actions depend on the record's status. BorrowService fills the
 * shared model list through the adapter's reload and load-more hooks, and the adapter draws one
 * row per record plus a trailing loading row. Each row binds the sharer's info, the description
 * and a status pair chosen by status and by whether the current user is the borrower. initView
 * must run first, since it creates the adapter, the load manager and the menu that the listeners
 * use.
 */
package org.galdarix.activitys.borrow;

import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.galdarix.R;
import org.galdarix.activitys.BaseListViewActivity;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.activitys.message.ChatActivity;
import org.galdarix.bean.BorrowDetail;
import org.galdarix.bean.ShareResource;
import org.galdarix.common.util.ImageUtil;
import org.galdarix.common.util.ToastUtil;
import org.galdarix.common.util.WidgetUtil;
import org.galdarix.service.BorrowService;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.ListLoadCallback;
import org.galdarix.service.LoadCallback;
import org.galdarix.view.MenuWindow;
import org.galdarix.view.ReplyWindow;
import org.galdarix.view.UserViewHolder;
import org.galdarix.view.pullToAutoLoad.ListViewPullToAutoLoadManager;
import org.galdarix.view.pullToAutoLoad.LoadType;
import org.galdarix.view.pullToAutoLoad.SupportPullToLoadAdapter;

public class MyBorrowActivity extends BaseListViewActivity {

    /**
     * A single popup is shared by every row; initMenu fills it, and showMenu picks which item
     * group to show for the tapped row.
     */
    private MenuWindow menuWindow;

    /**
     * Switches on the clicked item's id, which is the string resource id registered in initMenu,
     * and casts the tag to the BorrowDetail that showMenu hands to the popup.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final BorrowDetail detail = (BorrowDetail) v.getTag();
            switch (v.getId()) {
                case R.string.borrow_my_borrow_menu_reply:
                    // The reply window is keyed by the shared resource's id, not by the borrow
                    // record.
                    ReplyWindow.openReplyWindow(detail.getResource().getId(), MyBorrowActivity.this, ReplyWindow.ReplyType.BORROW);
                    break;

                case R.string.borrow_my_borrow_menu_cancel:
                    // detail is final so the callback removes the same record object that was
                    // tapped, even if the list changed in between.
                    BorrowService.getInstance().cancelBorrow(MyBorrowActivity.this, detail.getResource().getId(), new LoadCallback() {
                        @Override
                        public void execute(CallbackResult result, Object... obj) {
                            // On success the row is removed from the local list and the list is
                            // redrawn.
                            if (result == CallbackResult.SUCCESS) {
                                model.remove(detail);
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    break;

                case R.string.borrow_my_borrow_menu_hide:
                    // Only a notice is shown; the row stays in model and on screen.
                    ToastUtil.showToast(mContext, "已完成或已取消，不再显示");
                    break;

                case R.string.borrow_my_borrow_menu_chat:
                    Intent intent = new Intent(MyBorrowActivity.this, ChatActivity.class);
                    // The chat partner is the user who shared the resource.
                    intent.putExtra("chat.targetId", detail.getResource().getShareUserId());
                    intent.putExtra("chat.auth", true);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Attached to each row's menu button in ViewHolder; fillBorrowItem sets that button's tag to
     * the row's BorrowDetail.
     */
    private View.OnClickListener showMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BorrowDetail menuModel = (BorrowDetail) v.getTag();
            showMenu(v, menuModel);
        }
    };

    /**
     * Attached to the whole row in createBorrowItem; the row's tag is its ViewHolder, whose id
     * fillBorrowItem sets to the resource id.
     */
    private View.OnClickListener viewDetailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder vh = (ViewHolder) v.getTag();
            viewDetail(vh.id);
        }
    };

    private BorrowItemAdapter listAdapter;

    /**
     * Shared by the adapter and the cancel callback; it stays null until the first updateContent.
     */
    private List<BorrowDetail> model;

    @Override
    public void initView() {
        super.initView();
        // The adapter is set on the list before the load manager is built around its container.
        listAdapter = new BorrowItemAdapter();
        listView.setAdapter(listAdapter);
        final ListViewPullToAutoLoadManager am = new ListViewPullToAutoLoadManager(LoadType.BOTH, this, listViewContainer);
        // 延迟 100ms 后触发首次加载
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                am.fireReload4NotPull();
            }
        }, 100);
        initMenu();
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.borrow_my_borrow);
    }

    /**
     * GOING holds cancel, DONE holds hide and reply in that order, and OUT holds chat; showMenu
     * selects one group per status.
     */
    private void initMenu() {
        menuWindow = new MenuWindow(this);
        menuWindow.addMenuItem(MenuGroup.DONE, R.string.borrow_my_borrow_menu_hide, getString(R.string.borrow_my_borrow_menu_hide), menuClickListener);
        menuWindow.addMenuItem(MenuGroup.GOING, R.string.borrow_my_borrow_menu_cancel, getString(R.string.borrow_my_borrow_menu_cancel), menuClickListener);
        menuWindow.addMenuItem(MenuGroup.DONE, R.string.borrow_my_borrow_menu_reply, getString(R.string.borrow_my_borrow_menu_reply), menuClickListener);
        menuWindow.addMenuItem(MenuGroup.OUT, R.string.borrow_my_borrow_menu_chat, getString(R.string.borrow_my_borrow_menu_chat), menuClickListener);
    }

    /**
     * The icon URL gets the "_42x42" suffix, and the description puts the resource name between #
     * marks in orange, e.g. name Drill gives "#Drill# " plus the description text.
     */
    private void fillBorrowItem(BorrowDetail model, View view) {
        ViewHolder vh = (ViewHolder) view.getTag();
        ShareResource res = model.getResource();
        YGMApplication.displayIcon(ImageUtil.getImageUrl(res.getShareUserIcon(), "_42x42", this), vh.icon);
        WidgetUtil.setSimpleUserInfo(vh, res.getShareUserName(), res.getShareUserSex(), res.getShareUserFlag());
        vh.description.setText(Html.fromHtml("<font color='#ff6600'>#" + res.getName() + "#</font> " + res.getDescription()));
        setStatus(model, vh);
        // The menu button's tag and vh.id are refreshed on every bind, so recycled rows hand the
        // listeners the record now shown.
        vh.menuBtn.setTag(model);
        vh.id = res.getId();
    }

    /**
     * When the current user is the borrower, WAIT_CONFIRM shows apply time with "apply
     * success"/"going", while OUT and DONE use the confirm time, and DONE shows "done" as the
     * second label. For these three statuses, a record whose borrower is another user is shown as
     * failed. FREE always shows "apply"/"going", and FROZEN always shows as failed. Example: OUT
     * with the current user as borrower shows confirmAt, "apply success", "going".
     */
    private void setStatus(BorrowDetail model, MyBorrowActivity.ViewHolder vh) {
        switch (model.getStatus()) {
            case WAIT_CONFIRM:
                if (getSp().isCurrentUser(model.getBorrowUserId())) {
                    WidgetUtil.setTimeBefore(vh.time, model.getApplyAt());
                    vh.status0.setText(R.string.borrow_status_apply_success);
                    vh.status1.setText(R.string.borrow_status_going);
                } else {
                    setFailStatus(vh, model.getApplyAt());
                }
                break;
            case FREE:
                WidgetUtil.setTimeBefore(vh.time, model.getApplyAt());
                vh.status0.setText(R.string.borrow_status_apply);
                vh.status1.setText(R.string.borrow_status_going);
                break;
            case OUT:
                if (getSp().isCurrentUser(model.getBorrowUserId())) {
                    WidgetUtil.setTimeBefore(vh.time, model.getConfirmAt());
                    vh.status0.setText(R.string.borrow_status_apply_success);
                    vh.status1.setText(R.string.borrow_status_going);
                } else {
                    setFailStatus(vh, model.getApplyAt());
                }
                break;
            case DONE:
                if (getSp().isCurrentUser(model.getBorrowUserId())) {
                    WidgetUtil.setTimeBefore(vh.time, model.getConfirmAt());
                    vh.status0.setText(R.string.borrow_status_apply_success);
                    vh.status1.setText(R.string.borrow_status_done);
                } else {
                    setFailStatus(vh, model.getApplyAt());
                }
                break;
            case FROZEN:
                setFailStatus(vh, model.getApplyAt());
                break;
        }
    }

    /**
     * FREE and WAIT_CONFIRM offer cancel, while FROZEN and DONE offer hide and reply. OUT offers
     * chat only to the borrower and otherwise falls back to the DONE group. Any other status shows
     * no menu.
     */
    private void showMenu(View view, BorrowDetail model) {
        switch (model.getStatus()) {
            case FREE:
            case WAIT_CONFIRM:
                menuWindow.showOrDismissAsDropDown(view, MenuGroup.GOING, model);
                break;

            case FROZEN:
            case DONE:
                menuWindow.showOrDismissAsDropDown(view, MenuGroup.DONE, model);
                break;

            case OUT:
                if (getSp().isCurrentUser(model.getBorrowUserId())) {
                    menuWindow.showOrDismissAsDropDown(view, MenuGroup.OUT, model);
                } else {
                    menuWindow.showOrDismissAsDropDown(view, MenuGroup.DONE, model);
                }
                break;
        }
    }

    /**
     * Always shows the apply time, never the confirm time.
     */
    private void setFailStatus(ViewHolder vh, Date applyAt) {
        WidgetUtil.setTimeBefore(vh.time, applyAt);
        vh.status0.setText(R.string.borrow_status_apply);
        vh.status1.setText(R.string.borrow_status_cancel);
    }

    @Override
    public void doOnClick(View view) {
    }

    /**
     * The row is inflated without a parent, and its ViewHolder is stored as its tag so getView can
     * rebind recycled rows.
     */
    private View createBorrowItem() {
        View view = getLayoutInflater().inflate(R.layout.list_item_borrow_mine, null);
        view.setTag(new ViewHolder(view));
        view.setOnClickListener(viewDetailListener);
        return view;
    }

    private void viewDetail(long id) {
        Intent it = new Intent(this, BorrowDetailActivity.class);
        it.putExtra("borrow.resource.id", id);
        startActivity(it);
    }

    /*
     * 用户自己的数据
     */
    public void loadData(int page, LoadCallback loadCallback) {
        // page is passed unchanged to the service; the adapter sends 1 for reload and its own
        // counter for load-more.
        BorrowService.getInstance().queryMyBorrow(this, page, loadCallback);
    }

    private class ViewHolder extends UserViewHolder {

        Long id;
        /**
         * Java runs these field initializers after the super constructor, so the lookups see the
         * view passed to UserViewHolder.
         */
        ImageView icon = getIV(R.id.userIcon);
        TextView time = getTV(R.id.time);
        TextView description = getTV(R.id.description);
        TextView status0 = getTV(R.id.status0);
        TextView status1 = getTV(R.id.status1);
        View menuBtn = get(R.id.menuBtn);

        ViewHolder(View view) {
            super(view, R.id.userName, R.id.sex, R.id.certified);
            // Set once per inflated row; only the button's tag changes on rebind.
            menuBtn.setOnClickListener(showMenuListener);
        }
    }

    private class BorrowItemAdapter extends SupportPullToLoadAdapter {

        BorrowItemAdapter() {
            super(MyBorrowActivity.this);
        }

        /**
         * Type 0 is a record row and type 1 the trailing loading row, so a loading view is never
         * handed back as convertView for a record.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // With 3 records, getCount is 4, so position 3 is type 1.
            return position == getCount() - 1 ? 1 : 0;
        }

        @Override
        public int getCount() {
            // A null or empty model gives 0 rows, so an empty list shows no loading row either.
            return (model != null && !model.isEmpty()) ? model.size() + 1 : 0;
        }

        @Override
        public Object getItem(int position) {
            // The footer position returns placeholders, -1 here and Long.MIN_VALUE as its id, and
            // never indexes model, which is one shorter than getCount.
            return position == (getCount() - 1) ? -1 : model.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position == (getCount() - 1) ? Long.MIN_VALUE : model.get(position).getResource().getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == (getCount() - 1)) {
                return super.getBottomLoadingView();
            }

            // A recycled row keeps its ViewHolder, and fillBorrowItem overwrites every field it
            // shows.
            if (convertView == null) {
                convertView = createBorrowItem();
            }
            fillBorrowItem(model.get(position), convertView);
            return convertView;
        }

        @Override
        public void updateContent(final List<?> result, boolean isAppend) {
            // A null result counts as an empty page. A reload clears model before adding, so it
            // replaces the list, while load-more appends to it.
            if (model == null) {
                model = new ArrayList<>();
            }
            List _result = result;
            if (result == null) {
                _result = Collections.emptyList();
            }
            if (isAppend) {
                model.addAll((List<BorrowDetail>) _result);
            } else {
                model.clear();
                model.addAll((List<BorrowDetail>) _result);
            }
        }

        @Override
        public void getMoreDataFromServer(final ListLoadCallback callback) {
            // Uses the adapter's inherited page counter and passes false, marking a load-more
            // rather than the reload below.
            MyBorrowActivity.this.loadData(page, new LoadCallback() {
                @Override
                public void execute(CallbackResult result, Object... obj) {
                    defaultProcessLoadResult(callback, false, result, obj);
                }
            });
        }

        @Override
        public void reloadDataFromServer(final ListLoadCallback callback) {
            // A reload always asks for page 1 and passes true.
            MyBorrowActivity.this.loadData(1, new LoadCallback() {
                @Override
                public void execute(CallbackResult result, Object... obj) {
                    defaultProcessLoadResult(callback, true, result, obj);
                }
            });
        }
    }

    /**
     * Keys for the menu item groups built in initMenu and chosen in showMenu.
     */
    private enum MenuGroup {
        DONE,
        GOING,
        OUT
    }
}
