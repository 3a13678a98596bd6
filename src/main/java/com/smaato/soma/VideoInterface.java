/*
 * Playback control contract: start, pause, stop, and report the current VideoState.
 */
package com.smaato.soma;

public interface VideoInterface {
    enum VideoState {
        EMPTY, STOPPED, FINISHED, PAUSED, RUNNING
    }

    void start();

    void pause();

    void stop();

    VideoState getState();
}
