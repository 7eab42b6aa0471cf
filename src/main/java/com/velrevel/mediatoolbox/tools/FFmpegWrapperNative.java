/*
 * Implements FFmpegNative on top of the shared FFmpegWrapper instance and translates its response
 * handler into FFmpegCallback calls. runFFmpeg parses each progress line into numbers. runFFprobe
 * collects all output text in probeOutput and hands it over on success. Job state lives in the
 * wrapper, so isNativeJobDone asks the wrapper whether a command is running, and nativeJobIsDone
 * does nothing.
 */
package com.velrevel.mediatoolbox.tools;

import android.content.Context;

import com.velrevel.mediatoolbox.DebugLog;
import com.velrevel.mediatoolbox.tools.wrapper.FFmpegCommandAlreadyRunningException;
import com.velrevel.mediatoolbox.tools.wrapper.FFmpegResponseHandler;
import com.velrevel.mediatoolbox.tools.wrapper.FFmpegWrapper;

public class FFmpegWrapperNative implements FFmpegNative {

    private FFmpegWrapper ffmpegWrapper;

    /**
     * runFFprobe clears this field and the probe handler appends each output chunk to it.
     */
    private String probeOutput;

    static {
        System.loadLibrary("ffmpeg");
    }

    @Override
    public void runFFmpeg(String[] cmd, FFmpegCallback handler) {
        executeFFmpeg(cmd, handler);
    }

    @Override
    public void stopFFmpeg() {
        if (ffmpegWrapper != null) {
            ffmpegWrapper.sendQuitSignal();
        }
    }

    @Override
    public void runFFprobe(String[] cmd, FFmpegCallback handler) {
        this.probeOutput = "";
        runProbe(cmd, handler);
    }

    @Override
    public void nativeJobIsDone() {

    }

    @Override
    public void shutdown() {
        // Kills whatever process the shared wrapper is running.
        ffmpegWrapper.killRunningProcesses();
    }

    @Override
    public boolean isNativeJobDone() {
        return !ffmpegWrapper.isFFmpegCommandRunning();
    }

    public FFmpegWrapperNative(Context context) {
        ffmpegWrapper = FFmpegWrapper.getInstance(context);
    }

    private void executeFFmpeg(String[] cmd, final FFmpegCallback cb) {
        FFmpegResponseHandler handler = new FFmpegResponseHandler() {

            @Override
            public void onFailure(String s) {
                cb.onError(s);
            }

            @Override
            public void onSuccess(String s) {
                // Reports a fixed text on success; the wrapper's result string is not passed on.
                cb.onFinish("Done exec");
            }

            @Override
            public void onProgress(String s) {
                if (s != null && !s.isEmpty()) {
                    // Expects comma-separated time in microseconds, speed, size, elapsed seconds
                    // and fps; "1500000, 1.2, 345.0, 3, 25" becomes onProgress(1500000, 1.2,
                    // 345.0, 3, 25).
                    String[] temp = s.split(",");
                    try {
                        long time_us = Long.parseLong(temp[0].trim());
                        double speed_x = Double.parseDouble(temp[1].trim());
                        double size_kb = Double.parseDouble(temp[2].trim());
                        int elapsed_sec = Integer.parseInt(temp[3].trim());
                        int fps = Integer.parseInt(temp[4].trim());

                        cb.onProgress(time_us, speed_x, size_kb, elapsed_sec, fps);
                    } catch (NumberFormatException e_num) {
                        DebugLog.debug(this, "error = " + e_num.getMessage());
                    }
                }
            }

            @Override
            public void onStart() {
                cb.onStart();
            }

            @Override
            public void onFinish() {

            }
        };

        try {
            ffmpegWrapper.execute(cmd, handler);
        } catch (FFmpegCommandAlreadyRunningException e) {
            // NOP
        }
    }

    private void runProbe(String[] cmd, final FFmpegCallback cb) {

        FFmpegResponseHandler handler = new FFmpegResponseHandler() {

            @Override
            public void onFailure(String s) {
                cb.onError(s);
            }

            @Override
            public void onSuccess(String s) {
                cb.onFinish(probeOutput);
            }

            @Override
            public void onProgress(String s) {
                // Chunks are joined without separators, so the final string is the probe output as
                // emitted.
                probeOutput += s;
            }

            @Override
            public void onStart() {
                cb.onStart();
            }

            @Override
            public void onFinish() {

            }
        };

        try {
            // The 60-second timeout is set on the shared wrapper before the probe starts.
            ffmpegWrapper.setTimeout(60 * 1000L); // 60 sec
            ffmpegWrapper.probe(cmd, handler);
        } catch (FFmpegCommandAlreadyRunningException e) {
            // NOP
        }

    }
}
