/*
 * Stand-in for ijkplayer's IjkVideoView, a video renderer that no package registry serves. It
 * renders nothing: it keeps the stream address, headers and listeners, is playing from start()
 * until stopPlayback(), and on start() hands the prepared listener a player that keeps its info
 * listener. info() and complete() are the renderer's events, for whoever drives it.
 */
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class IjkVideoView extends View {
    private static final int ASPECT_MODES = 6;

    private Uri uri;
    private Map<String, String> headers;
    private boolean playing;
    private int aspectMode;
    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private final Player player = new Player();

    public IjkVideoView(Context context) {
        super(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoURI(Uri uri, Map<String, String> headers) {
        this.uri = uri;
        this.headers = headers;
    }

    public Uri getVideoURI() {
        return uri;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void start() {
        playing = true;
        if (onPreparedListener != null) onPreparedListener.onPrepared(player);
    }

    public void stopPlayback() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public int toggleAspectRatio() {
        aspectMode = (aspectMode + 1) % ASPECT_MODES;
        return aspectMode;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        onErrorListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        onCompletionListener = l;
    }

    /** The renderer reports an info event (buffering, rendering) to the player's info listener. */
    public void info(int what) {
        if (player.onInfoListener != null) player.onInfoListener.onInfo(player, what, 0);
    }

    /** The stream ended; an error first when what is not 0. */
    public void complete(int what) {
        playing = false;
        if (what != 0 && onErrorListener != null) onErrorListener.onError(player, what, 0);
        if (onCompletionListener != null) onCompletionListener.onCompletion(player);
    }

    static class Player implements IMediaPlayer {
        OnInfoListener onInfoListener;

        @Override
        public void setOnInfoListener(OnInfoListener listener) {
            onInfoListener = listener;
        }
    }
}
