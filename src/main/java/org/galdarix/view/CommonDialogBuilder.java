/*
 * Builds a simple dialog on a PopupWindow. The static builder inflates a layout whose first child
 * is the title, and chained calls append clickable text items and set width, tag and a target view
 * before openWindow shows it. A click on any item passes either the target view or the clicked
 * item, plus the tag, to the listener, and then dismisses. Without a listener, item clicks do
 * nothing and the dialog stays open.
 */
package org.galdarix.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.galdarix.R;
import org.galdarix.common.util.StringUtil;
import org.galdarix.common.util.WidgetUtil;

/**
 * 使用PopupWindow创建Dialog
 */

public class CommonDialogBuilder implements View.OnClickListener {
    private final int DIALOG_LAYOUT = R.layout.common_dialog;
    private final int ITEM_LAYOUT = R.layout.common_dialog_item;
    private PopupWindow popupWindow;
    private ViewGroup contentView;
    private Activity activity;
    /**
     * Width in dp, converted to pixels with the activity's density both here and in setWidth.
     */
    private static final int default_width_dp = 250;
    private OnDialogClickListener targetOnDialogClickListener;
    private View targetView;
    private Object tag;

    private CommonDialogBuilder(Activity activity) {
        this.activity = activity;
        popupWindow = new PopupWindow(activity);
        contentView = (ViewGroup) activity.getLayoutInflater().inflate(DIALOG_LAYOUT, null);
        popupWindow.setContentView(contentView);
        popupWindow.setWidth(WidgetUtil.dp2Px(activity, default_width_dp));
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.AnimBottom);
        // A fully transparent background drawable, so only the inflated layout is visible.
        ColorDrawable dw = new ColorDrawable(0);
        popupWindow.setBackgroundDrawable(dw);
    }

    public static CommonDialogBuilder builder(Activity activity) {
        return new CommonDialogBuilder(activity);
    }

    public CommonDialogBuilder setTitle(String title) {
        // A null or empty title leaves the layout's own title text in place.
        if (StringUtil.isNotEmpty(title))
            ((TextView) contentView.getChildAt(0)).setText(title);
        return this;
    }

    /**
     * Reuses the string resource id as the view id, so the listener can switch on the same
     * constant it added.
     */
    public CommonDialogBuilder addItem(int strId) {
        return addItem(strId, strId);
    }

    public CommonDialogBuilder addItem(int strId, int id) {
        return addItem(activity.getString(strId), id);
    }

    /**
     * Items with empty text are skipped without notice; items are appended after the title in call
     * order, and the given id is what the listener reads from the clicked view when no target view
     * is set.
     */
    public CommonDialogBuilder addItem(String text, int id) {
        if (!StringUtil.isEmpty(text)) {
            TextView v = (TextView) activity.getLayoutInflater().inflate(ITEM_LAYOUT, null);
            v.setText(text);
            v.setId(id);
            v.setOnClickListener(this);
            contentView.addView(v);
        }
        return this;
    }

    public CommonDialogBuilder setWidth(int dp) {
        popupWindow.setWidth(WidgetUtil.dp2Px(activity, dp));
        return this;
    }

    public void openWindow(View parent, int gravity) {
        popupWindow.showAtLocation(parent, gravity, 0, 0);
    }

    public PopupWindow get() {
        return popupWindow;
    }

    public Object getTag() {
        return tag;
    }

    public CommonDialogBuilder setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public CommonDialogBuilder setTagetView(View targetView) {
        this.targetView = targetView;
        return this;
    }

    @Override
    public void onClick(View v) {
        if (targetOnDialogClickListener != null) {
            // With a target view set, the clicked item itself is not passed, so every item reports
            // the same view and only the tag travels with it.
            targetOnDialogClickListener.onClick(targetView != null ? targetView : v, tag);
            popupWindow.dismiss();
        }
    }

    public CommonDialogBuilder setTargetOnDialogClickListener(
            OnDialogClickListener targetOnDialogClickListener) {
        this.targetOnDialogClickListener = targetOnDialogClickListener;
        return this;
    }

    public interface OnDialogClickListener {
        public abstract void onClick(View v, Object tag);
    }
}
