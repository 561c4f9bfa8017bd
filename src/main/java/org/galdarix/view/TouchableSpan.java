/*
 * A ClickableSpan whose text is drawn in a fixed colour without an underline. While
 * setPressed(true) is in effect, it also fills the background with the colour passed to the
 * constructor. Subclasses supply onClick.
 */
package org.galdarix.view;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * 可点击的文本片段，按下时显示背景色，文字不带下划线
 */
public abstract class TouchableSpan extends ClickableSpan {
    private boolean mIsPressed;
    private int mPressedBackgroundColor;

    public TouchableSpan(int pressedBackgroundColor) {
        mPressedBackgroundColor = pressedBackgroundColor;
    }

    /**
     * This flag only changes the look on the next updateDrawState; it does not trigger a redraw.
     */
    public void setPressed(boolean isSelected) {
        mIsPressed = isSelected;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(Color.parseColor("#576B95"));
        if (mIsPressed) {
            ds.bgColor = mPressedBackgroundColor;
        }
        ds.setUnderlineText(false);
    }
}
