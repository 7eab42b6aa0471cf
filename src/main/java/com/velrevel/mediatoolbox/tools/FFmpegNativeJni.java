/*
 * Runs ffmpeg or ffprobe through native calls on one background thread, one job at a time.
 * runFFmpeg and runFFprobe create the executor on first use and submit a task only while no job
 * future is stored. The task prepends the program name as argv[0], makes the blocking native call,
 * then clears the stored future through nativeJobIsDone. stopFFmpeg raises a flag, and shutdown
 * cancels the job and discards the executor so the next run builds a new one.
 */
package com.velrevel.mediatoolbox.tools;

import com.velrevel.mediatoolbox.DebugLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FFmpegNativeJni implements FFmpegNative {

    public static final int CHECK_INPUT = 0x01;
    public static final int PROCESS_INPUT = 0x02;

    /**
     * Set when a job is submitted and cleared by nativeJobIsDone or shutdown; while it is
     * non-null, new runs are refused.
     */
    private Future<?> nativeFFJob = null;
    ExecutorService executor = null;

    /**
     * Flag indicating to stop FFmpeg.
     */
    private volatile boolean isFFmpegStopRequested = false;


    private native void probe(String[] cmd, FFmpegCallback cb);

    private native void execute(String[] cmd, FFmpegCallback cb);

    static {
        System.loadLibrary("ffmpeg");
        System.loadLibrary("jni-ffprobe");
        System.loadLibrary("jni-ffmpeg");
    }

    @Override
    public synchronized void runFFmpeg(final String[] cmd, final FFmpegCallback cb) {

        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        // A call made while a job is stored is only logged; its command is dropped, not queued.
        if (executor != null && nativeFFJob == null) {
            DebugLog.debug(this, "TRY Start FFMPEG");

            Runnable ffmpegRunnable = new Runnable() {
                @Override
                public void run() {

                    // Builds a C-style argv with the program name first; for example, {"-i","a"}
                    // becomes {"ffmpeg","-i","a"}.
                    String[] argv = new String[cmd.length + 1];
                    argv[0] = "ffmpeg";
                    System.arraycopy(cmd, 0, argv, 1, cmd.length);
                    execute(argv, cb);
                    DebugLog.debug(this, "sampe sini lho");
                    // Runs on the worker thread after execute returns and clears nativeFFJob so
                    // the next job can start; it waits for runFFmpeg to store nativeFFJob first.
                    nativeJobIsDone();
                }
            };

            // The stop flag is reset before each submission, so a stop requested for an earlier
            // job does not carry over.
            isFFmpegStopRequested = false;
            nativeFFJob = executor.submit(ffmpegRunnable);
        } else {
            DebugLog.debug(this, "ffmpeg thread still running");
        }
    }

    @Override
    public void stopFFmpeg() {
        if (nativeFFJob != null) {
            DebugLog.debug(this, "TRY Stop FFMPEG");
            // Only sets the flag; the native call reads it and stops ffmpeg, which closes its
            // output and returns.
            isFFmpegStopRequested = true;
        }
    }

    @Override
    public synchronized void runFFprobe(final String[] command, final FFmpegCallback cb) {

        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        if (executor != null && nativeFFJob == null) {
            DebugLog.debug(this, "TRY Start FFProbe");

            Runnable ffmpegRunnable = new Runnable() {
                @Override
                public void run() {

                    // Same argv layout as runFFmpeg, with ffprobe as the program name.
                    String[] argv = new String[command.length + 1];
                    argv[0] = "ffprobe";
                    System.arraycopy(command, 0, argv, 1, command.length);
                    probe(argv, cb);
                    nativeJobIsDone();
                }
            };

            isFFmpegStopRequested = false;
            nativeFFJob = executor.submit(ffmpegRunnable);
        } else {
            DebugLog.debug(this, "ffmpeg thread still running");
        }
    }

    @Override
    public synchronized void nativeJobIsDone() {
        if (nativeFFJob != null) {
            nativeFFJob.cancel(true);
            nativeFFJob = null;
            isFFmpegStopRequested = false;
        }
    }

    @Override
    public void shutdown() {
        if (nativeFFJob != null) {
            nativeFFJob.cancel(true);
            nativeFFJob = null;
        }

        if (executor != null) {
            // shutdownNow interrupts the worker, and nulling the field lets the next run create a
            // fresh executor.
            executor.shutdownNow();
            executor = null;
        }
    }

    @Override
    public boolean isNativeJobDone() {
        // True before any run, and again after a task clears itself or shutdown runs.
        return (nativeFFJob == null);
    }
}
