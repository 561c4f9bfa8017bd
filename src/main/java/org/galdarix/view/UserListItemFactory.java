/*
 * Inflates list_item_user rows with a UserItemViewHolder kept in the view tag. It then fills the
 * avatar, user info, optional time, message and menu button visibility.
 */
package org.galdarix.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import org.galdarix.R;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.common.util.WidgetUtil;

/**
 * 搭建起了一个常用的ListItem,这个ListItem包括 Icon、UserName、Sex和CertifiedFlag Icon、
 * Time、Message、MenuBtn
 */
public class UserListItemFactory {

    public static final int layout = R.layout.list_item_user;

    public static View createItem(LayoutInflater layoutInflater) {
        View view = layoutInflater.inflate(R.layout.list_item_user, null);
        view.setTag(new UserItemViewHolder(view));
        return view;
    }

    public static void fillItem(UserItemViewHolder holder, String iconFullUrl,
                                String name, int sex, int certifiedFlag, Date time, String message) {
        // This shorter form always hides the menu button.
        fillItem(holder, iconFullUrl, name, sex, certifiedFlag, time, message, false);
    }

    public static void fillItem(UserItemViewHolder holder, String iconFullUrl, String name, int sex, int certifiedFlag, Date time, String message, boolean isMenuVisiable) {
        YGMApplication.displayIcon(iconFullUrl, holder.icon);
        WidgetUtil.setSimpleUserInfo(holder, name, sex, certifiedFlag);
        // A null time hides the time view completely; otherwise it is shown again, which undoes an
        // earlier hide on a reused row.
        if (time == null) {
            holder.time.setVisibility(View.GONE);
        } else {
            holder.time.setVisibility(View.VISIBLE);
            WidgetUtil.setTimeBefore(holder.time, time);
        }
        WidgetUtil.toggle4Text(holder.message, message);
        holder.menuBtn.setVisibility(isMenuVisiable ? View.VISIBLE : View.GONE);
    }

    /**
     * Its field initializers run after super(...) returns, so these lookups can use whatever
     * BaseViewHolder's constructor stored.
     */
    public static class UserItemViewHolder extends UserViewHolder {

        public final ImageView icon = getIV(R.id.icon);

        public final View userContainer = get(R.id.userInfoContainer);
        public final TextView time = getTV(R.id.time);
        public final TextView message = getTV(R.id.message);
        public final View menuBtn = get(R.id.menuBtn);

        public UserItemViewHolder(View itemView) {
            super(itemView, R.id.userName, R.id.sex, R.id.certifiedFlag);
        }
    }

}
