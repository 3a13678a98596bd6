/*
 * Callbacks receiving the video when it is prepared and when it finishes.
 */
package com.smaato.soma;

public interface VideoListener {
    void onVideoFinished(VideoInterface videoInterface);

    void onVideoPrepared(VideoInterface videoInterface);
}
