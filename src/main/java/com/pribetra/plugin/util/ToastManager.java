package com.pribetra.plugin.util;

import android.content.Context;
import android.widget.Toast;

/**
 * An eagerly created singleton that reuses one Toast. The first call creates it with a short
 * duration and the given context. Later calls only swap its text and show it again, so each new
 * message replaces the previous one.
 */
public final class ToastManager {
	private static ToastManager instance = new ToastManager();

	private Toast toast;

	public static ToastManager getInstance() {
		return instance;
	}

	private void showToastResId(Context context, int resId) {
		if (toast == null) {
			toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
		} else {
			toast.setText(resId);
		}
		toast.show();
	}

	/**
	 * 取消显示提示
	 */
	private void cancelToast() {
		if (toast != null) {
			toast.cancel();
		}
	}

	public final void showToast(Context context, CharSequence text) {
		if (toast == null) {
			toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}
}
