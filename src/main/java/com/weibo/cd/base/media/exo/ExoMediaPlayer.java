/*
 * Adapts one android.media.MediaPlayer to MediaPlayerInterface. Every call is passed straight
 * through, and each listener setter wraps the given listener in a platform listener that reports
 * this wrapper instead of the platform player. The MediaPlayer's own state rules therefore hold
 * unchanged, for example start only after preparation and no calls after release.
 */
package com.weibo.cd.base.media.exo;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import com.weibo.cd.base.media.MediaPlayerInterface;

import java.io.IOException;

/**
 * The base library's player: plays through android.media.MediaPlayer and reports its callbacks
 * with this object as the player.
 */
public class ExoMediaPlayer implements MediaPlayerInterface {
    private final Context context;
    /**
     * Created with the wrapper and never replaced, so after release() this object cannot play
     * again; reset() is the way to reuse it.
     */
    private final MediaPlayer player = new MediaPlayer();

    public ExoMediaPlayer(Context context) {
        // The application context is kept so that an Activity passed in is not held for as long as
        // the player lives.
        this.context = context.getApplicationContext();
    }

    /**
     * Paths, file, content and http(s) URIs are all taken, as MediaPlayer takes them from a Uri.
     */
    @Override
    public void setDataSource(String path) throws IOException {
        // The string goes through Uri.parse and then the same Context-and-Uri call as below, using
        // the stored application context.
        player.setDataSource(context, Uri.parse(path));
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        player.setDataSource(context, uri);
    }

    @Override
    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    @Override
    public void setVolume(float left, float right) {
        player.setVolume(left, right);
    }

    @Override
    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

    @Override
    public void prepareAsync() {
        player.prepareAsync();
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void seekTo(int msec) {
        player.seekTo(msec);
    }

    @Override
    public void reset() {
        // Brings the player back to its idle state; a data source must be set again before the
        // next prepareAsync.
        player.reset();
    }

    @Override
    public void release() {
        player.release();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        player.setOnPreparedListener(mp -> listener.onPrepared(this));
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        player.setOnVideoSizeChangedListener((mp, width, height) -> listener.onVideoSizeChanged(this, width, height));
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        player.setOnCompletionListener(mp -> listener.onCompletion(this));
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        player.setOnInfoListener((mp, what, extra) -> listener.onInfo(this, what, extra));
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        // The listener's result goes back to MediaPlayer, which also calls the completion listener
        // when it is false.
        player.setOnErrorListener((mp, what, extra) -> listener.onError(this, what, extra));
    }
}
