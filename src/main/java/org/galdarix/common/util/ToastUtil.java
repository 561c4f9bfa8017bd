/*
 * Shows a short toast, skipping it when the context is null or the text is null or whitespace
 * only.
 */
package org.galdarix.common.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 描述：提示工具类. <br>
 */
public class ToastUtil
{
	public static void showToast(Context context, String content)
	{
		if (context != null && StringUtil.isNotEmpty(content))
		{
			Toast toast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
			toast.show();
		}
	}
}
