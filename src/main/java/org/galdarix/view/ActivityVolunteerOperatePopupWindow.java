/*
 * Popup menu of actions on one user. The constructor inflates the menu layout, wires every direct
 * child after the first to this listener, titles the menu with the user's name and optionally
 * hides the accept entry. A click on an entry reports the matching Action and the user through the
 * LoadCallback, then dismisses the popup. Cancel dismisses without reporting.
 */
package org.galdarix.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.galdarix.R;
import org.galdarix.bean.UserInfo;
import org.galdarix.service.CallbackResult;
import org.galdarix.service.LoadCallback;

/**
 *活动和志愿者的操作菜单
 */

@SuppressLint("ViewConstructor")
public class ActivityVolunteerOperatePopupWindow extends PopupWindow implements View.OnClickListener {
    private ViewGroup contentView = null;
    private LoadCallback callback;
    private UserInfo user;

    @SuppressWarnings("deprecation")
    public ActivityVolunteerOperatePopupWindow(Activity context, boolean isShowAccept,
                                               UserInfo userInfo, LoadCallback callback) {
        super(context);
        this.callback = callback;
        this.user = userInfo;
        contentView = (ViewGroup) LayoutInflater.from(context).inflate(
                R.layout.dialog_activity_operate_volunteer, null);
        // Starting at index 1 means child 0 gets no click listener; every later direct child
        // routes its clicks to onClick.
        for (int i = 1, j = contentView.getChildCount(); i < j; i++)
            contentView.getChildAt(i).setOnClickListener(this);
        // Index 4 is taken as the accept entry, so the layout needs at least five direct children
        // or getChildAt returns null here.
        if (!isShowAccept)
            contentView.getChildAt(4).setVisibility(View.GONE);
        ((TextView) contentView.findViewById(R.id.volunteerMenuTitle)).setText(user.getUserName());
        setContentView(contentView);
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.AnimBottom);
        // A semi-transparent black background drawable is given to the focusable popup; the
        // content view then sits on top of it.
        ColorDrawable dw = new ColorDrawable(0x99000000);
        setBackgroundDrawable(dw);

    }

    /**
     * Despite the name, this shows the popup centred on the parent's window at offset 0,0.
     */
    public void openWindowInBottom(View parent) {
        showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onClick(View v) {
        // With no callback set, no entry reacts at all, not even cancel, so the popup stays open.
        if (callback != null)
            switch (v.getId()) {
                case R.id.volunteerMenuViewUser:
                    callback.execute(CallbackResult.SUCCESS, ActivityVolunteerOperatePopupWindow.Action.VIEW_USER, user);
                    dismiss();
                    break;
                case R.id.volunteerMenuChat:
                    callback.execute(CallbackResult.SUCCESS, ActivityVolunteerOperatePopupWindow.Action.CHAT, user);
                    dismiss();
                    break;
                case R.id.volunteerMenuAcceptActivity:
                    callback.execute(CallbackResult.SUCCESS, Action.ACCEPT, user);
                    dismiss();
                    break;
                case R.id.volunteerMenuCancel:
                    dismiss();
                    break;
                default:
                    break;
            }

    }

    /**
     * Passed as the second argument of LoadCallback.execute, with the UserInfo as the third.
     */
    public enum Action {
        VIEW_USER, CHAT, ACCEPT
    }
}
