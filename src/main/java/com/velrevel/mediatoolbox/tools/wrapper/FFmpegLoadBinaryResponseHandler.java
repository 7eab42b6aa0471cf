/*
 * Receives the start, outcome and end of FFmpegWrapper.loadBinary's version check.
 */
package com.velrevel.mediatoolbox.tools.wrapper;

public interface FFmpegLoadBinaryResponseHandler {

    void onStart();

    void onSuccess();

    void onFailure();

    void onFinish();
}
