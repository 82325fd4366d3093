/*
 * Runs a call-event dispatcher: each start intent may carry a serialized EventInfo under
 * "eventInfo", which onStartCommand appends to eventQueue. A single-thread executor runs every 20
 * ms; each run calls CallManager.onTimerTick when at least 20 ms have passed and dispatches at
 * most the head event to the first EventTable entry whose cmdType and state match the event and
 * CallManager's sendState. The queue is shared between the main thread (add, clear) and the
 * executor thread (get, remove). While alive the service holds a partial wake lock, and on destroy
 * it posts message 100 to restartHandler, which starts it again.
 */
package com.telvozo.cloud.intercom.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.entity.EventPacket;
import com.telvozo.cloud.intercom.event.EventTable;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.core.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.linphone.c;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public class IntercomService extends Service implements c.f {

	// 事件队列
	private List<EventInfo>						eventQueue		= Collections.synchronizedList(new ArrayList<EventInfo>());
	/**
	 * Replaced by startCoreTimer, which onCreate calls and onStartCommand calls again when it
	 * flushes a backlog.
	 */
	private ScheduledThreadPoolExecutor			coreTimer;
	private PowerManager.WakeLock				wakeLock		= null;
	/**
	 * Starts at 0, so the first run always calls onTimerTick because elapsed time already exceeds
	 * 20 ms.
	 */
	private long								lastPollTime;
	/**
	 * Created during service construction on the main thread, so restarts run there after
	 * onDestroy has returned.
	 */
	private Handler								restartHandler	= new Handler() {
																	@Override
																	public void handleMessage(Message msg) {
																		super.handleMessage(msg);
																		int what = msg.what;
																		switch (what) {
																			case 100:
																				LogUtils.e("IntercomService",
																						"handleMessage(): illegal stop,restart");
																				Intent intent = new Intent();
																				intent.setClass(IntercomService.this,
																						IntercomService.class);
																				// Starting the service again runs onCreate, which
																				// rebuilds the timer and wake lock.
																				startService(intent);
																				break;
																		}
																	}
																};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void startCoreTimer() {
		LogUtils.i("IntercomService", "startCoreTimer()");
		if (coreTimer != null && !coreTimer.isShutdown()) {
			LogUtils.i("IntercomService", "startCoreTimer(): shut down exist executor");
			// shutdownNow interrupts a run in progress; waiting up to 1 s lets it finish before a
			// new executor starts, so two dispatchers rarely overlap.
			coreTimer.shutdownNow();
			try {
				coreTimer.awaitTermination(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			coreTimer = null;
		}
		// One thread means events are handled strictly one at a time in queue order.
		coreTimer = new ScheduledThreadPoolExecutor(1);
		Runnable coreRunnable = new Runnable() {
			@Override
			public void run() {
				long currentTime = SystemClock.elapsedRealtime();
				long delta = currentTime - lastPollTime;
				// Example: with runs at 0 ms and 19 ms, the second run skips the tick; the next
				// run at 39 ms ticks because 39 ≥ 20.
				if (delta >= 20) {
					CallManager.getInstance().onTimerTick();
					lastPollTime = currentTime;
				}

				if (eventQueue.size() == 0) {
				} else {
					try {
						// Only the head is taken per run, so at most 50 events per second are
						// dispatched.
						EventInfo info = eventQueue.get(0);
						int currentState = CallManager.getInstance().sendState;
						LogUtils.i("IntercomService", "startCoreTimer(): eventInfoSize = " + eventQueue.size()
								+ ",cmd = " + info.cmdType + ",state = " + currentState);
						boolean eventFinded = false;
						// Matching needs both cmdType and the current sendState; the first match
						// wins, and an event with no row for the current state is logged and
						// dropped.
						for (int i = 0; i < EventTable.entries.length; ++i) {
							if (info.cmdType == EventTable.entries[i].cmdType
									&& currentState == EventTable.entries[i].stateType) {
								eventFinded = true;
								EventPacket eventEntry = EventTable.entries[i];
								LogUtils.i("IntercomService", "startCoreTimer(): " + eventEntry.toString());
								// Catching here lets a failing handler still reach the removal
								// below, so one bad event cannot block the queue.
								try {
									eventEntry.listener.eventHandle(info);
								} catch (Exception e) {
									e.printStackTrace();
									LogUtils.e("IntercomService", "startCoreTimer(): Exception:" + e.getMessage());
								}
								break;
							}
						}
						if (!eventFinded) {
							LogUtils.e("IntercomService", "startCoreTimer(): notFindCmd: " + info.cmdType
									+ ",state=" + currentState);
						}
						// Removed whether it matched or failed; events are never retried.
						eventQueue.remove(0);
					} catch (Exception e) {
						// Without this catch an exception would end all later runs, because a
						// scheduleAtFixedRate task stops repeating once it throws.
						e.printStackTrace();
						LogUtils.e("IntercomService", "startCoreTimer(): tragic!!!");
					}
				}
			}
		};
		// First run after 20 ms, then every 20 ms measured from each scheduled start.
		coreTimer.scheduleAtFixedRate(coreRunnable, 20, 20, TimeUnit.MILLISECONDS);
	}

	@Override
	public void onCreate() {
		LogUtils.i("IntercomService", "onCreate()");
		super.onCreate();
		startCoreTimer();

		LogUtils.e("IntercomService", "acquireWakeLock()");
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running with the screen off; it is released in
			// onDestroy.
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
					"IntercomService");
			if (wakeLock != null) {
				wakeLock.acquire();
			}
		}

		// Only when CallManager.isServiceRunning reports org.linphone.b as not running is
		// org.linphone.a_2.a called with this service as both arguments; a RuntimeException there
		// is logged and onCreate continues.
		if (!CallManager.isServiceRunning(this, org.linphone.b.class.getName())) {
			try {
				org.linphone.a_2.a(this, this);
			} catch (RuntimeException e) {
				LogUtils.i("IntercomService", "onCreate(): exception message = " + e.getMessage());
			}
		}
	}

	@Override
	public void onDestroy() {
		LogUtils.i("IntercomService", "onDestroy()");
		super.onDestroy();
		if (coreTimer != null) {
			// Not awaited here, so a dispatch in progress may still finish after the service is
			// destroyed.
			coreTimer.shutdownNow();
		}
		LogUtils.e("IntercomService", "releaseWakeLock()");
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}

		Message msg = restartHandler.obtainMessage();
		msg.what = 100;
		// Sent on every destroy, so the service is restarted even after an explicit stopService.
		restartHandler.sendMessage(msg);
	}

	/**
	 * The c.f callbacks below all have empty bodies, so listener events are received and
	 * discarded.
	 */
	@Override
	public void onRegistrationStateChanged(LinphoneCore.RegistrationState state, String message) {

	}

	@Override
	public void tryingNewOutgoingCallButAlreadyInCall() {

	}

	@Override
	public void tryingNewOutgoingCallButCannotGetCallParameters() {

	}

	@Override
	public void tryingNewOutgoingCallButWrongDestinationAddress() {

	}

	@Override
	public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {

	}

	@Override
	public void onCallEncryptionChanged(LinphoneCall call, boolean encrypted, String authenticationToken) {

	}

	@Override
	public void onDisplayStatus(String message) {

	}

	@Override
	public void onGlobalStateChanged(LinphoneCore.GlobalState state, String message) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtils.i("IntercomService", "onStartCommand()");
		super.onStartCommand(intent, flags, startId);
		// Covers the null intent of a START_STICKY restart and starts that carry no extras:
		// nothing is queued.
		if (intent == null || intent.getExtras() == null) {
			return START_STICKY;
		}

		EventInfo info = (EventInfo) intent.getExtras().getSerializable("eventInfo");
		if (info != null) {
			// 队列积压时收到新的呼叫类事件：清空队列、重启定时器并改为261事件
			if (eventQueue.size() > 2 && (info.cmdType == 256
					|| info.cmdType == 273
					|| info.cmdType == 257)) {
				// Example: with three events waiting, an incoming 257 clears them, restarts the
				// timer and is queued as 261, becoming the only entry; with two waiting it is
				// queued unchanged as 257 after them.
				eventQueue.clear();
				// Restarting interrupts any handler running on the old executor before the
				// rewritten event is queued.
				startCoreTimer();
				info.cmdType = 261;
			}
			eventQueue.add(info);

			LogUtils.i("IntercomService", "onStartCommand(): " + info.toString());
			LogUtils.i("IntercomService",
					"onStartCommand(): current state = " + CallManager.getInstance().sendState);
		}

		return START_STICKY;
	}
}
