/*
 * Plays a video into this view's SurfaceTexture through a MediaPlayerInterface, creating an
 * ExoMediaPlayer when none was supplied, and tracks playback with a small state machine. Setting a
 * data source resets the player, attaches any surface that is already available and starts
 * asynchronous preparation. play() only takes effect once a source is set, preparation has
 * finished, the view is visible and its surface exists. An early play() is remembered, and the
 * prepared callback or onSurfaceTextureAvailable calls play() again when its own condition is met.
 * While playing, a timer posts position updates to the UI thread every 50 ms, and player callbacks
 * update the state before being forwarded to the listeners registered here.
 */
package com.weibo.cd.base.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.weibo.cd.base.media.MediaPlayerInterface;
import com.weibo.cd.base.media.exo.ExoMediaPlayer;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class TextureVideoView extends ScalableTextureView implements TextureView.SurfaceTextureListener {

    private final static String TAG = "TextureVideoView";

    /**
     * Null until setDataSource creates one or setMediaPlayer supplies one; release() sets it back
     * to null, so the next setDataSource builds a fresh ExoMediaPlayer.
     */
    private MediaPlayerInterface mMediaPlayer;
    private Timer mTimer;

    /**
     * When false, the prepared callback does not start playback even if play() was requested
     * early; an explicit play() after preparation still starts it.
     */
    private boolean mStartWhenReady = true;
    /**
     * Stored so that setDataSource applies the same volume again after initPlayer has reset or
     * created the player.
     */
    private float mVolume = 1;
    private float mVideoWidth, mVideoHeight;
    /**
     * When set, this replaces View.isShown() as the visibility test in play().
     */
    private VisibilitySensor mVisibilitySensor;
    // 状态标示量
    private volatile boolean mIsDataSourceSet;
    private volatile boolean mIsVideoPrepared;
    /**
     * True between onSurfaceTextureAvailable and onSurfaceTextureDestroyed.
     */
    private volatile boolean mIsViewAvailable;
    // 调用了play方法
    private volatile boolean mIsPlayCalled;

    /**
     * Held so initPlayer can attach a surface to a player that is created after the texture became
     * available; null again once the texture is destroyed.
     */
    private SurfaceTexture mSurfaceTexture;

    public TextureVideoView(Context context) {
        super(context);
        initView();
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TextureVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        setScaleType(ScaleType.CENTER_CROP);
        setRotation(0);
        // Routing surface events to this view is what sets mIsViewAvailable and resumes a pending
        // play().
        setSurfaceTextureListener(this);
    }

    public void setVisibilitySensor(VisibilitySensor visibilitySensor) {
        mVisibilitySensor = visibilitySensor;
    }

    public void setMediaPlayer(MediaPlayerInterface mediaPlayer) {
        mMediaPlayer = mediaPlayer;
    }

    public MediaPlayerInterface getMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * Reuses an existing player after reset() instead of creating another, and clears the prepared
     * flag, the play request and the state so a request made for the previous source does not
     * auto-start the new one; mIsDataSourceSet is set by the caller afterwards.
     */
    private void initPlayer() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new ExoMediaPlayer(getContext());
        }else {
            mMediaPlayer.reset();
        }
        if (mSurfaceTexture != null){
            // Each call wraps the current texture in a new Surface.
            Surface surface = new Surface(mSurfaceTexture);
            mMediaPlayer.setSurface(surface);
        }
        mIsVideoPrepared = false;
        mIsPlayCalled = false;
        mState = State.UNINITIALIZED;
    }

    /**
     * On IOException the message is only logged and prepare() is not reached.
     */
    public void setDataSource(String path) {
        initPlayer();
        try {
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.setVolume(mVolume, mVolume);
            mIsDataSourceSet = true;
            prepare();
        } catch (IOException e) {
            log(e.getMessage());
        }
    }

    public void setDataSource(Context context, Uri uri) {
        initPlayer();
        try {
            mMediaPlayer.setDataSource(context, uri);
            mMediaPlayer.setVolume(mVolume, mVolume);
            mIsDataSourceSet = true;
            prepare();
        } catch (IOException e) {
            log(e.getMessage());
        }
    }

    public void setVolume(float volume) {
        mVolume = volume;
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    public float getVolume() {
        return mVolume;
    }

    /**
     * Returns 0 with no player or before preparation, so progress reports made while loading read
     * 0.
     */
    public int getCurrentPosition() {
        if (mMediaPlayer != null && mIsVideoPrepared) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mIsVideoPrepared && mMediaPlayer.isPlaying();
    }

    public void setStartWhenReady(boolean startWhenReady) {
        mStartWhenReady = startWhenReady;
    }

    /**
     * Listeners are installed again for every new source; each one updates this view's flags and
     * state, then forwards the event. Any exception from this setup or from prepareAsync is only
     * logged, and mIsVideoPrepared stays false.
     */
    private void prepare() {
        try {
            mMediaPlayer.setOnPreparedListener(mp -> {
                mIsVideoPrepared = true;
                // Auto-start happens only if play() was requested earlier, and it goes through
                // every check in play() again, including visibility.
                if (mStartWhenReady && mIsViewAvailable && mIsPlayCalled) {
                    play();
                }
                if (mPreparedListener != null) {
                    mPreparedListener.onPrepared(mp);
                }
            });

            mMediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
                mVideoWidth = width;
                mVideoHeight = height;
                // Passes the reported size to the scaling base class; a 1920x1080 stream yields
                // setContentSize(1920, 1080).
                setContentSize(mVideoWidth, mVideoHeight);
                if (mChangedListener != null) {
                    mChangedListener.onVideoSizeChanged(mp, width, height);
                }
            });

            mMediaPlayer.setOnCompletionListener(mp -> {
                // END makes the next play() seek to 0 and restart.
                mState = State.END;
                cancelTimer();
                if (mCompletionListener != null) {
                    mCompletionListener.onCompletion(mp);
                }
            });

            mMediaPlayer.setOnInfoListener((mp, arg1, arg2) -> {
                if (mInfoListener != null) {
                    mInfoListener.onInfo(mp, arg1, arg2);
                }
                // Returning true marks the info event as handled whether or not a listener is set.
                return true;
            });

            mMediaPlayer.setOnErrorListener((mp, arg1, arg2) -> {
                // Clearing both flags makes play, pause and stop return at their first check until
                // a new data source is set.
                mIsVideoPrepared = false;
                mIsDataSourceSet = false;
                mState = State.ERROR;
                mMediaPlayer.reset();
                if (mErrorListener != null) {
                    mErrorListener.onError(mp, arg1, arg2);
                }
                return true;
            });

            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            log(e.getMessage());
        }
    }

    public State getState() {
        return mState;
    }

    public boolean isDataSourceSet() {
        return mIsDataSourceSet;
    }

    public boolean isVideoPrepared() {
        return mIsVideoPrepared;
    }

    /**
     * Cancels any running timer first so only one keeps reporting; a cancelled Timer cannot be
     * scheduled again, so a new one is created each time.
     */
    private void startTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer threads are not the UI thread; View.post moves the listener call onto it.
                post(() -> reportProgress());
            }

            private void reportProgress() {
                if (mProgressUpdateListener != null) {
                    mProgressUpdateListener.onProgressUpdate(mMediaPlayer, getCurrentPosition());
                }
            }
        }, 0, 50);
    }

    /**
     * Only cancels; mTimer stays non-null, and startTimer copes with that by creating a new Timer.
     */
    private void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * Checks run in this order, and mIsPlayCalled is set right after the data-source check, so a
     * call rejected for preparation, visibility or surface is remembered. Example: play() before
     * preparation returns at the prepared check with mIsPlayCalled true, and the prepared listener
     * later calls play() again.
     */
    public void play() {
        if (!mIsDataSourceSet) {
            log("play() was called but data source was not set.");
            return;
        }
        mIsPlayCalled = true;
        if (!mIsVideoPrepared) {
            log("play() was called but video is not prepared yet, waiting.");
            return;
        }
        if (mVisibilitySensor != null ? !mVisibilitySensor.isVisible() : !isShown()) {
            log("play() was called but view is not visible yet, waiting.");
            return;
        }
        if (!mIsViewAvailable) {
            log("play() was called but view is not available yet, waiting.");
            return;
        }
        if (mState == State.ERROR) {
            log("play() was called but video already error, waiting.");
            return;
        }
        if (mState == State.PLAY) {
            log("play() was called but video is already playing.");
            return;
        }
        if (mState == State.PAUSE) {
            log("play() was called but video is paused, resuming.");
            mState = State.PLAY;
            mMediaPlayer.start();
            startTimer();
            return;
        }
        // A finished or stopped video restarts from position 0.
        if (mState == State.END || mState == State.STOP) {
            log("play() was called but video already ended, starting over.");
            mState = State.PLAY;
            mMediaPlayer.seekTo(0);
            mMediaPlayer.start();
            startTimer();
            return;
        }
        // Reached from UNINITIALIZED, the state initPlayer sets for a new source.
        mState = State.PLAY;
        mMediaPlayer.start();
        startTimer();
    }

    public void pause() {
        if (!mIsDataSourceSet) {
            log("pause() was called but data source was not set.");
            return;
        }
        if (!mIsVideoPrepared) {
            log("pause() was called but video is not prepared yet, waiting.");
            return;
        }
        if (mState == State.ERROR) {
            log("pause() was called but video already error.");
            return;
        }
        if (mState == State.PAUSE) {
            log("pause() was called but video already paused.");
            return;
        }
        if (mState == State.STOP) {
            log("pause() was called but video already stopped.");
            return;
        }
        // From END this moves to PAUSE, so a later play() resumes without seeking to 0.
        mState = State.PAUSE;
        cancelTimer();
        mMediaPlayer.pause();
    }

    /**
     * Stop is pause plus a seek to 0; the player stays prepared, so play() can restart without a
     * new source.
     */
    public void stop() {
        if (!mIsDataSourceSet) {
            log("stop() was called but data source was not set.");
            return;
        }
        if (!mIsVideoPrepared) {
            log("stop() was called but video is not prepared yet, waiting.");
            return;
        }
        if (mState == State.ERROR) {
            log("pause() was called but video already error.");
            return;
        }
        if (mState == State.STOP) {
            log("stop() was called but video already stopped.");
            return;
        }
        mState = State.STOP;
        cancelTimer();
        mMediaPlayer.pause();
        mMediaPlayer.seekTo(0);
    }

    /**
     * Keeps the player instance for reuse, unlike release(); the pending play request is cleared
     * by initPlayer on the next source.
     */
    public void reset() {
        mIsVideoPrepared = false;
        mIsDataSourceSet = false;
        mState = State.UNINITIALIZED;
        if (mMediaPlayer != null) {
            cancelTimer();
            mMediaPlayer.reset();
        }
    }

    /**
     * After this, setDataSource creates a new ExoMediaPlayer even if a custom player was supplied
     * earlier through setMediaPlayer.
     */
    public void release() {
        mIsVideoPrepared = false;
        mIsDataSourceSet = false;
        mState = State.UNINITIALIZED;
        if (mMediaPlayer != null) {
            cancelTimer();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Applies only to the current player; a player created later by initPlayer does not get this
     * setting.
     */
    public void setLooping(boolean looping) {
        if (mMediaPlayer != null){
            mMediaPlayer.setLooping(looping);
        }
    }

    /**
     * Ignored without a player or before preparation.
     */
    public void seekTo(int time) {
        if (mMediaPlayer != null && mIsVideoPrepared) {
            mMediaPlayer.seekTo(time);
        }
    }

    public int getDuration() {
        if (mMediaPlayer != null && mIsVideoPrepared) {
            return mMediaPlayer.getDuration();
        }
        return 0;
    }

    /**
     * Null or empty messages, such as those of an exception without a message, are dropped.
     */
    private void log(String log) {
        if (!TextUtils.isEmpty(log)) Log.d(TAG, log);
    }

    private MediaPlayerInterface.OnVideoSizeChangedListener mChangedListener;
    private MediaPlayerInterface.OnCompletionListener mCompletionListener;
    private MediaPlayerInterface.OnPreparedListener mPreparedListener;
    private MediaPlayerInterface.OnErrorListener mErrorListener;
    private MediaPlayerInterface.OnInfoListener mInfoListener;
    private OnProgressUpdateListener mProgressUpdateListener;
    /**
     * Null until initPlayer first runs, so getState() returns null before any data source is set.
     */
    private State mState;


    public void setOnVideoSizeChangedListener(MediaPlayerInterface.OnVideoSizeChangedListener listener) {
        mChangedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayerInterface.OnCompletionListener listener) {
        mCompletionListener = listener;
    }

    public void setOnPreparedListener(MediaPlayerInterface.OnPreparedListener listener) {
        mPreparedListener = listener;
    }

    public void setOnErrorListener(MediaPlayerInterface.OnErrorListener listener) {
        mErrorListener = listener;
    }

    public void setOnInfoListener(MediaPlayerInterface.OnInfoListener listener) {
        mInfoListener = listener;
    }

    public void setOnProgressUpdateListener(OnProgressUpdateListener listener) {
        mProgressUpdateListener = listener;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        log("onSurfaceTextureAvailable:" + mState + " " + mMediaPlayer);
        // With a player, the surface is attached now. The texture is always kept for initPlayer
        // to wrap.
        if (mMediaPlayer != null) {
            mSurfaceTexture = surface;
            Surface mSurface = new Surface(surface);
            mMediaPlayer.setSurface(mSurface);
        }else {
            mSurfaceTexture = surface;
        }
        mIsViewAvailable = true;
        // Resumes a play() that was waiting for the surface.
        if (mIsDataSourceSet && mIsVideoPrepared && mIsPlayCalled) {
            log("View is available and play() was called.");
            play();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        updateTextureViewSize();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        log("onSurfaceTextureDestroyed:" + mState);
        // Later play() calls stop at the availability check until a new surface arrives.
        mIsViewAvailable = false;
        mSurfaceTexture = null;
        // Returning true lets the TextureView release the SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * UNINITIALIZED is set by initPlayer, reset and release, END by completion, and ERROR by the
     * error listener.
     */
    public enum State {
        UNINITIALIZED, PLAY, STOP, PAUSE, END, ERROR
    }

    public interface VisibilitySensor {

        boolean isVisible();
    }

    public interface OnProgressUpdateListener {

        /**
         * position is getCurrentPosition() at the tick, which is 0 before preparation or after an
         * error or reset.
         */
        void onProgressUpdate(MediaPlayerInterface mediaPlayer, long position);
    }
}
