/*
 * Plays short sounds through one static MediaPlayer created with the singleton and shared by all
 * calls. Both start overloads follow the same order: stop, reset to idle, set the stream type, set
 * the source, prepare, then start, as MediaPlayer's state rules require. The resource overload
 * plays once; the path overload can loop and falls back to the RingtoneManager ringtone if the
 * path fails. After release() the shared player is not recreated.
 */
package com.telvozo.talk.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

public class AudioPlayer {
    private static final String TAG = "audioplayer";
    private static MediaPlayer mMediaPlayer;
    private static OnCompletionListener mCompletionListener;
    private static OnErrorListener mErrorListener;

    private static AudioPlayer mInstance = null;
    private long mLastClock = 0;

    private AudioPlayer() {
    }

    /**
     * synchronized ensures the player and listeners are built only once, on the first call.
     */
    public final static synchronized AudioPlayer getInstance() {
        if (mInstance == null) {
            mInstance = new AudioPlayer();
            init();
        }
        return mInstance;
    }

    private static void init() {
        mCompletionListener = new OnCompletionListener() {

            public void onCompletion(MediaPlayer mp) {
                Log.d(TAG, "MediaPlayer onCompletion");
            }

        };
        mErrorListener = new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int arg1, int arg2) {
                Log.d(TAG, "MediaPlayer mp arg1=" + arg1 + "; arg2=" + arg2);
                // reset returns the player to idle so the next start can set a source. Returning
                // false makes MediaPlayer also invoke the completion listener.
                mp.reset();
                return false;
            }
        };
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
    }

    /**
     * 返回播放状态
     */
    public boolean isPlaying() {
        // Throws IllegalStateException once release() has run.
        return mMediaPlayer.isPlaying();
    }

    public void stop() {
        //避免重复调用,检查状态
        if (mMediaPlayer.isPlaying()) {
            try {
                // Any exception from stop is swallowed.
                mMediaPlayer.stop();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The player is not recreated afterwards, so every other method on this instance will then
     * fail.
     */
    public void release() {
        mMediaPlayer.stop();
        mMediaPlayer.release();
    }

    /**
     * 默认响铃
     *
     * @param context
     * @param id          资源id, 例如:R.raw.notify
     * @param streamType  例如： AudioManager.STREAM_RING
     */
    public void start(Context context, int id, int streamType) {
        AssetFileDescriptor fd = null;
        try {
            fd = context.getResources().openRawResourceFd(id);
            if (fd != null) {
                try {
                    // stop throws in states such as idle. That is logged, and the following reset
                    // brings any state back to idle.
                    mMediaPlayer.stop();
                } catch (Exception e) {
                    Log.e(TAG, "stop " + e.toString());
                }

                mMediaPlayer.reset();
                mMediaPlayer.setAudioStreamType(streamType);
                // The offset and length select the resource's region inside the package file.
                mMediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());

                mMediaPlayer.prepare();
                // A resource sound always plays once.
                mMediaPlayer.setLooping(false);
                mMediaPlayer.start();
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            try {
                if (fd != null) {
                    // MediaPlayer keeps its own reference to the descriptor once setDataSource
                    // returns, so closing fd here does not stop playback.
                    fd.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 可设置不同铃声
     *
     * @param context
     * @param ringPath    路径
     * @param streamType 例如： AudioManager.STREAM_RING
     * @param isLoop        例如： true:循环播放
     */
    public void start(Context context, String ringPath, int streamType, boolean isLoop) {
        // A null path leaves current playback untouched.
        if (ringPath == null)
            return;
        try {
            mMediaPlayer.stop();
        } catch (Exception e) {
            Log.e(TAG, "stop " + e.toString());
        }
        try {

            Uri ringFileUri = Uri.parse(ringPath);
            mMediaPlayer.reset();
            mMediaPlayer.setAudioStreamType(streamType);
            mMediaPlayer.setDataSource(context, ringFileUri);
            mMediaPlayer.prepare();
            mMediaPlayer.setLooping(isLoop);
            mMediaPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, e.toString());

            // 播放失败时改用默认铃声
            Uri ringFileUri = RingtoneManager.getValidRingtoneUri(context);
            mMediaPlayer.reset();
            mMediaPlayer.setAudioStreamType(streamType);
            try {
                mMediaPlayer.setDataSource(context, ringFileUri);
                mMediaPlayer.prepare();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return;
            }

            mMediaPlayer.setLooping(isLoop);
            mMediaPlayer.start();
        }
    }

}
