// Stand-in for the PlayerBase library (com.kk.taurus.playerbase) in this project: only the members the app calls; plays through android.media.MediaPlayer.
package com.kk.taurus.playerbase.assist;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.kk.taurus.playerbase.entity.DataSource;
import com.kk.taurus.playerbase.event.BundlePool;
import com.kk.taurus.playerbase.event.EventKey;
import com.kk.taurus.playerbase.event.OnErrorEventListener;
import com.kk.taurus.playerbase.event.OnPlayerEventListener;
import com.kk.taurus.playerbase.player.IPlayer;
import com.kk.taurus.playerbase.player.OnTimerUpdateListener;
import com.kk.taurus.playerbase.receiver.OnReceiverEventListener;
import com.kk.taurus.playerbase.receiver.ReceiverGroup;
import com.kk.taurus.playerbase.widget.SuperContainer;

/**
 * A player that can be moved between containers: a MediaPlayer drawing into a TextureView inside a
 * SuperContainer, which also holds the covers of the bound ReceiverGroup. Player, error and timer
 * events go to the group's receivers and then to the listeners set here; receivers' requests come
 * back through the event assist handler.
 */
public class RelationAssist implements AssistPlay {
    /**
     * Drives one MediaPlayer through the state field: setDataSource opens the source, play
     * prepares or starts it according to that state, and each state change stops or restarts the
     * one-second timer. Unlike the library, the source is opened as soon as it is set rather than
     * on each play().
     */
    private static final int TIMER_INTERVAL = 1000;

    private final Context context;
    private final SuperContainer superContainer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RenderView renderView;
    private Surface surface;
    private MediaPlayer player;
    private DataSource dataSource;
    private ReceiverGroup group;
    private OnAssistPlayEventHandler eventAssistHandler = new OnAssistPlayEventHandler();
    private OnPlayerEventListener onPlayerEventListener;
    private OnErrorEventListener onErrorEventListener;
    private OnReceiverEventListener onReceiverEventListener;

    private int state = IPlayer.STATE_IDLE;
    /** Where playback starts once prepared (ms). */
    private int startPos;
    private boolean startOnPrepared;
    private boolean rendered;
    private boolean buffering;
    private int bufferPercentage;
    private boolean timerOn = true;
    private float leftVolume = 1f;
    private float rightVolume = 1f;
    private int videoWidth;
    private int videoHeight;

    private final ReceiverGroup.Host host = new ReceiverGroup.Host() {
        @Override
        public int getState() {
            return state;
        }

        @Override
        public int getCurrentPosition() {
            return RelationAssist.this.getCurrentPosition();
        }

        @Override
        public int getDuration() {
            return RelationAssist.this.getDuration();
        }

        @Override
        public boolean isBuffering() {
            return buffering;
        }

        @Override
        public void onReceiverEvent(int eventCode, Bundle bundle) {
            handleReceiverEvent(eventCode, bundle);
        }

        @Override
        public void onReceiversChanged() {
            superContainer.setReceiverGroup(group);
        }
    };

    private final Runnable timer = new Runnable() {
        @Override
        public void run() {
            if (state != IPlayer.STATE_STARTED || !timerOn) {
                return;
            }
            int curr = getCurrentPosition();
            int duration = getDuration();
            if (group != null) {
                group.forEach(r -> {
                    if (r instanceof OnTimerUpdateListener) {
                        ((OnTimerUpdateListener) r).onTimerUpdate(curr, duration, bufferPercentage);
                    }
                });
            }
            handler.postDelayed(this, TIMER_INTERVAL);
        }
    };

    public RelationAssist(Context context) {
        this.context = context;
        superContainer = new SuperContainer(context);
    }

    public SuperContainer getSuperContainer() {
        return superContainer;
    }

    public void setEventAssistHandler(OnAssistPlayEventHandler handler) {
        eventAssistHandler = handler;
    }

    public void setOnPlayerEventListener(OnPlayerEventListener listener) {
        onPlayerEventListener = listener;
    }

