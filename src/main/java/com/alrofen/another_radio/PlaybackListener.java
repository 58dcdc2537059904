package com.alrofen.another_radio;

public interface PlaybackListener {
    void onReady();
    void onMetadata(b.a.a.b_2 metadata);
    /**
     * Percent runs from 0 to 100 and goes back to 0 when buffering stops.
     */
    void onBuffering(int percent);
    void onEnded(int errorState);
    void onError(Throwable error);
}
