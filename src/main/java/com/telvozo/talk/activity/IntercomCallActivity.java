/*
 * Shows an incoming video-intercom call: it reads the call's EventInfo, opens the video stream,
 * rings and vibrates, then waits for the user to answer, unlock, snapshot, toggle video or hang
 * up. Button handlers send requests to IntercomManager, and the manager reports results through
 * the IntercomListener callbacks, each of which only posts a message code to mHandler so UI
 * changes run on the main thread. Shared flags such as isConnect, enableVideo, isVideoOn and
 * isFirstOpenVideo decide what changeView and onVideoStatusChange draw. A connectivity receiver
 * warns once about missing Wi-Fi and asks for a reconnect on later network changes. onDestroy
 * undoes what onCreate set up and terminates the call if hangup has not already done so.
 */
package com.telvozo.talk.activity;

import android.Manifest;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lantavia.alife.R;
import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.IntercomListener;
import com.telvozo.cloud.intercom.manager.IntercomManager;
import com.telvozo.talk.utils.AudioPlayer;
import com.telvozo.talk.utils.DialogUtils;

import java.io.File;
import java.util.ArrayList;

import org.linphone.VideoCallFragment;

/**
 * 可视对讲呼叫页
 *
 */
public class IntercomCallActivity extends FragmentActivity implements SensorEventListener, AudioManager.OnAudioFocusChangeListener, IntercomListener {
    private static final String TAG = IntercomCallActivity.class.getSimpleName();
    private Button mAnswer;
    private Button mHangup;
    private Context mContext;

    //接听挂断
    private Button mConnectHangup;
    //拍照
    private Button mSnapShot;
    //视频
    private Button mVideo;
    //免提
    private Button mSpeaker;
    //开锁
    private Button unlock;
    //默认图片
    private ImageView mDefaultImage;
    //wifi提示tv
    private TextView mTvNoWifi;
    //成功
    private static final int SUCCESS = 1;
    //open video success
    private static final int OPEN_VIDEO = 1;
    //close video success
    private static final int CLOSE_VIDEO = 2;
    //reconnect
    private static final int RECONNECT = 6;
    //video stopped
    private static final int VIDEO_CLOSE = 10;
    //answer success
    private static final int ANSWER_SUCCESS = 5;
    //开锁成功
    private static final int OPEN_SUCCESS = 3;
    //开锁失败
    private static final int OPEN_FAIL = 4;
    //网络连接错误
    private static final int NET_ERROR = 7;
    //网络差
    private static final int NET_BAD = 8;
    //网络状态
    private static final int NET_STATE = 9;

    //一秒延迟
    private static final int SHOW_DELAY = 1000;

    /**
     * Shared by screenOn, screenChange and screenOff; null means no lock is held, so each method
     * checks or resets it to null after releasing.
     */
    private PowerManager.WakeLock mIncallWakeLock;
    private SensorManager mSensorManager;

    private AudioManager mAudioManager;
    private Vibrator mVibrator;
    private EventInfo eventInfo;
    /**
     * Set to true in onCreate before the first changeView, so the speaker icon starts in the "on"
     * state; flipped only by onSpeakerChange.
     */
    private boolean enableSpeaker;
    /**
     * Copied from isVideoOn in onVideoStatusChange; gates the snapshot button, the placeholder
     * image, the video icon and whether NET_BAD and VIDEO_CLOSE messages are shown.
     */
    private boolean enableVideo = true;
    /**
     * CONNECTIVITY_ACTION is a sticky broadcast, so the first delivery arrives right after
     * registerReceiver and reports the current state; this flag makes that first delivery only
     * check for Wi-Fi instead of reconnecting.
     */
    private boolean isFirst = true;

