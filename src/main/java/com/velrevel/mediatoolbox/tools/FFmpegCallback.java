/*
 * Receives start, progress, finish and error notifications from an ffmpeg or ffprobe run.
 */
package com.velrevel.mediatoolbox.tools;

public interface FFmpegCallback {

    void onError(String message);

    void onFinish(String result);

    void onProgress(String message);

    void onStart();

    void onProgress(long mediaDurationUs, double bitrate, double size_kB_mB, int t, int fps);
}
