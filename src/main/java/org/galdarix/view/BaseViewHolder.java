/*
 * Wraps a container view and finds its descendants by id, with typed shortcuts that cast the
 * result of get; each call searches again and nothing is cached.
 */
package org.galdarix.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * ViewHolder基类，简化View查找
 */

public class BaseViewHolder {
    protected View container;

    public BaseViewHolder(View container) {
        this.container = container;
    }

    public TextView getTV(int id) {
        return (TextView) get(id);
    }

    public Button getBtn(int id) {
        return (Button) get(id);
    }

    public ImageView getIV(int id) {
        return (ImageView) get(id);
    }

    public ViewGroup getVG(int id) {
        return (ViewGroup) get(id);
    }

    /**
     * Returns null when no descendant has the id; the typed getters then return null too, and they
     * throw ClassCastException if the found view is of another type.
     */
    public View get(int id) {
        return container.findViewById(id);
    }
}
