/*
 * Static helpers that fill a FlowLayout with icon ImageViews for users, groups, id and icon pairs,
 * or plain image URLs, reusing the children already present. Existing children are taken by index
 * and updated, missing ones are created, and children past the last one used are set to GONE, so
 * repeated calls on one layout do not pile up views. Clicks go through two shared listeners that
 * read an Object[] tag on the view. Item tiles carry {id, listener, url}, and the optional
 * trailing more tile carries {parent, listener, ""}. The icon size is resolved once and cached.
 */
package org.galdarix.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import java.util.Iterator;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;
import org.galdarix.R;
import org.galdarix.activitys.YGMApplication;
import org.galdarix.bean.GroupInfo;
import org.galdarix.bean.UserInfo;
import org.galdarix.common.util.CollectionUtil;
import org.galdarix.common.util.ImageUtil;

public class FlowDisplayIconsHelper {

    /**
     * Pixel width and height for new icon tiles, filled on first use by getIconSize and reused by
     * every later call.
     */
    private static int[] iconSize;

    /**
     * Expects the more tile's tag as {FlowLayout parent, Listener, third slot unread}.
     */
    private static View.OnClickListener viewMoreClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Object[] o = (Object[]) v.getTag();
            ((Listener) o[1]).onMoreClick((FlowLayout) o[0]);
        }
    };

    /**
     * Expects an item tile's tag as {Long id, Listener, String image URL}, and hands the id and
     * URL to the listener.
     */
    private static View.OnClickListener defaultItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Object[] o = (Object[]) v.getTag();
            Long id = (Long) o[0];
            Listener ol = (Listener) o[1];
            String uri = (String) o[2];
            ol.onIconClick(id, uri);
        }
    };

    /**
     * Each element is read as {Long id, String icon id}; the type passed by displayUserIcons or
     * displayGroupIcons picks the image loader for them.
     */
    public static interface ModelProvider extends Iterable<Object[]> {

    }

    /**
     * onMoreClick receives the layout that holds the more tile; onIconClick receives the tile's id
     * and the URL its image was loaded from.
     */
    public static interface Listener {
        public void onMoreClick(FlowLayout parent);

        public void onIconClick(Long id, String icon);
    }

    /**
     * Checks the static field first, then asks the application for "default.grid.icon.size". Only
     * if that returns null does it read the icon_default_width and icon_default_height dimensions,
     * storing the result in both places.
     */
    private static int[] getIconSize(Activity activity) {
        if (iconSize != null) {
            return iconSize;
        }
        YGMApplication application = (YGMApplication) activity.getApplication();
        iconSize = (int[]) application.getObject("default.grid.icon.size");
        if (iconSize == null) {
            iconSize =
                    new int[] {
                            activity.getResources().getDimensionPixelSize(
                                    R.dimen.icon_default_width),
                            activity.getResources().getDimensionPixelSize(
                                    R.dimen.icon_default_height) };
            application.putObject("default.grid.icon.size", iconSize);
        }
        return iconSize;
    }

    /**
     * Passes type -1, so plain Object[] items load through the group image loader; UserInfo and
     * GroupInfo items ignore type.
     */
    private static void displayIcons(Activity activity, FlowLayout parent,
            Iterator<?> iterator, Listener listener, boolean viewMore) {
        displayIcons(activity, parent, iterator, listener, viewMore, -1);
    }
    
    /**
     * Every reused child is cast to ImageView, so parent must hold only ImageViews. With an empty
     * iterator, the layout is made INVISIBLE and its children are left as they were.
     */
    private static void displayIcons(Activity activity, FlowLayout parent,
            Iterator<?> iterator, Listener listener, boolean viewMore, int type) {
        if (iterator.hasNext()) {
            parent.setVisibility(View.VISIBLE);
            int index = 0;
            int iconSize[] = getIconSize(activity);
            ImageView imageView = null;
            Object[] o = null;
            Long id;
            String imageUrl;
            boolean reuse;
            // Children below preSize are reused; later ones are created and inserted at the
            // current index, so child order follows item order.
            int preSize = parent.getChildCount();
            Object obj;
            while (iterator.hasNext()) {
                o = null;
                reuse = false;
                obj = iterator.next();
                imageView = null;
                if (index < preSize) {
                    imageView = (ImageView) parent.getChildAt(index);
                    imageView.setVisibility(View.VISIBLE);
                    reuse = true;
                }
                if (imageView == null) {
                    imageView = new ImageView(activity);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    FlowLayout.LayoutParams layoutParams =
                            new FlowLayout.LayoutParams(iconSize[0],
                                    iconSize[1]);
                    imageView.setLayoutParams(layoutParams);
                    parent.addView(imageView, index);
                }
                // The loader is chosen by item class: GroupInfo uses the group icon loader and
                // UserInfo the user one. Any other item must be an Object[] {Long, String}, where
                // type 0 picks the user loader and any other type the group loader. Every URL is
                // built by ImageUtil.getImageUrl with the suffix "_42x42".
                if (obj instanceof GroupInfo) {
                    GroupInfo model = (GroupInfo) obj;
                    id = model.getId();
                    imageUrl =
                            ImageUtil.getImageUrl(model.getIconId(), "_42x42",
                                    activity);
                    YGMApplication.displayGroupIcon(imageUrl, imageView);
                } else if (obj instanceof UserInfo) {
                    UserInfo model = (UserInfo) obj;
                    id = model.getId();
                    imageUrl =
                            ImageUtil.getImageUrl(model.getIconId(), "_42x42",
                                    activity);
                    YGMApplication.displayIcon(imageUrl, imageView);
                } else {
                    Object[] ro = (Object[]) obj;
                    id = (Long) ro[0];
                    imageUrl =
                            ImageUtil
                                    .getImageUrl((String) ro[1], "_42x42", activity);
                    if (type == 0) {
                        YGMApplication.displayIcon(imageUrl, imageView) ;
                    } else {
                        YGMApplication.displayGroupIcon(imageUrl, imageView);
                    }
                }
                // A reused tile's tag array is updated in place rather than replaced; without a
                // listener, the tile is only marked unclickable.
                if (listener != null) {
                    if (reuse && imageView.getTag() instanceof Object[]) {
                        o = (Object[]) imageView.getTag();
                        o[0] = id;
                        o[1] = listener;
                        o[2] = imageUrl;
                    } else {
                        imageView.setTag(new Object[] { id, listener, imageUrl });
                    }
                    imageView.setClickable(true);
                    imageView.setOnClickListener(defaultItemClickListener);
                } else {
                    imageView.setClickable(false);
                }
                index++;
            }
            // The more tile takes the next slot after the items, with the ic_grid_view_more
            // drawable and viewMoreClickListener.
            if (viewMore) {
                o = null;
                reuse = false;
                imageView = null;
                if (index < preSize) {
                    imageView = (ImageView) parent.getChildAt(index);
                    imageView.setVisibility(View.VISIBLE);
                    reuse = true;
                }
                if (imageView == null) {
                    imageView = new ImageView(activity);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    FlowLayout.LayoutParams layoutParams =
                            new FlowLayout.LayoutParams(iconSize[0],
                                    iconSize[1]);
                    imageView.setLayoutParams(layoutParams);
                    parent.addView(imageView, index);
                }
                imageView.setImageResource(R.drawable.ic_grid_view_more);
                if (listener != null) {
                    // Only the first two slots of a reused tag are rewritten, since
                    // viewMoreClickListener never reads the third.
                    if (reuse && imageView.getTag() instanceof Object[]) {
                        o = (Object[]) imageView.getTag();
                        o[0] = parent;
                        o[1] = listener;
                    } else {
                        imageView.setTag(new Object[] { parent, listener, "" });
                    }
                    imageView.setClickable(true);
                    imageView.setOnClickListener(viewMoreClickListener);
                } else {
                    imageView.setClickable(false);
                }
                index++;
            }
            // Hides leftovers. For example, 6 old children with 3 items and a more tile leave
            // index at 4, so children 4 and 5 become GONE.
            for (; index < parent.getChildCount(); index++) {
                parent.getChildAt(index).setVisibility(View.GONE);
            }
        } else {
            parent.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * When CollectionUtil.isEmpty reports the list empty, the layout is made INVISIBLE without
     * touching its children.
     */
    public static void displayUserIcons(Activity activity, FlowLayout parent,
            List<UserInfo> modelList, Listener listener, boolean viewMore) {
        if (CollectionUtil.isEmpty(modelList)) {
            parent.setVisibility(View.INVISIBLE);
        } else {
            parent.setVisibility(View.VISIBLE);
            displayIcons(activity, parent, modelList.iterator(), listener,
                    viewMore);
        }
    }

    /**
     * A null provider leaves the layout unchanged; otherwise type 0 loads plain id and icon pairs
     * as user icons.
     */
    public static void displayUserIcons(Activity activity,
            FlowLayout parent, ModelProvider modelProvider, Listener listener,
            boolean viewMore) {
        if (modelProvider != null) {
            displayIcons(activity, parent, modelProvider.iterator(), listener,
                    viewMore, 0);
        }
    }

    /**
     * A null provider makes the layout INVISIBLE; otherwise type 1 loads plain pairs as group
     * icons.
     */
    public static void displayGroupIcons(Activity activity,
            FlowLayout parent, ModelProvider modelProvider, Listener listener,
            boolean viewMore) {
        if (modelProvider == null) {
            parent.setVisibility(View.INVISIBLE);
        } else {
            parent.setVisibility(View.VISIBLE);
            displayIcons(activity, parent, modelProvider.iterator(), listener,
                    viewMore, 1);
        }
    }

    /**
     * When CollectionUtil.isEmpty reports the list empty, the layout is left unchanged.
     */
    public static void displayGroupIcons(Activity activity, FlowLayout parent,
            List<GroupInfo> modelList, Listener listener, boolean viewMore) {
        if (!CollectionUtil.isEmpty(modelList)) {
            displayIcons(activity, parent, modelList.iterator(), listener,
                    viewMore);
        }
    }

    /**
     * Shows one FIT_CENTER tile per URL, using the tile's index as its id. imageSize sizes only
     * newly created tiles, while reused tiles keep their layout params. There is no more tile, and
     * unused children are set to GONE as in displayIcons.
     */
    public static void displayNormalImages(Activity activity, FlowLayout parent,
            String[] imageUrls, int[] imageSize, Listener listener) {
        if (imageUrls == null || imageUrls.length == 0) {
            parent.setVisibility(View.INVISIBLE);
        } else {
            parent.setVisibility(View.VISIBLE);
            int index = 0;
            ImageView imageView = null;
            Object[] o = null;
            Long id;
            String imageUrl;
            boolean reuse;
            int preSize = parent.getChildCount();
            for (; index < imageUrls.length; index++) {
                o = null;
                reuse = false;
                imageView = null;
                if (index < preSize) {
                    imageView = (ImageView) parent.getChildAt(index);
                    imageView.setVisibility(View.VISIBLE);
                    reuse = true;
                }
                if (imageView == null) {
                    imageView = new ImageView(activity);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    FlowLayout.LayoutParams layoutParams =
                            new FlowLayout.LayoutParams(imageSize[0],
                                    imageSize[1]);
                    imageView.setLayoutParams(layoutParams);
                    parent.addView(imageView, index);
                }
                YGMApplication.displayNormalImage(imageUrls[index], imageView);
                id = ((long) index);
                imageUrl = imageUrls[index];
                if (listener != null) {
                    if (reuse && imageView.getTag() instanceof Object[]) {
                        o = (Object[]) imageView.getTag();
                        o[0] = id;
                        o[1] = listener;
                        o[2] = imageUrl;
                    } else {
                        imageView.setTag(new Object[] { id, listener, imageUrl });
                    }
                    imageView.setClickable(true);
                    imageView.setOnClickListener(defaultItemClickListener);
                } else {
                    imageView.setClickable(false);
                }
            }
            for (; index < parent.getChildCount(); index++) {
                parent.getChildAt(index).setVisibility(View.GONE);
            }
        }
    }
}
