package com.alrofen.another_radio;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.exoplayer2.ac;
import com.google.android.exoplayer2.ad;
import com.google.android.exoplayer2.f_2;
import com.google.android.exoplayer2.h.o;
import com.google.android.exoplayer2.h_2;
import com.google.android.exoplayer2.l.w;
import com.google.android.exoplayer2.u;
import com.alrofen.another_radio.util.AppContextHolder;

import okhttp3.OkHttpClient;

/**
 * Holds at most one PlayerSession in a static field. play replaces it and stop clears it, so only
 * one stream is active through this class at a time.
 */
public class RadioPlayer {


    /**
     * The previous session is released before the new one is built, so its player and timers
     * cannot outlive it.
     */
    public static void play(String url, PlaybackListener callback) {
        stop();
        session = new PlayerSession(url, callback);
        session.prepare();
    }

    /**
     * Logs every player event. The session's listener extends this class and overrides only the
     * events it acts on.
     */
    static class PlayerEventLogger implements com.google.android.exoplayer2.v.a_2 {
        @Override
        public void a(ad timeline, Object manifest, int i) {
            Log.d("XEventListener", "onTimelineChanged");
        }

        @Override
        public void a(o trackGroups, com.google.android.exoplayer2.j.f trackSelections) {
            Log.d("XEventListener", "onTracksChanged");
        }

        @Override
        public void a(boolean b) {
            Log.d("XEventListener", "onLoadingChanged isLoading:" + b);
        }

        @Override
        public void a(boolean playWhenReady, int playbackState) {
            Log.d("XEventListener", "onPlayerStateChanged playbackState:" + playbackState);
        }

        @Override
        public void a(f_2 error) {
            Log.d("XEventListener", "onPlayerError error:" + error);
        }

        @Override
        public void a_(int i) {
            Log.d("XEventListener", "onPositionDiscontinuity");
        }

        @Override
        public void a(u params) {
            Log.d("XEventListener", "onPlaybackParametersChanged");
        }

        @Override
        public void a() {
            Log.d("XEventListener", "onSeekProcessed");
        }
    }

    private static com.google.android.exoplayer2.h.g buildMediaSource(Context context, String streamUrl,final PlaybackListener callback) {
        String userAgent = w.a(context, "World Internet Radio");
        // A fresh client is built on every call, and prepare calls this on each retry.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpClient okHttpClient = builder.build();
        b.a.a.g radioMediaSource = new b.a.a.g(okHttpClient, userAgent, new com.google.android.exoplayer2.k.i<com.google.android.exoplayer2.k.c>() {

            // lastReport starts at 0, so the first transfer is always logged. After that, at most
            // one line is logged per 10000 ms.
            long lastReport = 0;

            @Override
            public void a(com.google.android.exoplayer2.k.c source, com.google.android.exoplayer2.k.e spec) {
                Log.d("AnotherPlayer", "onTransferStart");
            }

            @Override
            public void a(com.google.android.exoplayer2.k.c source, int i) {
                if (System.currentTimeMillis() - lastReport > 10000) {
                    Log.d("AnotherPlayer", "onBytesTransferred:" + i);
                    lastReport = System.currentTimeMillis();
                }
            }

            @Override
            public void a(com.google.android.exoplayer2.k.c source) {
                Log.d("AnotherPlayer", "onTransferEnd");
            }
        }, new b.a.a.h() {
            @Override
            public void a(b.a.a.b_2 metadata) {
                Log.d("AnotherPlayer","Metadata:"+metadata);
                // Listeners must accept a null metadata argument; only the logging below is
                // skipped for null.
                callback.onMetadata(metadata);
                if (metadata != null) {
                    Log.d("AnotherPlayer","getArtist:"+metadata.a());
                    Log.d("AnotherPlayer","getBitrate:"+metadata.e());
                    Log.d("AnotherPlayer","getChannels:"+metadata.d());
                    Log.d("AnotherPlayer","getGenre:"+metadata.g());
                    Log.d("AnotherPlayer","getShow:"+metadata.c());
                    Log.d("AnotherPlayer","getSong:"+metadata.b());
                    Log.d("AnotherPlayer","getStation:"+metadata.f());
                    Log.d("AnotherPlayer","getUrl:"+metadata.h());
                }
            }
        });

        // The URL is parsed as it is with Uri.parse, which does not validate it.
        com.google.android.exoplayer2.h.g extractorMediaSource = new com.google.android.exoplayer2.h.e.a_2(radioMediaSource).a(Uri.parse(streamUrl));
        return extractorMediaSource;
    }

    /**
     * Does nothing when no session exists. Otherwise it releases the player and drops the session,
     * so a later play starts fresh.
     */
    public static void stop() {
        if(session != null) {
            session.release();
            session = null;
        }
    }

