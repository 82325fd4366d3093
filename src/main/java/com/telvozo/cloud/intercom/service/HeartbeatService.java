/*
 * Keeps a WAN connection from ConnectWan open while this service runs, and closes or reopens it as
 * the device loses or regains mobile or Wi‑Fi connectivity. onCreate starts a background
 * HandlerThread, schedules a repeating 30‑second wakeup alarm that restarts this service with a
 * "msgType" extra, opens the connection and registers a connectivity receiver; onDestroy undoes
 * the alarm, thread, receiver and connection. onStartCommand turns the intent's "msgType" int and
 * optional "msgStrArr" string array into a Message for HeartbeatHandler on that thread. The
 * receiver and the open/close helpers share wanConnection, lastChangeTime and lastConnected.
 */
package com.telvozo.cloud.intercom.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.telvozo.cloud.intercom.connect2.ConnectWan;
import com.telvozo.core.utils.LogUtils;

public class HeartbeatService extends Service {

	// 回调线程Looper及Handler
	private volatile Looper										looper;
	/**
	 * Volatile because it is assigned in onCreate and then read by onStartCommand when it posts
	 * messages.
	 */
	private volatile HeartbeatHandler							handler;
	// 单例模式
	private static HeartbeatService								instance;
	// 互联网连接构造块
	private ConnectWan											wanConnection;
	/**
	 * Zero means no connectivity broadcast has been seen yet; the receiver uses it to skip the
	 * first broadcast, since onCreate has already opened the connection by the time the receiver
	 * is registered.
	 */
	private long												lastChangeTime	= 0;
	/**
	 * Connectivity state from the previous broadcast, compared with the new one to detect repeats.
	 */
	private boolean												lastConnected	= false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtils.v("HeartbeatService", "onStartCommand intent " + intent + ", flags " + flags + ", startId " + startId);
		// KeepAlive定时器触发 或 startService手动触发
		if (intent == null || !intent.hasExtra("msgType")) {
			// Reached when START_STICKY recreates the service with a null intent, or when the
			// service is started without the extra; nothing is posted.
			LogUtils.i("HeartbeatService", "intent has no extra 'msgType'");
		} else {
			// 解析intent附加参数
			int msgType = intent.getIntExtra("msgType", -1);
			String[] msgStrArr = null;
			if (intent.hasExtra("msgStrArr"))
				msgStrArr = intent.getStringArrayExtra("msgStrArr");
			// handler发消息
			Message msg = handler.obtainMessage();
			// The message is handled on the HandlerThread, so this main-thread call returns
			// without waiting; the string array, when present, travels in msg.obj.
			msg.what = msgType;
			if (msgStrArr != null)
				msg.obj = msgStrArr;
			msg.sendToTarget();
			LogUtils.i("HeartbeatService", "msgType " + msgType);
		}
		// START_STICKY asks the system to recreate the service after it is killed, which later
		// calls this method with a null intent.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		LogUtils.v("HeartbeatService", "onCreate");
		instance = this;
		// 启动线程
		HandlerThread htt = new HandlerThread("HandlerThread[HeartbeatService]");
		// The thread must be started before getLooper, which waits until the looper exists.
		htt.start();
		looper = htt.getLooper();
		handler = new HeartbeatHandler(looper);

		// 启动KeepAlive
		LogUtils.v("HeartbeatService", "start KeepAlive");
		Intent keepAliveIntent = new Intent(HeartbeatService.this,
				HeartbeatService.class);
		// Each alarm delivery arrives in onStartCommand as msgType KEEP_ALIVE (1).
		keepAliveIntent.putExtra("msgType", HeartbeatHandler.KEEP_ALIVE);
		// onDestroy rebuilds an equal PendingIntent (same component and request code 0; extras are
		// ignored when matching) so that AlarmManager.cancel finds this one.
		PendingIntent pKeepAliveIntent = PendingIntent.getService(this, 0,
				keepAliveIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		// First trigger is now, then every 30 000 ms of elapsed time, waking the device if it is
		// asleep.
		alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 30 * 1000, pKeepAliveIntent);

