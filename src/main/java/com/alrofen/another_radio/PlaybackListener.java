/*
 * Callbacks RadioPlayer sends for one stream: readiness, metadata, buffering progress, end,
 * errors.
 */
package com.alrofen.another_radio;

import radio.stream.meta.StreamMetadata;

public interface PlaybackListener {
    void onReady();
    void onMetadata(StreamMetadata metadata);
    void onBuffering(int percent);
    void onEnded(int errorState);
    void onError(Throwable error);
}
