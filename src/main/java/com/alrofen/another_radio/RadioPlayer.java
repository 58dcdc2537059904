/*
 * Plays one internet radio stream at a time through ExoPlayer, keeping the current PlayerSession
 * in a static field. play() tears down any existing session, then prepare() builds a
 * SimpleExoPlayer fed by an OkHttp-backed ICY data source, so stream metadata reaches the
 * PlaybackListener alongside state changes. Once a stream has reached READY, later stalls, ends
 * and errors are treated as buffering: the session reports a 30-second progress ramp and rebuilds
 * the player if READY does not return in time. Before the first READY, an end or error is reported
 * through onEnded or onError instead.
 */
package com.alrofen.another_radio;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.alrofen.another_radio.util.AppContextHolder;

import okhttp3.OkHttpClient;
import radio.stream.meta.IcyDataSourceFactory;
import radio.stream.meta.MetadataListener;
import radio.stream.meta.StreamMetadata;

public class RadioPlayer {


    /**
     * Stopping first keeps at most one live player. The old session's release posts a
     * buffering-end message, so its callback may still get one onBuffering(0) after the new
     * session starts.
     */
    public static void play(String url, PlaybackListener callback) {
        stop();
        session = new PlayerSession(url, callback);
        session.prepare();
    }

    /**
     * Only logs events. prepare() subclasses it to react to state changes and errors while keeping
     * the logging for everything else.
     */
    static class PlayerEventLogger implements Player.EventListener {
        @Override
        public void onTimelineChanged(Timeline timeline, int i) {
            Log.d("XEventListener", "onTimelineChanged");
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            Log.d("XEventListener", "onTracksChanged");
        }

        @Override
        public void onLoadingChanged(boolean b) {
            Log.d("XEventListener", "onLoadingChanged isLoading:" + b);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.d("XEventListener", "onPlayerStateChanged playbackState:" + playbackState);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.d("XEventListener", "onPlayerError error:" + error);
        }

        @Override
        public void onPositionDiscontinuity(int i) {
            Log.d("XEventListener", "onPositionDiscontinuity");
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters params) {
            Log.d("XEventListener", "onPlaybackParametersChanged");
        }

        @Override
        public void onSeekProcessed() {
            Log.d("XEventListener", "onSeekProcessed");
        }
    }

