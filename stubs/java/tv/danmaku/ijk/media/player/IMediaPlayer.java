/*
 * Stand-in for ijkplayer's IMediaPlayer, which no package registry serves: the listener
 * interfaces, the info codes and setOnInfoListener that the players use. No media is decoded.
 */
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {
    int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    int MEDIA_INFO_BUFFERING_START = 701;
    int MEDIA_INFO_BUFFERING_END = 702;
    int MEDIA_INFO_AUDIO_RENDERING_START = 10002;

    void setOnInfoListener(OnInfoListener listener);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }
}
