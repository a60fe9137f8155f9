/*
 * Declares the playback calls and five callbacks a video view needs, so the view can drive a
 * player through one type. Each callback is handed the interface-typed player rather than a
 * platform object. ExoMediaPlayer passes every call on to android.media.MediaPlayer, so that
 * class's order applies: set a data source and surface, call prepareAsync, start after onPrepared,
 * and reset or release when done.
 */
package com.weibo.cd.base.media;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;

/**
 * The player operations and callbacks TextureVideoView drives; listeners receive the player that
 * raised them.
 */
public interface MediaPlayerInterface {

    void setDataSource(String path) throws IOException;

    void setDataSource(Context context, Uri uri) throws IOException;

    void setSurface(Surface surface);

    void setVolume(float left, float right);

    void setLooping(boolean looping);

    /**
     * Returns at once; readiness is reported later through OnPreparedListener.
     */
    void prepareAsync();

    void start();

    void pause();

    void seekTo(int msec);

    void reset();

    void release();

    boolean isPlaying();

    int getCurrentPosition();

    int getDuration();

    int getVideoWidth();

    int getVideoHeight();

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnErrorListener(OnErrorListener listener);

    interface OnPreparedListener {
        void onPrepared(MediaPlayerInterface mp);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayerInterface mp, int width, int height);
    }

    interface OnCompletionListener {
        void onCompletion(MediaPlayerInterface mp);
    }

    interface OnInfoListener {
        boolean onInfo(MediaPlayerInterface mp, int what, int extra);
    }

    interface OnErrorListener {
        boolean onError(MediaPlayerInterface mp, int what, int extra);
    }
}