    private VideoCallFragment videoCallFragment;
    /**
     * Becomes true only in startTalking; changeView uses it to swap the ringing buttons (answer,
     * hangup) for the in-call hangup button and to enable the speaker toggle.
     */
    private boolean isConnect;
    /**
     * Guards against calling IntercomManager.openAudioCall more than once per call.
     */
    private boolean isSoundOn;
    private boolean isMicroOn;
    /**
     * Starts true in onCreate and is changed by the OPEN_VIDEO and CLOSE_VIDEO handler cases and
     * by onAnswer; onVideoChange reads it to request the opposite state.
     */
    private boolean isVideoOn;
    /**
     * Created in initView with a 2000 ms duration; re-enables the snapshot button after each
     * capture.
     */
    private DelayTimer mDelayTimer;
    //快照列表
    private ArrayList<String> mSnaplist = new ArrayList<String>();
    //是否是 在对讲;
    private boolean isTalk = false;
    //退出标识
    private boolean mHangUpFlag;
    /**
     * Cleared by whichever of changeView, onAnswer or onVideoStatusChange first sees video
     * enabled. Trace: onCreate sets enableVideo true and calls changeView, which clears it, so in
     * the normal flow onAnswer's openVideoCall branch does not run.
     */
    private boolean isFirstOpenVideo = true;
    /**
     * Shown while ringing when the event carries a device name, hidden once talking starts.
     */
    private TextView mIntercomDeviceName;
    //网络变化时重连，首次仅提示是否为wifi
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        // Later broadcasts start a reconnect when either mobile or Wi-Fi reports connected; when
        // neither is up, nothing happens. The first broadcast only shows a dialog when Wi-Fi is
        // not connected.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isFirst) {
                String action = intent.getAction();
                Log.e(TAG, "onReceive, action " + action);
                //网络状态改变
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo mobileNet = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    NetworkInfo wifiNet = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                    // Example: mobile connected with Wi-Fi off gives true from the first line, and
                    // the |= keeps it true.
                    boolean isConnected = mobileNet != null && mobileNet.isConnected();
                    isConnected |= wifiNet != null && wifiNet.isConnected();

