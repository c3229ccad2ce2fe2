/*
 * Owns a local ExoPlayer and a CastPlayer, keeps one of them as currentPlayer, and moves playback
 * between them as a Cast session appears or disappears. Play builds a media source from a
 * Streaming object and either starts it locally or hands it to the current Cast session.
 * setCurrentPlayer carries the position from the old player to the new one, and each attempt on
 * the cast path falls back to local playback on any exception. During local playback, a drop to
 * STATE_IDLE shows a toast and starts a retry loop that reloads the stream once connectivity
 * returns.
 */
package com.belvevel.gotv.mobile.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.images.WebImage;
import com.belvevel.gotv.mobile.R;
import com.belvevel.gotv.mobile.objects.Functions;
import com.belvevel.gotv.mobile.objects.Streaming;

/**
 * Manages the local and the cast player.
 */
final class PlayerMng extends Player.DefaultEventListener implements CastPlayer.SessionAvailabilityListener {

    /**
     * Sent as the User-Agent header on every media request.
     */
    private static final String USER_AGENT = "ExoCastDemoPlayer";
    /**
     * Shared by every manager and media source; the meter also feeds the track selector's bitrate
     * choices.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    private static final DefaultHttpDataSourceFactory DATA_SOURCE_FACTORY = new DefaultHttpDataSourceFactory(USER_AGENT, BANDWIDTH_METER);

    /**
     * Called when playback moves to a newly available Cast session, with the Streaming last passed
     * to Play, or null if Play has not run yet.
     */
    public interface ChromecastEventListener {
        void onChromecastPlaying(Streaming oStreaming);
    }

    private final ChromecastEventListener chromecastEventListener;
    private final PlayerView localPlayerView;
    private final PlayerControlView castControlView;
    private final SimpleExoPlayer exoPlayer;
    private final CastPlayer castPlayer;
    private final LinearLayout overlayControls;

    private int currentItemIndex;
    /**
     * Once construction finishes, this is either exoPlayer or castPlayer; dispatchKeyEvent, Play
     * and the reconnect runnable act on whichever it is.
     */
    private Player currentPlayer;
    /**
     * Built by Play and reused for every later local prepare, so local playback restarts the last
     * stream passed to Play.
     */
    private MediaSource currentMediaSource;
    private boolean castMediaCreationPending;

    private Handler handler = new Handler();
    private int reconnectTime = 4000;
    private Context appContext;
    private CastContext castContext;

    private Streaming currentStreaming;

    /**
     * Creates a new manager for {@link SimpleExoPlayer} and {@link CastPlayer}.
     *
     * @param chromecastEventListener A {@link ChromecastEventListener} to notify when playback
     *     moves to an available cast session.
     * @param localPlayerView The {@link PlayerView} for local playback.
     * @param castControlView The {@link PlayerControlView} to control remote playback.
     */
    private PlayerMng(
            ChromecastEventListener chromecastEventListener,
            PlayerView localPlayerView,
            PlayerControlView castControlView,
            LinearLayout overlayControls,
            Context context,
            CastContext castcontxt) {

        this.chromecastEventListener = chromecastEventListener;
        this.localPlayerView = localPlayerView;
        this.castControlView = castControlView;
        this.overlayControls = overlayControls;
        currentItemIndex = -1;

        appContext = context;
        castContext = castcontxt;

        DefaultTrackSelector trackSelector = new DefaultTrackSelector(BANDWIDTH_METER);
        exoPlayer = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(context), trackSelector);
        exoPlayer.addListener(this);

        localPlayerView.setPlayer(exoPlayer);

        castPlayer = new CastPlayer(castcontxt);
        castPlayer.addListener(this);
        castPlayer.setSessionAvailabilityListener(this);
        castControlView.setPlayer(castPlayer);

