package com.velrevel.mediatoolbox.tools.wrapper;

/**
 * Events of one FFmpegWrapper command: onStart, onProgress for each piece of output, then
 * onSuccess or onFailure, then onFinish.
 */
public interface FFmpegResponseHandler {

    /**
     * Every callback comes on the wrapper's own thread, not the caller's.
     */
    void onStart();

    void onProgress(String message);

    void onSuccess(String message);

    void onFailure(String message);

    void onFinish();
}