    /**
     * One chain of connection attempts. It owns the player, the buffering-progress ticker and the
     * 30 s retry timer, all driven through one Handler.
     */
    private static class PlayerSession  {
        String url;
        ac player;
        PlaybackListener callback;
        /**
         * started becomes true on the first ready state and is never reset, even across retries.
         * After that, errors and stream ends turn into buffering plus a retry instead of onError
         * or onEnded.
         */
        private boolean started = false;
        private boolean buffering = false;
        private Handler handler;

        PlayerSession(String streamUrl,PlaybackListener callback){
            this.url = streamUrl;
            this.callback = callback;
            // The Handler binds to the Looper of the thread that constructs the session, so play
            // must run on a thread with a Looper. Every message below is handled on that thread.
            handler = new Handler(new Handler.Callback() {
                long startTime = 0;
                int interval = 200;
                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_BUFFERING:{
                            // Each buffering report restarts the progress clock at 0 and replaces
                            // any pending tick, so only one 200 ms ticker runs.
                            buffering = true;
                            startTime = System.currentTimeMillis();
                            callback.onBuffering(0);
                            handler.removeMessages(MSG_BUFFERING_ING);
                            handler.sendEmptyMessageDelayed(MSG_BUFFERING_ING, interval);
                        }
                        break;
                        case MSG_BUFFERING_ING: {
                            // Progress is elapsed time over a 30000 ms span, so after 15000 ms it
                            // is 50. Past 100 it is clamped and the clock restarts, so the value
                            // cycles every 30 s, the same span as the retry delay.
                            int progress = (int)(((float)(System.currentTimeMillis() - startTime))*100f/(float)30000);
                            if (progress > 100) {
                                startTime = System.currentTimeMillis();
                                progress = 100;
                            }
                            Log.d("AnotherPlayer","MSG_BUFFERING_ING:"+progress);
                            callback.onBuffering(progress);
                            // The ticker reschedules itself only while buffering is set.
                            // MSG_BUFFERING_END clears the flag and removes the pending tick.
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
                            // Reconnecting goes through prepare, which first releases the old
                            // player and cancels the retry.
                            prepare();
                        };
                    }
                    return true;
                }
            });
        }
        /**
         * Synchronized with release. It always tears down the previous player before building a
         * new one, so a session never holds two.
         */
        synchronized void prepare(){
            release();
            Application context = AppContextHolder.getApplication();
            com.google.android.exoplayer2.j.b_2 trackSelector = new com.google.android.exoplayer2.j.b_2();
            player = h_2.a(context,trackSelector);
            player.a(true);
            player.a(new PlayerEventLogger(){
                @Override
                public void a(boolean b) {
                    Log.d("AnotherPlayer","onLoadingChanged isLoading:"+b);

                }

                @Override
                public void a(boolean playWhenReady, int playbackState) {
                    switch (playbackState){
                        case 3:{ // ready
                            stopBuffering();
                            started = true;
                            callback.onReady();
                        }
                        break;
                        case 2:{ // buffering
                            // Buffering before the first ready state is left to the player. The
                            // progress ticker and retry start only once the stream has played.
                            if (started) {
                                startBuffering();
                            }
                        }
                        break;
                        case 1:{ // idle
                            stopBuffering();
                        }
                        break;
                        case 4:{ // ended
                            // After playback has started, an end of stream is treated as a dropout
                            // and retried. Before that, it is reported as onEnded(0).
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
                public void a(f_2 error) {
                    Log.d("AnotherPlayer","onPlayerError error:"+error+" succeed:"+started);
                    // After the first ready state, errors lead to a retry 30 s later. Before it,
                    // they go straight to onError with no retry.
                    if (started) {
                        startBuffering();
                    } else {
                        stopBuffering();
                        callback.onError(error);
                    }
                }
            });
            com.google.android.exoplayer2.h.g abs = buildMediaSource(context, url, callback);
            player.a(abs);
        }
        /**
         * The codes are 100, 200, 250 and 300. They must stay distinct because the handler
         * switches on them and removeMessages matches by code.
         */
        private static final int MSG_RETRY = 100;
        private static final int MSG_BUFFERING = MSG_RETRY + 100;
        private static final int MSG_BUFFERING_ING = MSG_BUFFERING + 50;
        private static final int MSG_BUFFERING_END = MSG_BUFFERING + 100;
        private void startBuffering() {
            // Removing first means each new buffering report moves the retry to 30 s from now
            // instead of stacking retries.
            handler.removeMessages(MSG_RETRY);
            handler.sendEmptyMessageDelayed(MSG_RETRY, 30000);
            handler.sendEmptyMessage(MSG_BUFFERING);
        }
        private void stopBuffering() {
            // Cancelling the retry here keeps a recovered or released session from reconnecting.
            handler.removeMessages(MSG_RETRY);
            handler.sendEmptyMessage(MSG_BUFFERING_END);
        }
        synchronized void release() {
            // Timers are stopped even when no player exists, so release can run repeatedly.
            stopBuffering();
            if(player != null) {
                player.b();
                player.a();
                player = null;
            }
        }
    }
    private static PlayerSession session;

}