		// 开启互联网连接
		openWanConnection();

		// 注册网络状态监听
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered after openWanConnection so that the first broadcast, which is skipped, does
		// not race the initial open.
		registerReceiver(networkReceiver, filter);
	}

	@Override
	public void onDestroy() {
		LogUtils.v("HeartbeatService", "onDestroy");
		// 停止KeepAlive
		LogUtils.v("HeartbeatService", "stop KeepAlive");
		Intent keepAliveIntent = new Intent(HeartbeatService.this,
				HeartbeatService.class);
		keepAliveIntent.putExtra("msgType", HeartbeatHandler.KEEP_ALIVE);
		PendingIntent pKeepAliveIntent = PendingIntent.getService(this, 0,
				keepAliveIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmMgr.cancel(pKeepAliveIntent);

		// Quitting the looper drops any messages still queued for HeartbeatHandler.
		looper.quit();
		unregisterReceiver(networkReceiver);
		closeWanConnection();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// 网络状态变化监听器
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on the main thread, the same thread as onCreate and onDestroy, so
			// lastChangeTime and lastConnected are only touched there.
			String action = intent.getAction();
			LogUtils.v("HeartbeatService", "onReceive, action " + action);
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				boolean hasMobile = false;
				boolean hasWifi = false;
				ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// Either a connected mobile or a connected Wi‑Fi network counts as connected;
				// getNetworkInfo may return null on devices without that network type.
				if (mobileInfo != null && mobileInfo.isConnected()) {
					hasMobile = true;
				}
				if (wifiInfo != null && wifiInfo.isConnected()) {
					hasWifi = true;
				}
				// 当前是否处于网络连接状态
				boolean currConnected = hasMobile || hasWifi;

				// 忽略首次广播及1秒内状态未变化的重复广播
				if (lastChangeTime == 0) {
					LogUtils.i("HeartbeatService", "First receive network change broadcast, do nothing.");
				} else if (SystemClock.elapsedRealtime() - lastChangeTime < 1000 && lastConnected == currConnected) {
					// Example: a broadcast at 5000 ms followed by one at 5600 ms with the same
					// state is ignored; at 5600 ms with a different state it is handled; a third
					// at 6700 ms is handled even if unchanged, so open or close can run twice in a
					// row.
					LogUtils.i("HeartbeatService", "With the last receive broadcast interval < 1s and the connection state is unchanged, do nothing.");
				} else {
					if (currConnected) {
						LogUtils.i("HeartbeatService", "network connected");
						openWanConnection();
					} else {
						LogUtils.w("HeartbeatService", "network disconnected");
						closeWanConnection();
					}
				}
				// Updated even for ignored broadcasts, so a run of identical broadcasts each less
				// than 1 s apart stays suppressed.
				lastChangeTime = SystemClock.elapsedRealtime();
				lastConnected = currConnected;
			}
		}
	};

	private void openWanConnection() {
		LogUtils.v("HeartbeatService", "wanConnOpen");
		// wanConnection is null at first and after every close, so each open after a close fetches
		// ConnectWan.getInstance again.
		if (wanConnection == null) {
			wanConnection = ConnectWan.getInstance();
		}
		// Guards against getInstance returning null; in that case nothing is opened.
		if (wanConnection != null) {
			wanConnection.open();
		}
	}

	private void closeWanConnection() {
		LogUtils.v("HeartbeatService", "wanConnClose");
		if (wanConnection != null) {
			wanConnection.close();
			// Clearing the field makes a repeated close a no-op and forces the next open to fetch
			// the instance again.
			wanConnection = null;
		}
	}

	/**
	 * 心跳服务消息处理。
	 */
	final class HeartbeatHandler extends Handler {

		// msg.what
		// KeepAlive定时器发送的消息类型
		static final int			KEEP_ALIVE		= 1;

		public HeartbeatHandler(Looper looper) {
			// Bound to the HandlerThread's looper from onCreate, so handleMessage runs off the
			// main thread.
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			LogUtils.i("HeartbeatService", "handleMessage");
			switch (msg.what) {

			}
		}
	}
}
