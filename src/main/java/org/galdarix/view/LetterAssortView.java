/*
 * Draws the 27 index characters in equal rows and maps the finger's height to a row. It tells the
 * listener only when the row changes, and again on release. touchedIndex links the two touch
 * branches: it drops repeat reports within one row, and it returns to -1 on up or cancel so the
 * next press reports even the same row.
 */
package org.galdarix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical letter index ('#', then A to Z). Touching or sliding over it reports the letter under
 * the finger each time it changes; lifting the finger reports onTouchUP.
 */
public class LetterAssortView extends View {

	public interface OnTouchLetterListener {
		public void onTouch(char s);

		public void onTouchUP();
	}

	private static final char[] LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private OnTouchLetterListener onTouchLetterListener;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** Index of the letter last reported, -1 when not touched. */
	private int touchedIndex = -1;

	public LetterAssortView(Context context) {
		this(context, null);
	}

	public LetterAssortView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchLetterListener(OnTouchLetterListener onTouchLetterListener) {
		this.onTouchLetterListener = onTouchLetterListener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each row is a 27th of the height, text is 70% of a row, and the baseline sits at 0.8 of
		// the row; a height of 540 gives rows of 20, size 14 and a first baseline at 16.
		float itemHeight = getHeight() / (float) LETTERS.length;
		paint.setTextSize(itemHeight * 0.7f);
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(String.valueOf(LETTERS[i]), getWidth() / 2f, itemHeight * (i + 0.8f), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// For y 105 on a 540-high view, 105/540*27 = 5.25 gives index 5, 'E'; touches above or
		// below the view clamp to '#' or 'Z'.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (index != touchedIndex) {
				touchedIndex = index;
				if (onTouchLetterListener != null) {
					onTouchLetterListener.onTouch(LETTERS[index]);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touchedIndex = -1;
			if (onTouchLetterListener != null) {
				onTouchLetterListener.onTouchUP();
			}
			break;
		}
		// Returning true for every action keeps the MOVE and UP events that follow DOWN coming to
		// this view.
		return true;
	}

}
