/*
 * Shows toasts from any thread by posting to the main looper. One shared Toast is reused, so a new
 * message replaces the text of the current one instead of queueing another.
 */
package com.lantavia.alife.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 单例提示,避免多次弹出Toast
 */
public class ToastUtil {
	private static Handler handler = new Handler(Looper.getMainLooper());
	private static Toast toast = null;
	private static Object synObj = new Object();

	/**
	 * Show the view or text notification for a short period of time. *
	 */
	public static void showMessage(String msg) {
		showMessage(HApplication.getInstance(), msg);
	}

	public static void showMessage(int msg) {
		showMessage(HApplication.getInstance(), msg);
	}

	public static void showMessage(final Context act, final String msg) {
		showMessage(act, msg, Toast.LENGTH_SHORT);
	}

	/* 重载提示信息 */
	public static void showMessage(final Context act, int msg) {
		// The resource id is resolved to text on the calling thread, before anything is posted.
		showMessage(act, act.getString(msg));
	}

	public static void showMessage(final Context context,
			final CharSequence msg, final int len) {
		handler.post(new Runnable() {
			public void run() {
				synchronized (synObj) {
					// Only the first call's context builds the Toast, via its application context;
					// later calls change just the text and duration, so their context goes unused.
					if (toast != null) {
						toast.setText(msg);
						toast.setDuration(len);
					} else {
						toast = Toast.makeText(context.getApplicationContext(), msg, len);
					}
					toast.show();
				}
			}
		});
	}
}