    /**
     * Each call creates its own OkHttpClient and data source factory, so every prepare(), retries
     * included, reads through a new client.
     */
    private static MediaSource buildMediaSource(Context context, String streamUrl,final PlaybackListener callback) {
        String userAgent = Util.getUserAgent(context, "World Internet Radio");
        OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
        IcyDataSourceFactory dataSourceFactory = new IcyDataSourceFactory(okHttpClient, userAgent, new TransferListener() {

            // Starts at 0 so the first transfer always logs; after that, at most one line per 10
            // seconds of wall-clock time.
            long lastReport = 0;

            @Override
            public void onTransferInitializing(DataSource source, DataSpec spec, boolean isNetwork) {
            }

            @Override
            public void onTransferStart(DataSource source, DataSpec spec, boolean isNetwork) {
                Log.d("AnotherPlayer", "onTransferStart");
            }

            @Override
            public void onBytesTransferred(DataSource source, DataSpec spec, boolean isNetwork, int i) {
                if (System.currentTimeMillis() - lastReport > 10000) {
                    Log.d("AnotherPlayer", "onBytesTransferred:" + i);
                    lastReport = System.currentTimeMillis();
                }
            }

            @Override
            public void onTransferEnd(DataSource source, DataSpec spec, boolean isNetwork) {
                Log.d("AnotherPlayer", "onTransferEnd");
            }
        }, new MetadataListener() {
            @Override
            public void onMetadataReceived(StreamMetadata metadata) {
                Log.d("AnotherPlayer","Metadata:"+metadata);
                // Forwarded before the null check, so the listener can receive null and must
                // handle it.
                callback.onMetadata(metadata);
                if (metadata != null) {
                    Log.d("AnotherPlayer","getArtist:"+metadata.getArtist());
                    Log.d("AnotherPlayer","getBitrate:"+metadata.getBitrate());
                    Log.d("AnotherPlayer","getChannels:"+metadata.getChannels());
                    Log.d("AnotherPlayer","getGenre:"+metadata.getGenre());
                    Log.d("AnotherPlayer","getShow:"+metadata.getShow());
                    Log.d("AnotherPlayer","getSong:"+metadata.getTitle());
                    Log.d("AnotherPlayer","getStation:"+metadata.getStation());
                    Log.d("AnotherPlayer","getUrl:"+metadata.getUrl());
                }
            }
        });

        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(streamUrl));
    }

    /**
     * Does nothing without a session; otherwise releases its player and drops the reference.
     */
    public static void stop() {
        if(session != null) {
            session.release();
            session = null;
        }
    }

    /**
     * Owns one player at a time plus a Handler that drives the buffering-progress and retry
     * timers. prepare() and release() synchronize on the session, so a retry rebuild and a stop
     * cannot interleave.
     */
    private static class PlayerSession  {
        String url;
        SimpleExoPlayer player;
        PlaybackListener callback;
        /**
         * Set on the first READY and never cleared, so after one successful start every later
         * error or end, even after retries, takes the retry path.
         */
        private boolean started = false;
        private boolean buffering = false;
        private Handler handler;

        PlayerSession(String streamUrl,PlaybackListener callback){
            this.url = streamUrl;
            this.callback = callback;
            // Handler(Callback) binds to the constructing thread's Looper, so play() must run on a
            // thread that has one, and all messages are handled there.
            handler = new Handler(new Handler.Callback() {
                long startTime = 0;
                int interval = 200;
                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_BUFFERING:{
                            buffering = true;
                            startTime = System.currentTimeMillis();
                            callback.onBuffering(0);
                            handler.removeMessages(MSG_BUFFERING_ING);
                            // Removing first keeps a single tick chain alive when buffering
                            // restarts while already in progress.
                            handler.sendEmptyMessageDelayed(MSG_BUFFERING_ING, interval);
                        }
                        break;
                        case MSG_BUFFERING_ING: {
                            // Progress is the share of a 30-second window elapsed: 6000 ms gives
                            // 6000*100/30000 = 20. Past 30 s the clock restarts and 100 is
                            // reported once, so the ramp loops.
                            int progress = (int)((System.currentTimeMillis() - startTime)*100f/30000);
                            if (progress > 100) {
                                startTime = System.currentTimeMillis();
                                progress = 100;
                            }
                            Log.d("AnotherPlayer","MSG_BUFFERING_ING:"+progress);
                            callback.onBuffering(progress);
                            if (buffering) {
                                handler.sendEmptyMessageDelayed(MSG_BUFFERING_ING, interval);
                            }
                        }
                        break;
                        case MSG_BUFFERING_END:{
                            buffering = false;
                            startTime = 0;
                            handler.removeMessages(MSG_BUFFERING_ING);
                            callback.onBuffering(0);
                        }
                        break;

                        case MSG_RETRY: {
                            Log.d("AnotherPlayer", "Retry hit: Reconnecting...");
                            // Reached only when 30 s pass after startBuffering with no READY, IDLE
                            // or release cancelling MSG_RETRY.
                            prepare();
                        }
                    }
                    return true;
                }
            });
        }
        /**
         * Discards any existing player first, so the same path serves the first start and each
         * retry.
         */
        synchronized void prepare(){
            release();
            Application context = AppContextHolder.getApplication();
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
            player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
            player.setPlayWhenReady(true);
            player.addListener(new PlayerEventLogger(){
                @Override
                public void onLoadingChanged(boolean b) {
                    Log.d("AnotherPlayer","onLoadingChanged isLoading:"+b);

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    switch (playbackState){
                        case Player.STATE_READY:{
                            stopBuffering();
                            started = true;
                            callback.onReady();
                        }
                        break;
                        case Player.STATE_BUFFERING:{
                            // Buffering before the first READY is normal startup and is neither
                            // timed nor reported; only a stall after playback began starts the
                            // ramp and the retry timer.
                            if (started) {
                                startBuffering();
                            }
                        }
                        break;
                        case Player.STATE_IDLE:{
                            stopBuffering();
                        }
                        break;
                        case Player.STATE_ENDED:{
                            // Ending after playing counts as a dropped connection and is retried;
                            // ending before ever playing is reported as onEnded(0).
                            if (started) {
                                startBuffering();
                            } else {
                                stopBuffering();
                                callback.onEnded(0);
                            }
                        }
                        break;
                    }
                    Log.d("AnotherPlayer","onPlayerStateChanged playbackState:"+playbackState+" succeed:"+started);
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    Log.d("AnotherPlayer","onPlayerError error:"+error+" succeed:"+started);
                    // Same split as ENDED: later errors schedule a retry, while early ones go to
                    // onError with no retry.
                    if (started) {
                        startBuffering();
                    } else {
                        stopBuffering();
                        callback.onError(error);
                    }
                }
            });
            player.prepare(buildMediaSource(context, url, callback));
        }
        /**
         * Codes only need to differ: 100 retry, 200 start, 250 tick, 300 end.
         */
        private static final int MSG_RETRY = 100;
        private static final int MSG_BUFFERING = MSG_RETRY + 100;
        private static final int MSG_BUFFERING_ING = MSG_BUFFERING + 50;
        private static final int MSG_BUFFERING_END = MSG_BUFFERING + 100;
        private void startBuffering() {
            handler.removeMessages(MSG_RETRY);
            // Each call pushes the retry deadline back to 30 s from now, matching the progress
            // window.
            handler.sendEmptyMessageDelayed(MSG_RETRY, 30000);
            handler.sendEmptyMessage(MSG_BUFFERING);
        }
        private void stopBuffering() {
            handler.removeMessages(MSG_RETRY);
            // Posted rather than handled inline, so the reset and onBuffering(0) run on the
            // handler thread after already queued messages.
            handler.sendEmptyMessage(MSG_BUFFERING_END);
        }
        synchronized void release() {
            // Since prepare() calls this too, a rebuild cancels the pending retry before the new
            // player exists.
            stopBuffering();
            if(player != null) {
                player.stop();
                player.release();
                player = null;
            }
        }
    }
    /**
     * The single app-wide session; play() replaces it and stop() clears it.
     */
    private static PlayerSession session;

}