        // The initial player depends on whether the session manager already has a Cast session. No
        // stream has been given yet, so currentStreaming and currentMediaSource are still null
        // here.
        if (castcontxt.getSessionManager().getCurrentCastSession() == null) {
            setCurrentPlayer(exoPlayer);
        } else {
            setCurrentPlayer(castPlayer);
        }
    }

    public static PlayerMng createPlayerManager(
            ChromecastEventListener chromecastEventListener,
            PlayerView localPlayerView,
            PlayerControlView castControlView,
            LinearLayout overlayControls,
            Context appContext,
            CastContext castContext) {

        // The factory always runs init() after construction. init() re-checks availability through
        // CastPlayer and changes nothing unless that check disagrees with the constructor's.
        PlayerMng playerManager = new PlayerMng(
                chromecastEventListener,
                localPlayerView,
                castControlView,
                overlayControls,
                appContext,
                castContext
        );

        playerManager.init();

        return playerManager;
    }

    /** Dispatches a given {@link KeyEvent} to the corresponding view of the current player. */
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Any current player other than exoPlayer routes the key to the cast control view.
        return currentPlayer == exoPlayer ? localPlayerView.dispatchKeyEvent(event) : castControlView.dispatchKeyEvent(event);

    }

    /**
     * Releases internal {@link Player}s.
     */
    public void release() {

        // Removing the pending retry first keeps it from using exoPlayer after it is released
        // below.
        handler.removeCallbacks(runnableReconnect);

        currentItemIndex = -1;

        // The cast player is not released, so the Cast session carries on after this screen;
        // only this manager stops listening to it.
        castPlayer.setSessionAvailabilityListener(null);
        castPlayer.removeListener(this);
        localPlayerView.setPlayer(null);
        exoPlayer.release();

    }

    // CastPlayer.SessionAvailabilityListener implementation.

    @Override
    public void onCastSessionAvailable() {
        setCurrentPlayer(castPlayer);
        // The listener is called only after the switch, which has already tried to load
        // currentStreaming on the cast player.
        chromecastEventListener.onChromecastPlaying(currentStreaming);
    }

    @Override
    public void onCastSessionUnavailable() {
        // The cast player's last position carries over, unless its state was STATE_ENDED.
        setCurrentPlayer(exoPlayer);
        Functions.CancelChromecastNotification(appContext);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        // Reconnection is scheduled only during local playback. Every transition to STATE_IDLE
        // counts as a lost connection and replaces any attempt still pending.
        if (castContext.getSessionManager().getCurrentCastSession() == null) {

            switch (playbackState) {
                case Player.STATE_IDLE:
                    handler.removeCallbacks(runnableReconnect);
                    // Example: if the network drops at 65,000 ms, ExoPlayer goes idle, a toast
                    // appears, and the runnable first runs about 4,000 ms later. While still
                    // offline it reposts itself every 4,000 ms.
                    handler.postDelayed(runnableReconnect, reconnectTime);
                    Functions.ShowMessageToastLong(appContext, appContext.getString(R.string.without_connection_short));
                    break;
                default:
                    break;
            }

        }

    }

    private void init() {
        // Uses CastPlayer's own view of session availability rather than the session manager
        // checked in the constructor.
        setCurrentPlayer(castPlayer.isCastSessionAvailable() ? castPlayer : exoPlayer);
    }

    private void setCurrentPlayer(Player currentPlayer) {

        if (this.currentPlayer == currentPlayer) {
            return;
        }

        // Player state management.
        long playbackPositionMs = C.TIME_UNSET;
        int windowIndex = C.INDEX_UNSET;
        boolean playWhenReady = false;

        Player previousPlayer = this.currentPlayer;
        if (previousPlayer != null) {

            // Save state from the previous player.
            int playbackState = previousPlayer.getPlaybackState();

            // An ended player contributes no state, so the new player seeks to C.TIME_UNSET, which
            // Player treats as the default position, instead of the end.
            if (playbackState != Player.STATE_ENDED) {

                playbackPositionMs = previousPlayer.getCurrentPosition();
                playWhenReady = previousPlayer.getPlayWhenReady();
                windowIndex = previousPlayer.getCurrentWindowIndex();

            }

            // stop(true) also clears the old player's media, so it holds no stream while the other
            // plays.
            previousPlayer.stop(true);

        }

        this.currentPlayer = currentPlayer;

        // The branch depends on whether a Cast session exists, not on which player was passed in.
        // Any failure to build or load the queue item, such as a null currentStreaming, falls back
        // to preparing exoPlayer.
        if (castContext.getSessionManager().getCurrentCastSession() != null) {

            castMediaCreationPending = false;

            try {

                castPlayer.loadItem(PlayInChromecast(currentStreaming),  playbackPositionMs);
                castPlayer.setPlayWhenReady(true);

            }
            catch (Exception ex) {

                exoPlayer.prepare(currentMediaSource);

            }




        }
        else {

            exoPlayer.prepare(currentMediaSource);

        }

        // Playback always resumes, whatever the old player's playWhenReady was.
        currentPlayer.seekTo(playbackPositionMs);
        currentPlayer.setPlayWhenReady(true);

    }

    public void Play(Streaming oStreaming) {

        currentStreaming = oStreaming;

        // This runs before either branch, so an unsupported mime type throws out of Play.
        // currentStreaming is then already set, but nothing starts.
        currentMediaSource = buildMediaSource(currentStreaming);

        if (castContext.getSessionManager().getCurrentCastSession() == null) {

            exoPlayer.prepare(currentMediaSource);

            overlayControls.setVisibility(View.GONE);

            localPlayerView.hideController();

        }
        else {

            try {

                // The cast branch starts the stream from position 0 through
                // Functions.PlayInChromecast rather than castPlayer; if that throws, the stream is
                // prepared locally.
                Functions.PlayInChromecast(castContext.getSessionManager().getCurrentCastSession(), currentStreaming, currentStreaming.title, currentStreaming.subtitle, currentStreaming.bigImage, 0);

            }
            catch (Exception ex) {

                exoPlayer.prepare(currentMediaSource);

                overlayControls.setVisibility(View.GONE);

                localPlayerView.hideController();

            }

        }

        currentPlayer.setPlayWhenReady(true);

    }

    private static MediaSource buildMediaSource(Streaming oStreaming) {

        Uri uri = Uri.parse(oStreaming.uri);
        // Matching is exact and case-sensitive. Any other string, for example
        // "application/vnd.apple.mpegurl", reaches default and throws, and a null mimeType makes
        // the String switch throw NullPointerException.
        switch (oStreaming.mimeType) {

            case "application/vnd.ms-sstr+xml":
                return new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(DATA_SOURCE_FACTORY), DATA_SOURCE_FACTORY)
                        .createMediaSource(uri);
            case "application/dash+xml":
                return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(DATA_SOURCE_FACTORY), DATA_SOURCE_FACTORY)
                        .createMediaSource(uri);
            case "application/x-mpegURL":
                return new HlsMediaSource.Factory(DATA_SOURCE_FACTORY)
                        .createMediaSource(uri);
            case "video/mp4":
                return new ExtractorMediaSource.Factory(DATA_SOURCE_FACTORY)
                        .createMediaSource(uri);
            default: {
                throw new IllegalStateException("Unsupported type: " + oStreaming.mimeType);
            }
        }

    }

    /**
     * Builds a one-item queue entry from the stream's uri, mime type, title, subtitle and
     * bigImage; it is always marked as a buffered movie.
     */
    private static MediaQueueItem PlayInChromecast(Streaming oStreaming) {

        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

        movieMetadata.putString(MediaMetadata.KEY_TITLE, oStreaming.title);
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, oStreaming.subtitle);
        movieMetadata.addImage(new WebImage(Uri.parse(oStreaming.bigImage)));

        MediaInfo mediaInfo = new MediaInfo.Builder(oStreaming.uri)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(oStreaming.mimeType)
                .setMetadata(movieMetadata)
                .build();

        return new MediaQueueItem.Builder(mediaInfo).build();

    }

    // Error handling.

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    /**
     * Retries every reconnectTime ms until the connection check passes. It then reloads the
     * current stream at the position currentPlayer still reports, through the Cast session if one
     * exists and locally otherwise.
     */
    private Runnable runnableReconnect = new Runnable() {
        @Override
        public void run() {

            if (new Functions().IsConnected(appContext)) {

                // Read before prepare, which resets the local player's position; seekTo below
                // restores it.
                long lngPosition = currentPlayer.getCurrentPosition();



                if (castContext.getSessionManager().getCurrentCastSession() != null) {


                    try {

                        castPlayer.loadItem(PlayInChromecast(currentStreaming),  lngPosition);
                        castPlayer.setPlayWhenReady(true);

                    }
                    catch (Exception ex) {

                        exoPlayer.prepare(currentMediaSource);

                    }



                }
                else {

                    exoPlayer.prepare(currentMediaSource);

                }

                currentPlayer.seekTo(lngPosition);

                currentPlayer.setPlayWhenReady(true);

            }
            else {

                // Still offline: try again later.
                handler.postDelayed(runnableReconnect, reconnectTime);

            }

        }
    };

}
