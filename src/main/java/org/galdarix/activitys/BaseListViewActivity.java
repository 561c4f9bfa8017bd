/*
 * Base for list screens. Its layout is fixed to a shared list layout, and initView wires the title
 * text and return button and prepares the list view with no press highlight and, by default, no
 * dividers. Title-bar add and menu buttons are shown on request and send clicks to hooks that do
 * nothing unless a subclass overrides them. Subclasses supply the title and can turn dividers on.
 */
package org.galdarix.activitys;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.galdarix.R;
import org.galdarix.common.util.StringUtil;

public abstract class BaseListViewActivity extends BaseActivity {

    protected ListView listView;
    protected LinearLayout listViewContainer;

    @Override
    public void initView() {

        TextView returnBtn = (TextView) findViewById(R.id.title_return_btn);

        String title = getActivityTitle();
        // A null title keeps whatever text the layout defines.
        if (title != null) {
            returnBtn.setText(title);
        }
        returnBtn.setOnClickListener(finishClickListener);

        listViewContainer = (LinearLayout) findViewById(R.id.listViewContainer);
        listView = (ListView) listViewContainer.findViewById(R.id.listView);
        listView.setSelector(new ColorDrawable(0));
        // Dividers stay removed unless a subclass overrides isShowListDivider to return true.
        if (!isShowListDivider()) {
            listView.setDivider(null);// 去掉横线
        }
    }

    protected void setActivityTitle(String title) {
        TextView titleView = (TextView) findViewById(R.id.title_return_btn);
        titleView.setText(title);
    }

    protected void showTitleBarAddBtn() {
        View v = findViewById(R.id.titleBarAddBtn);
        v.setVisibility(View.VISIBLE);
        // Both buttons share one listener, which dispatches on the view id to the matching hook.
        v.setOnClickListener(titleBarButtonOnClickListener);
    }

    protected void hideTitleBarAddBtn() {
        findViewById(R.id.titleBarAddBtn).setVisibility(View.GONE);
    }

    protected void showTitleBarMenuBtn() {
        View v = findViewById(R.id.titleBarMenuBtn);
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(titleBarButtonOnClickListener);
    }

    protected void setTitleBarRightText(String text) {
        TextView v = ((TextView) findViewById(R.id.titleBarRightText));
        // Empty text hides the view entirely instead of showing a blank label.
        if (StringUtil.isEmpty(text)) {
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
            v.setText(text);
        }
    }

    protected void hideTitleBarMenuBtn() {
        findViewById(R.id.titleBarMenuBtn).setVisibility(View.GONE);
    }

    protected void onTitleBarAddBtnClicked(View view) {

    }

    protected void onTitleBarMenuBtnClicked(View view) {

    }

    private View.OnClickListener titleBarButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.titleBarAddBtn:
                onTitleBarAddBtnClicked(v);
                break;
            case R.id.titleBarMenuBtn:
                onTitleBarMenuBtnClicked(v);
                break;
            default:
                break;
            }

        }
    };

    /**
     * Final so every subclass uses this layout, which must contain the title, container and list
     * ids used in initView.
     */
    @Override
    protected final int getContentView() {
        return R.layout.activity_base_listview;
    }

    protected abstract String getActivityTitle();

    protected boolean isShowListDivider() {
        return false;
    }

}
