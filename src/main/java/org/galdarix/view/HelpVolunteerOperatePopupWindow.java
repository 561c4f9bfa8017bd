/*
 * Popup menu of actions on one volunteer, built from the dialog_operate_volunteer layout and shown
 * centered over a parent view. The constructor hides menu items based on whether the help has
 * ended, whether this user is the accepted one, whether someone else is accepted, and the accepted
 * status. Tapping an item dismisses the popup and reports the user's id with the matching Action
 * to the listener. Tapping the root view only dismisses.
 */
package org.galdarix.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.galdarix.R;
import org.galdarix.bean.UserInfo;

@SuppressLint("ViewConstructor")
public class HelpVolunteerOperatePopupWindow extends PopupWindow implements View.OnClickListener {
    
    public static final String ACCEPT_STAUTS_UNDONE = "UNDONE";
    public static final String ACCEPT_STAUTS_FORGO = "FORGO";
    public static final String ACCEPT_STAUTS_DISPUTE = "DISPUTE";
    
    private HelpVolunteerOperateItemClickListener actionListener;
    
    private ViewGroup contentView = null;
    
    private UserInfo user;
    
    /**
     * One value per menu item id handled in onClick.
     */
    public enum Action {
        VIEW_USER, CHAT, ACCEPT, GIVE, REFUSE;
    }
    
    @SuppressWarnings("deprecation")
    public HelpVolunteerOperatePopupWindow(Activity context,
            HelpVolunteerOperateItemClickListener actionListener,
            boolean isHelpEnd,
            UserInfo user,
            boolean isAccpetedUser,
            boolean hasAcceptedUser,
            String acceptedStatus) {
        super(context);
        this.actionListener = actionListener;
        this.user = user;
        contentView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.dialog_operate_volunteer, null);
        // Clicks on the root view itself only dismiss.
        contentView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
        int i;
        // Every child except the first gets this as its click handler; onClick ignores any child
        // whose id matches no menu item.
        for (i = 1; i < contentView.getChildCount(); i++) {
            contentView.getChildAt(i).setOnClickListener(this);
        }
        // After the help has ended, only children 0 and 1 stay visible.
        if (isHelpEnd) {
            for (i = 2; i < contentView.getChildCount(); i++) {
                contentView.getChildAt(i).setVisibility(View.GONE);
            }
            contentView.getChildAt(1).setOnClickListener(this);
        } else if (isAccpetedUser) {
            contentView.findViewById(R.id.volunteerMenuAcceptHelp).setVisibility(View.GONE);
            if (!HelpVolunteerOperatePopupWindow.ACCEPT_STAUTS_UNDONE.equals(acceptedStatus)) {
                contentView.findViewById(R.id.volunteerMenuGiveCredits).setVisibility(View.GONE);
                contentView.findViewById(R.id.volunteerMenuRefuse).setVisibility(View.GONE);
            }
        } else {
            // For any other user, credits and refuse are hidden, and accept is hidden too when
            // hasAcceptedUser is set.
            contentView.findViewById(R.id.volunteerMenuGiveCredits).setVisibility(View.GONE);
            contentView.findViewById(R.id.volunteerMenuRefuse).setVisibility(View.GONE);
            if (hasAcceptedUser) {
                contentView.findViewById(R.id.volunteerMenuAcceptHelp).setVisibility(View.GONE);
            }
        }
        
        ((TextView) contentView.findViewById(R.id.volunteerMenuTitle)).setText(user.getUserName());
        
        setContentView(contentView);
        
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.AnimBottom);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        setBackgroundDrawable(dw);
    }
    
    /**
     * Shows the popup centered in the window that parent belongs to, with no offset.
     */
    public void openWindowInBottom(View parent) {
        this.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }
    
    @Override
    public void onClick(View v) {
        // Dismisses before dispatching, so the listener runs with the popup already closed; userId
        // is null when no user was given.
        dismiss();
        if (this.actionListener != null) {
            Long userId = user == null ? null : user.getId();
            switch (v.getId()) {
            case R.id.volunteerMenuViewUser:
                this.actionListener.doAction(userId,
                        Action.VIEW_USER);
                break;
            case R.id.volunteerMenuChat:
                this.actionListener.doAction(userId,
                        Action.CHAT);
                break;
            case R.id.volunteerMenuAcceptHelp:
                this.actionListener.doAction(userId,
                        Action.ACCEPT);
                break;
            case R.id.volunteerMenuGiveCredits:
                this.actionListener.doAction(userId,
                        Action.GIVE);
                break;
            case R.id.volunteerMenuRefuse:
                this.actionListener.doAction(userId,
                        Action.REFUSE);
                break;
            default:
                break;
            }
        }
    }
}
