package org.galdarix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * A ListView with a letter index along its right edge, drawn from the sections of its adapter,
 * which must implement SectionIndexer. setFastScrollEnabled(true) shows the index; touching a
 * section scrolls to getPositionForSection of it.
 */
public class IndexableListView extends ListView {

	/** Width of the index strip in dp. */
	private static final int INDEX_WIDTH_DP = 20;

	private boolean indexEnabled;

	/** True while a touch gesture that started on the index strip goes on. */
	private boolean indexing;

	private Paint paint;

	public IndexableListView(Context context) {
		super(context);
	}

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows or hides the letter index instead of the platform fast scroller. Also called by the
	 * ListView constructor.
	 */
	@Override
	public void setFastScrollEnabled(boolean enabled) {
		indexEnabled = enabled;
		invalidate();
	}

	private SectionIndexer getSectionIndexer() {
		ListAdapter adapter = getAdapter();
		return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
	}

	private float getIndexWidth() {
		return INDEX_WIDTH_DP * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		SectionIndexer indexer = getSectionIndexer();
		if (!indexEnabled || indexer == null) {
			return;
		}
		Object[] sections = indexer.getSections();
		if (sections == null || sections.length == 0) {
			return;
		}
		if (paint == null) {
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.GRAY);
			paint.setTextAlign(Paint.Align.CENTER);
		}
		float itemHeight = getHeight() / (float) sections.length;
		paint.setTextSize(Math.min(itemHeight * 0.7f, getIndexWidth() * 0.7f));
		float x = getWidth() - getIndexWidth() / 2;
		for (int i = 0; i < sections.length; i++) {
			canvas.drawText(String.valueOf(sections[i]), x, itemHeight * (i + 0.8f), paint);
		}
	}

	private boolean isOnIndex(MotionEvent ev) {
		SectionIndexer indexer = getSectionIndexer();
		if (!indexEnabled || indexer == null || ev.getX() < getWidth() - getIndexWidth()) {
			return false;
		}
		Object[] sections = indexer.getSections();
		return sections != null && sections.length > 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && isOnIndex(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			indexing = isOnIndex(ev);
		}
		if (!indexing) {
			return super.onTouchEvent(ev);
		}
		SectionIndexer indexer = getSectionIndexer();
		Object[] sections = indexer.getSections();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			int section = (int) (ev.getY() / getHeight() * sections.length);
			section = Math.max(0, Math.min(sections.length - 1, section));
			setSelection(indexer.getPositionForSection(section));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			indexing = false;
			break;
		}
		return true;
	}

}