                    if (isConnected) {
                        // Each qualifying broadcast starts its own thread, so quick network flaps
                        // can run several reconnect calls at once.
                        new Thread(reconnectRunnable).start();
                    }
                }
            } else {
                String action = intent.getAction();
                // Cleared before the action check, so any first broadcast uses up the one-time
                // Wi-Fi warning.
                isFirst = false;
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo mobileinfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    boolean isWifiConnected = wifiInfo != null && wifiInfo.isConnected();
                    if (!isWifiConnected) {
                        DialogUtils.showIntercomMsgCenter(mContext, R.string.video_intercom_without_wifi);
                    }

                }
            }

        }
    };
    /**
     * Shared by all reconnect threads; it only logs the return code of reconnectIntercom.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            int ret = IntercomManager.reconnectIntercom();
            Log.i(TAG, "reconnectIntercom+Ret:" + ret);
        }
    };

    /**
     * Order matters: the window flags let the call show over the lock screen; the system services
     * must be fetched before startRinging uses mAudioManager and mVibrator; changeView runs last
     * to draw the initial ringing layout with isConnect false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | //
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mContext = this;
        eventInfo = (EventInfo) getIntent().getExtras().getSerializable("eventInfo");
        // Without the call's EventInfo the activity closes at once; onDestroy checks the same
        // field to skip cleanup of things that were never set up.
        if (eventInfo == null) {
            finish();
            return;
        }
        Log.i(TAG, "onCreate");
        //默认打开视频
        isVideoOn = true;
        // Video is requested before the layout exists, and isVideoOn is already true, so the first
        // video toggle asks to turn it off.
        IntercomManager.openVideoCall();
        initView();
        initBroadcast();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor proximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Unregistered in onDestroy; onSensorChanged does nothing with the readings.
        mSensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        enableSpeaker = true;
        screenOn();
        startRinging();
        changeView();
        // Transient audio focus is abandoned in onDestroy; focus change callbacks are ignored.
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        Toast.makeText(this, "呼叫住家号:" + eventInfo.neighStructure + "\n小区号:" + eventInfo.neighNo, Toast.LENGTH_SHORT).show();
    }

    /**
     * The listener is re-added on every resume; removing it first leaves a single registration as
     * long as removeListener drops the earlier entry. It is removed only in onDestroy, so
     * callbacks keep arriving while the activity is paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntercomManager.removeListener(this);
        IntercomManager.addListener(this);
    }

    /**
     * 初始化控件
     */
    public void initView() {
        setContentView(R.layout.activity_intercom_call);
        mAnswer = (Button) findViewById(R.id.answer);
        mHangup = (Button) findViewById(R.id.hangup);
        mSnapShot = (Button) findViewById(R.id.captureImage);
        mVideo = (Button) findViewById(R.id.video);
        mSpeaker = (Button) findViewById(R.id.speaker);
        mConnectHangup = (Button) findViewById(R.id.connecthangup);
        mDefaultImage = (ImageView) findViewById(R.id.defaultimage);
        mTvNoWifi = (TextView) findViewById(R.id.tv_no_wifi);
        mIntercomDeviceName = (TextView) findViewById(R.id.intercom_device_name);
        // The speaker toggle stays disabled until changeView runs with isConnect true.
        mSpeaker.setEnabled(false);
        mDelayTimer = new DelayTimer(2000, 500);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setCustomView(R.layout.ui_actionbar);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            ImageButton btnBack = (ImageButton) actionBar.getCustomView().findViewById(R.id.actionbar_back);
            // The back button in the custom action bar is hidden, but its click handler still ends
            // the call.
            btnBack.setVisibility(View.INVISIBLE);
            btnBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hangup();
                }
            });
            TextView textView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title_textview);
            textView.setText(R.string.visualIntercom);
        }
        // FragmentTransaction.commit is asynchronous, so the video fragment's view may not exist
        // yet when onCreate continues.
        videoCallFragment = new VideoCallFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.display, videoCallFragment);
        fragmentTransaction.commit();
        unlock = (Button) findViewById(R.id.unlock);

    }

    /**
     * 初始化广播接收
     */
    private void initBroadcast() {

        IntentFilter networkIntentFilter = new IntentFilter();
        networkIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, networkIntentFilter);
    }

    /**
     * 改变视图
     */
    private void changeView() {
        // Ringing (isConnect false): answer and hangup are visible, the in-call hangup is hidden
        // and the speaker is disabled; talking reverses all four.
        mConnectHangup.setVisibility(isConnect ? View.VISIBLE : View.INVISIBLE);
        mHangup.setVisibility(isConnect ? View.INVISIBLE : View.VISIBLE);
        mAnswer.setVisibility(isConnect ? View.INVISIBLE : View.VISIBLE);
        mSpeaker.setEnabled(isConnect);


        // The speaker icon is only redrawn once connected, because the button is disabled before
        // that.
        if (isConnect) {
            Drawable topDrawable = getResources().getDrawable((enableSpeaker) ? R.mipmap.btn_speaker_on : R.mipmap.btn_speaker_off);
            topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
            mSpeaker.setCompoundDrawables(null, topDrawable, null, null);
        }//end isConnect

        mSnapShot.setEnabled(enableVideo);
        if (!enableVideo) {
            mDefaultImage.setVisibility(View.VISIBLE);
        } else {
            // On the first enabled pass the placeholder image is hidden after SHOW_DELAY (1000 ms)
            // through a main-thread Handler; later passes resume the fragment and hide it at once.
            if (isFirstOpenVideo) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDefaultImage.setVisibility(View.GONE);
                    }
                }, SHOW_DELAY);

                isFirstOpenVideo = false;
            } else {
                videoCallFragment.onResume();
                mDefaultImage.setVisibility(View.GONE);
            }
        }//end else

        Drawable topDrawable = getResources().getDrawable((enableVideo) ? R.mipmap.btn_video_on : R.mipmap.btn_video_off);
        topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
        mVideo.setCompoundDrawables(null, topDrawable, null, null);
    }

    /**
     * 免提
     *
     * @param view
     */
    public void onSpeakerChange(View view) {
        // Turning the speaker off also routes audio to the earpiece and switches to a call mode
        // (MODE_IN_COMMUNICATION from API 21, MODE_IN_CALL below); turning it on only calls
        // setSpeakerphoneOn(true) and leaves the mode as it was.
        enableSpeaker = !enableSpeaker;
        Drawable topDrawable = getResources().getDrawable((enableSpeaker) ? R.mipmap.btn_speaker_on : R.mipmap.btn_speaker_off);
        topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
        mSpeaker.setCompoundDrawables(null, topDrawable, null, null);
        mAudioManager.setSpeakerphoneOn(enableSpeaker);
        if (!enableSpeaker) {
            mAudioManager.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            }
        }
    }


    /**
     * 拍照
     *
     * @param view
     */
    public void onSnapImage(View view) {
        // At most five captures per call; the list is cleared only in onDestroy.
        int mSnapMaxNum = 5;
        if (mSnaplist.size() >= mSnapMaxNum) {
            DialogUtils.showIntercomMsgCenter(mContext, R.string.snapimage_max);
        } else {
            String sdcardRootDir = Environment.getExternalStorageDirectory().getPath();
            // The file name is the current time in milliseconds, for example <storage
            // root>/<millis>.jpg, so two captures in the same millisecond would share a path.
            String fullImgPath = sdcardRootDir + File.separator + System.currentTimeMillis() + ".jpg";
            IntercomManager.snapShot(fullImgPath);
            // The button stays disabled until DelayTimer finishes 2 s later.
            mSnapShot.setEnabled(false);
            mDelayTimer.start();
            if (fullImgPath != null) {
                // The path is recorded and success is shown as soon as snapShot returns, so each
                // tap counts toward the limit of five.
                mSnaplist.add(fullImgPath);
                DialogUtils.showIntercomMsgCenter(mContext, R.string.snapimage_success);
            } else {
                DialogUtils.showIntercomMsgCenter(mContext, R.string.snapimage_failed);
            }
        }

    }

    /**
     * 解锁
     *
     * @param view
     */
    public void onUnlock(View view) {
        Log.i(TAG, "unlock");
        // Stays disabled after a successful unlock; only onAnswer or the OPEN_FAIL message enables
        // it again.
        unlock.setEnabled(false);
        DialogUtils.showIntercomMsgCenter(mContext, R.string.unlocking);
        IntercomManager.openDoor();
    }

    /**
     * 接听
     *
     * @param view
     */
    public void onAnswer(View view) {
        boolean permission = true;
        // Only checks RECORD_AUDIO; when it is missing, a dialog is shown and the call is not
        // answered, and no permission request is made here.
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            permission = true;
        } else {
            permission = false;
        }
        if (!permission) {
            DialogUtils.showIntercomMsgCenter(mContext, R.string.no_record_permission);
        } else {
            unlock.setEnabled(true);
            Log.d(TAG, "onAnswer");
            // The talking layout is not shown here; it appears only when answerAck reports success
            // and the handler runs startTalking.
            isTalk = true;
            enableVideo = true;
            isVideoOn = true;
            if (enableVideo && isFirstOpenVideo) {
                IntercomManager.openVideoCall();
                isFirstOpenVideo = false;
            }
            IntercomManager.answerCall();

        }//end permission
    }

    /**
     * 挂断
     */
    private void hangup() {
        Log.d(TAG, "hangup");
        // The flag is set before finish so onDestroy does not terminate the call a second time.
        mHangUpFlag = true;
        IntercomManager.terminateCall();
        finish();
    }

    /**
     * 挂断按钮
     *
     * @param view
     */
    public void onHangUp(View view) {
        hangup();
    }

    /**
     * 取消接听
     *
     * @param view
     */
    public void onAnswerHangUp(View view) {
        // The in-call hangup button ends the call the same way as the ringing hangup button.
        hangup();
    }

    /**
     * 视频改变
     *
     * @param view
     */
    public void onVideoChange(View view) {
        //判断摄像头是否打开?
        if (!isVideoOn) {
            IntercomManager.videoChange(true);
        } else {
            IntercomManager.videoChange(false);
        }
    }

    /**
     * 改变视频的状态
     */
    private void onVideoStatusChange() {
        // On the first enable this also opens the video call and resumes the fragment. It then
        // updates the icon, the placeholder and the snapshot button to match enableVideo.
        enableVideo = isVideoOn;
        if (enableVideo && isFirstOpenVideo) {
            IntercomManager.openVideoCall();
            videoCallFragment.onResume();
            isFirstOpenVideo = false;
        }
        Drawable topDrawable = getResources().getDrawable((enableVideo) ? R.mipmap.btn_video_on : R.mipmap.btn_video_off);
        topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
        mVideo.setCompoundDrawables(null, topDrawable, null, null);
        if (!enableVideo) {
            mDefaultImage.setVisibility(View.VISIBLE);
        } else {
            mDefaultImage.setVisibility(View.GONE);
        }
        mSnapShot.setEnabled(enableVideo);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the early return in onCreate, where none of the timer, sensor, receiver or audio
        // setup happened.
        if (eventInfo == null) {
            // onCreate finished early, nothing was set up
            return;
        }
        mDelayTimer.cancel();
        // Covers closes not started by hangup, such as rcvHangUp calling finish: hangup then still
        // calls terminateCall.
        if (!mHangUpFlag) {
            hangup();
        }
        stopRinging();
        screenOff();
        IntercomManager.removeListener(this);
        mSensorManager.unregisterListener(this);
        mAudioManager.abandonAudioFocus(this);
        // Pairs with initBroadcast, which only ran when eventInfo was present.
        unregisterReceiver(networkReceiver);
        mSnaplist.clear();
        DialogUtils.dismissDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back ends the call and consumes the key, so the activity never closes without
            // hanging up.
            case KeyEvent.KEYCODE_BACK:
                hangup();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    @SuppressWarnings("deprecation")
    private void screenOn() {
        if (mIncallWakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mIncallWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "incall");
        }

        mIncallWakeLock.acquire();
        mIncallWakeLock.release();
        mIncallWakeLock = null;
    }

    /**
     * Releases whatever lock screenChange(true) left held.
     */
    private void screenOff() {
        if (mIncallWakeLock != null) {
            mIncallWakeLock.release();
            mIncallWakeLock = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    /**
     * A proximity screen-off lock turns the display off while something is near the sensor, for as
     * long as the lock is held; startTalking acquires it and screenOff releases it in onDestroy.
     */
    @SuppressWarnings("deprecation")
    private void screenChange(boolean on) {
        if (on) {
            if (mIncallWakeLock == null) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                mIncallWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "leelencloud");
            }
            if (mIncallWakeLock != null) {
                mIncallWakeLock.acquire();
            }
        } else if (mIncallWakeLock != null) {
            mIncallWakeLock.release();
            mIncallWakeLock = null;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * 开始响铃振铃
     */
    private void startRinging() {
        Log.i(TAG, "eventInfo.deviceName:" + eventInfo.deviceName);
        if (eventInfo.deviceName != null) {
            mIntercomDeviceName.setVisibility(View.VISIBLE);
            mIntercomDeviceName.setText(eventInfo.deviceName);

        }
        //获取铃声模式
        int mode = mAudioManager.getRingerMode();
        Log.d(TAG, "startRinging mode is " + mode);

        //静音或震动模式下不响铃
        if (mode != AudioManager.RINGER_MODE_SILENT && mode != AudioManager.RINGER_MODE_VIBRATE) {
            if ((mode == AudioManager.RINGER_MODE_VIBRATE || mode == AudioManager.RINGER_MODE_NORMAL) && mVibrator != null) {
                // Starts with no delay, vibrates 1000 ms, pauses 1000 ms; repeat index 1 loops
                // from the second entry, so it continues 1 s on and 1 s off until cancel.
                long[] patern = {0, 1000, 1000};
                mVibrator.vibrate(patern, 1);
            }
            mAudioManager.setMode(AudioManager.MODE_RINGTONE);
            String mRingerUri = Settings.System.DEFAULT_RINGTONE_URI.toString();
            AudioPlayer.getInstance().start(this, mRingerUri, AudioManager.STREAM_RING, true);
        }
    }

    /**
     * 停止振铃
     */
    private void stopRinging() {
        // Runs from startTalking and again from onDestroy; mVibrator is nulled after cancel, so
        // the second call skips it. Resetting to MODE_NORMAL in onDestroy also undoes the call
        // mode set by startTalking.
        AudioPlayer.getInstance().stop();
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        Log.d(TAG, "stopRinging");
    }

    /**
     * 开始说话
     */
    private void startTalking() {
        // isConnect must be true before changeView so the layout flips; stopRinging runs before
        // the mode is set below, because it resets the mode to MODE_NORMAL.
        isConnect = true;
        stopRinging();
        mIntercomDeviceName.setVisibility(View.GONE);
        changeView();
        screenChange(true);
        if (!isSoundOn) {//声音不在开启
            IntercomManager.openAudioCall();
            isSoundOn = true;
        }
        if (!isMicroOn) {
            isMicroOn = true;

        }
        // Speakerphone is forced on whatever the toggle says; enableSpeaker starts true, so the
        // icon matches unless it was toggled while ringing.
        if (!mAudioManager.isSpeakerphoneOn()) {
            mAudioManager.setSpeakerphoneOn(true); // 保持扬声器有声音
        }
        mAudioManager.setRouting(AudioManager.MODE_NORMAL, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
        }
    }

    @Override
    public void onError(String msg) {

    }

    @Override
    public void callSuccess(EventInfo eventInfo) {

    }

    @Override
    public void openAck(int result) {
        // SUCCESS (1) compares callback results, while OPEN_SUCCESS and the other codes are
        // handler message codes; any result other than 1 counts as a failure.
        if (result == SUCCESS) {
            mHandler.sendEmptyMessage(OPEN_SUCCESS);
        } else {
            mHandler.sendEmptyMessage(OPEN_FAIL);
        }
    }

    @Override
    public void answerAck(int result) {
        // A failed answer is shown as a network error and the ringing layout stays.
        if (result == SUCCESS) {
            mHandler.sendEmptyMessage(ANSWER_SUCCESS);
        } else {
            mHandler.sendEmptyMessage(NET_ERROR);
        }
    }

    @Override
    public void rcvHangUp(int result) {
        finish();
    }

    @Override
    public void hangupReasonAck(String reason) {

    }

    @Override
    public void monitorSuccess(int openResult) {

    }

    @Override
    public void monitorSuccess(int openOrclose, boolean isInhome, boolean openAccompany) {

    }

    @Override
    public void reconnectAck(int reconnectResult) {

        Log.i(TAG, "reconnectAck:" + reconnectResult);
        // Success resumes the video fragment through the RECONNECT message.
        if (reconnectResult == SUCCESS) {

            mHandler.sendEmptyMessage(RECONNECT);
        } else {
            mHandler.sendEmptyMessage(NET_ERROR);
        }
    }

    @Override
    public void networkErr(int errorCode) {
        // The error code is only logged; the user sees the generic network error dialog.
        Log.i(TAG, "networkErr:" + errorCode);
        mHandler.sendEmptyMessage(NET_ERROR);
    }

    @Override
    public void rcvHookNotify(String result) {

    }

    @Override
    public void rcvFirstVideo() {

    }

    @Override
    public void playFirstVideo() {

    }

    @Override
    public void openVideoAck(int result) {
        // Posting to mHandler moves the UI update onto the main thread that created the handler.
        if (result == SUCCESS) {
            mHandler.sendEmptyMessage(OPEN_VIDEO);
        } else {
            mHandler.sendEmptyMessage(NET_ERROR);
        }
    }

    @Override
    public void closeVideoAck(int result) {
        if (result == SUCCESS) {
            mHandler.sendEmptyMessage(CLOSE_VIDEO);
        } else {
            mHandler.sendEmptyMessage(NET_ERROR);
        }
    }

    @Override
    public void networkBadAck() {

        // Shown only while video is enabled or after answering.
        mHandler.sendEmptyMessage(NET_BAD);
    }

    @Override
    public void videoStopAck() {
        mHandler.sendEmptyMessage(VIDEO_CLOSE);
    }

    @Override
    public void netStateAck() {
        // NET_STATE is posted but the handler does nothing with it.
        mHandler.sendEmptyMessage(NET_STATE);
    }

    @Override
    public void cameraOffline() {

    }

    @Override
    public void wanLoginoutAck() {

    }

    @Override
    public void houseChangeAck(byte[] result) {

    }

    /**
     * handler
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Values overlap across domains: OPEN_VIDEO equals SUCCESS (1), but msg.what only ever
            // holds message codes, so the cases do not clash.
            switch (msg.what) {
                case OPEN_VIDEO:
                    // A video-open ack also hides the no-Wi-Fi hint before the view state is
                    // refreshed.
                    isVideoOn = true;
                    mTvNoWifi.setVisibility(View.GONE);
                    DialogUtils.showIntercomMsgCenter(mContext, R.string.intercom_video_open);
                    onVideoStatusChange();
                    break;
                case CLOSE_VIDEO:
                    isVideoOn = false;
                    DialogUtils.showIntercomMsgCenter(mContext, R.string.intercom_video_close);
                    onVideoStatusChange();
                    break;
                case ANSWER_SUCCESS:
                    startTalking();
                    break;
                /**
                 * 开锁
                 */
                case OPEN_SUCCESS:
                    DialogUtils.showIntercomMsgCenter(mContext, R.string.intercom_talk_unlock_success);
                    // Sends an "openDoor_callback" broadcast with type "1" to any registered
                    // receiver, in addition to the dialog.
                    Intent intentBroad = new Intent();
                    intentBroad.setAction("openDoor_callback");
                    intentBroad.putExtra("type", "1");
                    IntercomCallActivity.this.sendBroadcast(intentBroad);
                    break;
                case OPEN_FAIL:
                    DialogUtils.showIntercomMsgCenter(mContext, R.string.unlock_failed);
                    // Enables the unlock button again so the user can retry.
                    unlock.setEnabled(true);
                    break;
                case RECONNECT:
                    videoCallFragment.onResume();
                    break;
                case NET_ERROR:
                    DialogUtils.showIntercomMsgCenter(mContext, R.string.intercom_net_error);
                    break;
                case NET_BAD:
                    // Suppressed while ringing with video off, since nothing visible depends on
                    // the connection then.
                    if (enableVideo || isTalk) {
                        DialogUtils.showIntercomMsgCenter(mContext, R.string.intercom_net_bad);
                    }
                    break;
                case VIDEO_CLOSE:
                    if (enableVideo) {
                        DialogUtils.showIntercomMsgCenter(mContext, R.string.intercom_video_stop);
                    }
                    break;
                case NET_STATE:
                    //网络状态 获取
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 拍照后延迟恢复拍照按钮
     */
    private class DelayTimer extends CountDownTimer {
        public DelayTimer(long duration, long interval) {
            super(duration, interval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Matches the button to enableVideo after the 2 s wait, so if video was turned off
            // during the countdown the button stays disabled.
            if (enableVideo) {
                mSnapShot.setEnabled(true);
            } else {
                mSnapShot.setEnabled(false);
            }
        }
    }
}