    public void setOnErrorEventListener(OnErrorEventListener listener) {
        onErrorEventListener = listener;
    }

    public void setOnReceiverEventListener(OnReceiverEventListener listener) {
        onReceiverEventListener = listener;
    }

    /** Binds the group: its covers go over the video and its receivers get this player's events. */
    public void setReceiverGroup(ReceiverGroup receiverGroup) {
        if (group != null && group != receiverGroup && group.getHost() == host) {
            group.setHost(null);
        }
        group = receiverGroup;
        if (group != null) {
            group.setHost(host);
        }
        superContainer.setReceiverGroup(group);
    }

    public ReceiverGroup getReceiverGroup() {
        return group;
    }

    /** Moves the player's view into the container, with a new render view if asked. */
    public void attachContainer(ViewGroup container, boolean updateRender) {
        if (updateRender || renderView == null) {
            newRenderView();
        }
        ViewParent parent = superContainer.getParent();
        if (parent == container) {
            return;
        }
        if (parent != null) {
            ((ViewGroup) parent).removeView(superContainer);
        }
        if (container != null) {
            container.addView(superContainer, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** Opens the source (null just forgets the current one); play() starts it. */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        if (dataSource == null) {
            return;
        }
        startPos = dataSource.getStartPos();
        boolean opened = open();
        dispatchPlayerEvent(OnPlayerEventListener.PLAYER_EVENT_ON_DATA_SOURCE_SET, null);
        if (!opened) {
            fail(OnErrorEventListener.ERROR_EVENT_IO);
        }
    }

    public void play(boolean updateRender) {
        if (updateRender || renderView == null) {
            newRenderView();
        }
        if (dataSource == null) {
            return;
        }
        // Unlike the library, whose play() opens the source anew and starts from its start
        // position every time, this carries on from where it is. A prepared, paused or finished
        // source continues, and a started one is left alone.
        switch (state) {
            case IPlayer.STATE_INITIALIZED:
                prepare();
                break;
            case IPlayer.STATE_PREPARED:
            case IPlayer.STATE_PAUSED:
            case IPlayer.STATE_PLAYBACK_COMPLETE:
                start();
                break;
            case IPlayer.STATE_STARTED:
                break;
            default:
                rePlay(startPos);
                break;
        }
    }

    /** Opens the current source again and plays it from msc. */
    @Override
    public void rePlay(int msc) {
        if (dataSource == null) {
            return;
        }
        if (!open()) {
            fail(OnErrorEventListener.ERROR_EVENT_IO);
            return;
        }
        startPos = msc;
        prepare();
    }

    @Override
    public void pause() {
        if (state == IPlayer.STATE_STARTED) {
            player.pause();
            setState(IPlayer.STATE_PAUSED);
            dispatchPlayerEvent(OnPlayerEventListener.PLAYER_EVENT_ON_PAUSE, null);
        } else if (state == IPlayer.STATE_INITIALIZED) {
            startOnPrepared = false;
        }
    }

    @Override
    public void resume() {
        if (state == IPlayer.STATE_PAUSED) {
            player.start();
            setState(IPlayer.STATE_STARTED);
            dispatchPlayerEvent(OnPlayerEventListener.PLAYER_EVENT_ON_RESUME, null);
        } else if (state == IPlayer.STATE_PREPARED) {
            start();
        } else if (state == IPlayer.STATE_INITIALIZED) {
            startOnPrepared = true;
        }
    }

    /** Before the source is prepared, the position is kept as where playback starts. */
    @Override
    public void seekTo(int msc) {
        if (hasMedia()) {
            player.seekTo(msc);
            Bundle b = BundlePool.obtain();
            b.putInt(EventKey.INT_DATA, msc);
            dispatchPlayerEvent(OnPlayerEventListener.PLAYER_EVENT_ON_SEEK_TO, b);
        } else if (state == IPlayer.STATE_INITIALIZED) {
            startPos = msc;
        }
    }

    @Override
    public void stop() {
        if (hasMedia() || state == IPlayer.STATE_INITIALIZED) {
            // This resets the MediaPlayer, dropping its source, where the library's player calls
            // MediaPlayer.stop(). Here a later play() reaches rePlay and opens the source again.
            player.reset();
            dispatchPlayerEvent(OnPlayerEventListener.PLAYER_EVENT_ON_STOP, null);
            setState(IPlayer.STATE_STOPPED);
        }
    }

    @Override
    public void reset() {
        if (player != null) {
            player.reset();
        }
        startOnPrepared = false;
        setState(IPlayer.STATE_IDLE);
        dispatchPlayerEvent(OnPlayerEventListener.PLAYER_EVENT_ON_RESET, null);
    }

    /** Releases the MediaPlayer, takes the view out of its container and unbinds the group. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        setState(IPlayer.STATE_END);
        dispatchPlayerEvent(OnPlayerEventListener.PLAYER_EVENT_ON_DESTROY, null);
        attachContainer(null, false);
        setReceiverGroup(null);
    }

    public void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
        if (player != null && state != IPlayer.STATE_ERROR) {
            player.setVolume(left, right);
        }
    }

    public int getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == IPlayer.STATE_STARTED;
    }

    public boolean isBuffering() {
        return buffering;
    }

    public int getCurrentPosition() {
        return hasMedia() ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return hasMedia() ? player.getDuration() : 0;
    }

    private boolean hasMedia() {
        return player != null && (state == IPlayer.STATE_PREPARED || state == IPlayer.STATE_STARTED
                || state == IPlayer.STATE_PAUSED || state == IPlayer.STATE_PLAYBACK_COMPLETE);
    }

    /** Gives the current source to the MediaPlayer; false when it can't be opened. */
    private boolean open() {
        handler.removeCallbacks(timer);
        rendered = false;
        buffering = false;
        bufferPercentage = 0;
        startOnPrepared = false;
        try {
            if (player == null) {
                player = newMediaPlayer();
            } else {
                player.reset();
            }
            player.setDataSource(dataSource.getData());
            player.setVolume(leftVolume, rightVolume);
            if (surface != null) {
                player.setSurface(surface);
            }
        } catch (Exception e) {
            return false;
        }
        setState(IPlayer.STATE_INITIALIZED);
        return true;
    }

    private MediaPlayer newMediaPlayer() {
        MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(m -> onPrepared());
        mp.setOnCompletionListener(m -> {
            setState(IPlayer.STATE_PLAYBACK_COMPLETE);
            dispatchPlayerEvent(OnPlayerEventListener.PLAYER_EVENT_ON_PLAY_COMPLETE, null);
        });
        mp.setOnErrorListener((m, what, extra) -> {
            fail(OnErrorEventListener.ERROR_EVENT_COMMON);
            return true;
        });
        mp.setOnInfoListener((m, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START || what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                buffering = what == MediaPlayer.MEDIA_INFO_BUFFERING_START;
                dispatchPlayerEvent(buffering ? OnPlayerEventListener.PLAYER_EVENT_ON_BUFFERING_START
                        : OnPlayerEventListener.PLAYER_EVENT_ON_BUFFERING_END, null);
            }
            return false;
        });
        mp.setOnSeekCompleteListener(m ->
                dispatchPlayerEvent(OnPlayerEventListener.PLAYER_EVENT_ON_SEEK_COMPLETE, null));
        mp.setOnBufferingUpdateListener((m, percent) -> bufferPercentage = percent);
        mp.setOnVideoSizeChangedListener((m, w, h) -> {
            videoWidth = w;
            videoHeight = h;
            if (renderView != null) {
                renderView.requestLayout();
            }
        });
        return mp;
    }

    private void prepare() {
        startOnPrepared = true;
        try {
            player.prepareAsync();
        } catch (IllegalStateException e) {
            fail(OnErrorEventListener.ERROR_EVENT_COMMON);
        }
    }

    private void onPrepared() {
        setState(IPlayer.STATE_PREPARED);
        dispatchPlayerEvent(OnPlayerEventListener.PLAYER_EVENT_ON_PREPARED, null);
        if (startPos > 0) {
            player.seekTo(startPos);
        }
        startPos = 0;
        if (startOnPrepared && state == IPlayer.STATE_PREPARED) {
            start();
        }
    }

    private void start() {
        player.start();
        setState(IPlayer.STATE_STARTED);
        if (!rendered) {
            rendered = true;
            dispatchPlayerEvent(OnPlayerEventListener.PLAYER_EVENT_ON_VIDEO_RENDER_START, null);
        }
    }

    private void fail(int errorCode) {
        setState(IPlayer.STATE_ERROR);
        if (group != null) {
            group.forEach(r -> r.onErrorEvent(errorCode, null));
        }
        if (onErrorEventListener != null) {
            onErrorEventListener.onErrorEvent(errorCode, null);
        }
    }

    /** Every state change is told with the new state under "int_data"; the timer runs while started. */
    private void setState(int newState) {
        state = newState;
        handler.removeCallbacks(timer);
        Bundle b = BundlePool.obtain();
        b.putInt(EventKey.INT_DATA, newState);
        dispatchPlayerEvent(OnPlayerEventListener.PLAYER_EVENT_ON_STATUS_CHANGE, b);
        startTimer();
    }

    private void startTimer() {
        handler.removeCallbacks(timer);
        if (state == IPlayer.STATE_STARTED && timerOn) {
            handler.postDelayed(timer, TIMER_INTERVAL);
        }
    }

    private void dispatchPlayerEvent(int eventCode, Bundle bundle) {
        if (group != null) {
            group.forEach(r -> r.onPlayerEvent(eventCode, bundle));
        }
        if (onPlayerEventListener != null) {
            onPlayerEventListener.onPlayerEvent(eventCode, bundle);
        }
    }

    private void handleReceiverEvent(int eventCode, Bundle bundle) {
        if (eventCode == InterEvent.CODE_REQUEST_NOTIFY_TIMER) {
            timerOn = true;
            startTimer();
        } else if (eventCode == InterEvent.CODE_REQUEST_STOP_TIMER) {
            timerOn = false;
            handler.removeCallbacks(timer);
        } else if (eventAssistHandler != null) {
            eventAssistHandler.onAssistHandle(this, eventCode, bundle);
        }
        if (onReceiverEventListener != null) {
            onReceiverEventListener.onReceiverEvent(eventCode, bundle);
        }
    }

    /**
     * The render view is always a TextureView fitted to the video's aspect ratio. The library's
     * choices of render type and aspect ratio are not imitated.
     */
    private void newRenderView() {
        renderView = new RenderView(context);
        superContainer.setRenderView(renderView);
    }

    /** Shows the video at its aspect ratio, centred, and hands its surface to the MediaPlayer. */
    private final class RenderView extends TextureView implements TextureView.SurfaceTextureListener {
        private Surface own;

        RenderView(Context context) {
            super(context);
            setSurfaceTextureListener(this);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int w = getDefaultSize(videoWidth, widthSpec);
            int h = getDefaultSize(videoHeight, heightSpec);
            if (videoWidth > 0 && videoHeight > 0) {
                if ((long) videoWidth * h > (long) w * videoHeight) {
                    h = (int) ((long) w * videoHeight / videoWidth);
                } else {
                    w = (int) ((long) h * videoWidth / videoHeight);
                }
            }
            setMeasuredDimension(w, h);
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            own = new Surface(texture);
            surface = own;
            if (player != null) {
                player.setSurface(surface);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            if (surface == own) {
                surface = null;
                if (player != null) {
                    player.setSurface(null);
                }
            }
            if (own != null) {
                own.release();
                own = null;
            }
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    }
}
