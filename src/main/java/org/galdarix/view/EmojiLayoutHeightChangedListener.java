/*
 * Callback that EmojiLayout invokes after some of its panel visibility changes, so the host can
 * lay itself out again.
 */
package org.galdarix.view;

/**
 * 布局高度改变监听事件
 */

public interface EmojiLayoutHeightChangedListener {
    public abstract void onHeightChanged();
}
