package org.galdarix.common.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

/**
 * Draws an emoji drawable in place of its characters, as a square of size pixels.
 */
public class EmojiSpan extends DynamicDrawableSpan {

	private final Context context;
	private final int resourceId;
	private final int size;

	public EmojiSpan(Context context, int resourceId, int size) {
		this.context = context;
		this.resourceId = resourceId;
		this.size = size;
	}

	@Override
	public Drawable getDrawable() {
		Drawable drawable = context.getResources().getDrawable(resourceId);
		drawable.setBounds(0, 0, size, size);
		return drawable;
	}
}
