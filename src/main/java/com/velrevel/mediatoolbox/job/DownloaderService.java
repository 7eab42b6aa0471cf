/*
 * A bound and started Android service that runs FFmpeg and FFprobe jobs for clients over the
 * IMediaToolBoxTask binder, and reports each job's events to one IMediaToolBoxTaskCallback as
 * Bundles that carry STATE and JOB_TYPE. A client gets a ticket from buyTicket and passes it as
 * JOB_ID to startJob, which refuses new work while a job runs. startJob stores the ticket in
 * currentTicket and in the persisted TICKET setting; the stop and callback calls act only for that
 * persisted ticket. startJob picks a command by JOB_TYPE (probe, download, stream or screenshot)
 * and hands it to runJob, which builds the wrapper and the event callback. An idle handler stops
 * the service 15 seconds after the last start or job end, unless a job is still running.
 */
package com.velrevel.mediatoolbox.job;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.velrevel.library.IMediaToolBoxTask;
import com.velrevel.library.IMediaToolBoxTaskCallback;
import com.velrevel.library.json.FFmpegProbeResult;
import com.velrevel.library.json.FFmpegStream;
import com.velrevel.mediatoolbox.DebugLog;
import com.velrevel.mediatoolbox.tools.AppSettings;
import com.velrevel.mediatoolbox.tools.FFmpegCallback;
import com.velrevel.mediatoolbox.tools.FFmpegFactory;
import com.velrevel.mediatoolbox.tools.FFmpegNative;
import com.velrevel.mediatoolbox.tools.MiniUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.UUID;

public class DownloaderService extends Service {

    /**
     * Holds the service weakly; each delayed message checks for a running job and stops the
     * service if there is none.
     */
    private final StopHandler idleHandler = new StopHandler(this);
    /**
     * Only one client receives events at a time; startJob and registerCallback replace it, and
     * unRegisterCallback clears it.
     */
    private IMediaToolBoxTaskCallback callback;
    /**
     * runJob replaces this with a new wrapper for each job, so isJobRunning and the stop calls
     * always act on the latest job.
     */
    private FFmpegNative ffmpeg;
    private MiniBoxNotificationManager notificationManager;
    /**
     * startJob compares this in-memory ticket case-insensitively, while isCurrentTicket compares
     * exactly against the persisted TICKET setting instead.
     */
    private String currentTicket;
    /**
     * Counts stopJob calls since the last runJob; the third call escalates to a full shutdown.
     */
    private int stopRequestCount;
    /**
     * Set only for stream jobs, and sent to the client in the onStart event.
     */
    private String streamUrl;

    private boolean isCurrentTicket(String ticketid) {
        // ticketid must not be null, because equals is called on it.
        return ticketid.equals(AppSettings.getInstance().getString("TICKET"));
    }

    private boolean isJobRunning() {
        // A null wrapper counts as idle; otherwise the job runs until the native side reports it
        // is done.
        return ffmpeg != null && !ffmpeg.isNativeJobDone();
    }

    private static boolean isInsideFolder(String folder, String path) {
        try {
            // Canonical paths resolve ".." and symbolic links before the comparison, so a name
            // that climbs out of the folder is caught.
            String base = new File(folder + "/").getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                // The trailing separator stops a sibling folder from matching by prefix. For
                // example, folder /sdcard/dl gives base /sdcard/dl/, so /sdcard/dl2/x.mp4 does not
                // start with it and the result is false.
                base += File.separator;
            }
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the folder.
            return false;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        DebugLog.debug(this, "onunbind service here");
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Starting itself on bind puts the service in the started state, so it outlives unbinding
        // and the idle handler decides when it stops.
        startService(intent);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.debug(this, "onstartcommand service here");
        // Each start drops any pending idle check and schedules a fresh one 15 seconds out;
        // START_STICKY asks the system to recreate the service if it is killed.
        idleHandler.removeCallbacksAndMessages(null);
        idleHandler.sendEmptyMessageDelayed(0, 15 * 1000);
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.debug(this, "oncreate service");
        shutdownFFmpeg();
        if (null == ffmpeg) {
            // Gives isJobRunning a wrapper to ask before any job has been started.
            ffmpeg = FFmpegFactory.createWrapperNative(this);
        }
        notificationManager = new MiniBoxNotificationManager(this);
        MiniUtils.initConfig(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        DebugLog.debug(this, "On TASK Removed");
        // When the app's task is removed, the running job is asked to stop and the idle countdown
        // restarts, so the service can stop once the job has ended.
        stopJob();
        resetIdleTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.debug(this, "ON DESTROY Service download");
    }

    private void runJob(String[] cmd, Bundle extras) {
        // With no wrapper or no extras, nothing runs and the client gets no event.
        if (ffmpeg == null || extras == null) {
            return;
        }
        final int jobType = extras.getInt("JOB_TYPE");
        final String jobId = extras.getString("JOB_ID");
        final String probeString = extras.getString("TARGET_PROBE_RESULT");
        FFmpegProbeResult probeResult = null;
        if (!TextUtils.isEmpty(probeString)) {
            probeResult = MiniUtils.parseProbeResult(probeString);
        }
        // True only when a probe result came with the job and reports a duration of 0; it selects
        // the argument passed to startNotification.
        final boolean zeroDuration = (probeResult != null && probeResult.getFormat().duration == 0);
        DebugLog.debug(this, "currentJobId : " + currentTicket + " jobId: " + jobId);
        // Resets the counter so each new job gets a fresh allowance of stop requests before
        // stopJob escalates.
        stopRequestCount = 0;
        // The anonymous callback captures jobType and extras, so every event it sends is labelled
        // with this job's type.
        FFmpegCallback ffmpegCallback = new FFmpegCallback() {
            @Override
            public void onStart() {
                if (callback != null) {
                    try {
                        // Only download jobs show a notification.
                        if (jobType == JobConstants.STATUS_RUNNING  && notificationManager != null) {
                            notificationManager.startNotification(zeroDuration ? 501 : 500);
                            DebugLog.debug(this, "download starting");
                        }
                        final Bundle bundle = new Bundle();
                        // The start event carries RESULT_NONE; a stream job also sends the stream
                        // URL so the client can open it.
                        bundle.putInt("STATE", JobConstants.RESULT_NONE);
                        bundle.putInt("JOB_TYPE", jobType);
                        if (jobType == JobConstants.STATUS_DONE) {
                            bundle.putString("MEDIA_STREAM_URL", streamUrl);
                        }
                        callback.onTaskStateChange(bundle);
                    } catch (RemoteException e) {
                    }
                }
            }

            @Override
            public void onProgress(String progress) {
                DebugLog.debug(this, "progress = " + progress);
            }

            @Override
            public void onProgress(long size, double bitrate, double speed, int time, int duration) {
                // The notification update sits inside the callback check too, so with no client
                // registered the notification does not advance.
                if (callback != null) {
                    try {
                        final Bundle bundle = new Bundle();
                        bundle.putInt("STATE", JobConstants.RESULT_OK);
                        bundle.putInt("JOB_TYPE", jobType);
                        bundle.putLong("SIZE", size);
                        bundle.putDouble("BITRATE", bitrate);
                        bundle.putDouble("SPEED", speed);
                        bundle.putInt("TIME", time);
                        bundle.putInt("DURATION", duration);
                        // The notification is updated first, so a client that has died does not
                        // stop it.
                        if (jobType == JobConstants.STATUS_RUNNING && notificationManager != null) {
                            notificationManager.updateProgress(time, duration);
                            DebugLog.debug(this, "progress download time = " + time + ", size = " + size);
                        }
                        callback.onTaskStateChange(bundle);
                    } catch (RemoteException e) {
                    }
                }
            }

            @Override
            public void onError(String msg) {
                DebugLog.debug(this, "error dab = " + msg);
                // Leaves the foreground state before reporting RESULT_FAILED with the FFmpeg
                // message.
                stopForeground(true);
                if (callback != null) {
                    try {
                        final Bundle bundle = new Bundle();
                        bundle.putInt("STATE", JobConstants.RESULT_FAILED);
                        bundle.putInt("JOB_TYPE", jobType);
                        bundle.putString("MESSAGE", msg);
                        callback.onTaskStateChange(bundle);
                        if (jobType == JobConstants.STATUS_RUNNING && notificationManager != null) {
                            notificationManager.stopNotification();
                        }
                    } catch (RemoteException e) {

                    } finally {
                        // Resets the idle timer even if the report throws, but only runs when a
                        // callback is registered.
                        resetIdleTimer();
                    }
                }
                // Clears only the in-memory ticket; the persisted TICKET is left as is, so
                // isCurrentTicket still matches the finished job's ticket.
                currentTicket = null;
            }

            @Override
            public void onFinish(String msg) {
                if (callback != null && extras != null) {
                    DebugLog.debug(this, "rampung kerjaan =  " + jobType + " = ");

                    try {
                        if (jobType == JobConstants.STATUS_RUNNING && notificationManager != null) {
                            notificationManager.stopNotification();
                        }
                        final Bundle bundle = new Bundle();
                        bundle.putInt("STATE", JobConstants.RESULT_CANCELLED);
                        bundle.putInt("JOB_TYPE", jobType);
                        // The output path is rebuilt from the extras in the same way startJob
                        // built it.
                        final boolean isExternalPath = extras.getBoolean("EXTERNAL_JOB");
                        final String outputUri = extras.getString("OUTPUT_URI");
                        final String outputUriExt = extras.getString("OUTPUT_URI_EXT");
                        // For example, a download_path of /sdcard/dl with OUTPUT_URI clip and
                        // OUTPUT_URI_EXT mp4 gives /sdcard/dl/clip.mp4.
                        bundle.putString("OUTPUT_URI", String.format("%s/%s.%s",
                                isExternalPath ? AppSettings.getInstance().getString("download_path_external") : AppSettings.getInstance().getString("download_path"),
                                outputUri, outputUriExt));
                        if (jobType == JobConstants.STATUS_PAUSED) {
                            final String imgPath = AppSettings.getInstance().getString("img_path");
                            // Screenshot jobs rebuild the image path the same way startJob built
                            // imgFile, and send it both as SCREENSHOT_PATH and as the message, in
                            // place of FFmpeg's text.
                            final String tempPath = String.format("%s/%s.png", isExternalPath ? AppSettings.getInstance().getString("download_path_external") : imgPath, extras.getString("OUTPUT_URI"));
                            bundle.putString("SCREENSHOT_PATH", tempPath);
                            msg = tempPath;
                        }
                        bundle.putString("MESSAGE", msg);
                        callback.onTaskStateChange(bundle);
                    } catch (RemoteException e) {
                        DebugLog.debug(this, "remote ex = " + e.getMessage());
                    } catch (Exception e) {
                        // Any other failure is only logged, so the finally block still resets the
                        // idle timer.
                        DebugLog.debug(this, "what the hell here = " + e.getMessage());
                    } finally {
                        resetIdleTimer();
                    }
                }
                // Leaving the foreground state and clearing the ticket happen even when no client
                // is registered.
                stopForeground(true);
                currentTicket = null;
            }
        };
        // Probe jobs run FFprobe through the wrapper; every other type runs FFmpeg through the JNI
        // wrapper. Both replace the field, so the previous instance can no longer be reached by
        // the stop calls.
        if (jobType == JobConstants.STATUS_QUEUED) {
            ffmpeg = FFmpegFactory.createWrapperNative(this);
            ffmpeg.runFFprobe(cmd, ffmpegCallback);
        } else {
            ffmpeg = FFmpegFactory.createNativeJni();
            DebugLog.debug(this, "run command = " + Arrays.toString(cmd));
            ffmpeg.runFFmpeg(cmd, ffmpegCallback);
        }
    }

    /**
     * The interface that clients call across the binder; startJob is the only call that starts
     * work.
     */
    final IMediaToolBoxTask.Stub binder = new IMediaToolBoxTask.Stub() {

        @Override
        public String buyTicket() throws RemoteException {
            // Returns null while a job is running. Otherwise it returns a fresh random UUID, which
            // is not stored until startJob receives it as JOB_ID.
            if (isJobRunning()) {
                DebugLog.debug(this, "out of ticket");
                return null;
            }
            String genTicket = UUID.randomUUID().toString();
            DebugLog.debug(this, "Generated TICKET = " + genTicket);
            return genTicket;
        }

        @Override
        public void startJob(Bundle data, IMediaToolBoxTaskCallback cb) throws RemoteException {

            // A call without data or a callback returns with no reply, since there is nowhere to
            // send one.
            if (data == null || cb == null) {
                DebugLog.debug(this, "GAK ONO CALLBACK DAB PITIKIH");
                return;
            }
            final String jobId = data.getString("JOB_ID");
            if (isJobRunning()) {
                // A caller whose JOB_ID does not match the running ticket (case-insensitively)
                // gets no reply at all, and the running job keeps its callback. A matching caller
                // only reattaches its callback.
                if (!data.containsKey("JOB_ID") || !data.getString("JOB_ID").equalsIgnoreCase(currentTicket)) {
                    DebugLog.debug(this, "who r u");
                    return;
                }
                DebugLog.debug(this, "welcome back, callback setup");
                callback = cb;
                return;
            }
            // With no job running, the old callback is dropped before validation, so a rejected
            // call also leaves no callback registered.
            callback = null;
            // Failures from here are sent straight to cb, because the stored callback has just
            // been cleared.
            if (jobId == null) {
                final Bundle bundle = new Bundle();
                bundle.putInt("STATE", JobConstants.RESULT_FAILED);
                bundle.putString("MESSAGE", "job id null");
                cb.onTaskStateChange(bundle);
                return;
            }

            // The key is tested first because Bundle.getInt would return 0 for a missing JOB_TYPE.
            if (!data.containsKey("JOB_TYPE")) {
                final Bundle bundle = new Bundle();
                bundle.putInt("STATE", JobConstants.RESULT_FAILED);
                bundle.putString("MESSAGE", "no job type");
                cb.onTaskStateChange(bundle);
                return;
            }
            final int jobType = data.getInt("JOB_TYPE");
            // From here the job is accepted: the callback and both copies of the ticket are set
            // before any command runs, so stop requests carrying this ticket already match.
            callback = cb;
            currentTicket = jobId;
            AppSettings.getInstance().setString("TICKET", jobId);
            String targetUri = data.getString("TARGET_URI");
            String outputUri = data.getString("OUTPUT_URI");
            String outputUriExt = data.getString("OUTPUT_URI_EXT");
            final String targetProbeResult = data.getString("TARGET_PROBE_RESULT");
            final boolean isExternalPath = data.getBoolean("EXTERNAL_JOB");
            // A positive OUTPUT_DURATION selects a segment cut; 0 or a missing key selects a plain
            // remux.
            int cutMSec = data.getInt("OUTPUT_DURATION", 0);
            // A probe job runs here, then passes through the remaining type checks, none of which
            // match it.
            if (jobType == JobConstants.STATUS_QUEUED) {
                DebugLog.debug(this, "target url = " + targetUri);
                runJob(CommandBuilder.buildProbeArgs(targetUri), data);
            }
            String outputPath;
            // A download needs both the output name and the extension; if either is missing,
            // nothing runs and no reply is sent.
            if (jobType == JobConstants.STATUS_RUNNING && outputUri != null && outputUriExt != null) {
                if (isExternalPath) {
                    outputPath = AppSettings.getInstance().getString("download_path_external");
                } else {
                    outputPath = AppSettings.getInstance().getString("download_path");
                }
                DebugLog.debug(this, "outpath = " + outputPath);
                // If no download folder is configured, the client gets RESULT_FAILED and the
                // wrapper is shut down.
                if (outputPath == null) {
                    if (cb != null) {
                        final Bundle bundle = new Bundle();
                        bundle.putInt("STATE", JobConstants.RESULT_FAILED);
                        bundle.putInt("JOB_TYPE", jobType);
                        callback.onTaskStateChange(bundle);
                    }
                    shutdownFFmpeg();
                } else {
                    final String outputFile = String.format("%s/%s.%s", outputPath, outputUri, outputUriExt);
                    // Rejects an output name that leaves the folder. For example, ../x with mp4
                    // under /sdcard/dl resolves to /sdcard/x.mp4, which is not inside /sdcard/dl/.
                    if (!isInsideFolder(outputPath, outputFile)) {
                        final Bundle bundle = new Bundle();
                        bundle.putInt("STATE", JobConstants.RESULT_FAILED);
                        bundle.putInt("JOB_TYPE", jobType);
                        callback.onTaskStateChange(bundle);
                        shutdownFFmpeg();
                    } else if (cutMSec > 0) {
                        runJob(CommandBuilder.buildSegmentArgs(String.format("%s", targetUri),
                                outputFile, cutMSec), data);
                    } else {
                        runJob(CommandBuilder.buildRemuxArgs(String.format("%s", targetUri),
                                outputFile), data);
                    }
                }
            }
            // Cleared on every call, so only a stream job started by this call puts a URL into its
            // start event.
            streamUrl = null;
            if ((jobType == JobConstants.STATUS_DONE) && data.containsKey("TARGET_PROBE_RESULT")) {
                boolean support_native_video = false;
                boolean support_native_audio = false;
                // Each flag stays set once any matching stream is seen. Codec names are matched by
                // substring, so a longer name that contains h264 also counts.
                FFmpegProbeResult probeResult = MiniUtils.parseProbeResult(targetProbeResult);
                // once a supported stream is seen, the flag stays set
                for (FFmpegStream stream : probeResult.getStreams()) {
                    if (stream.codec_type.equalsIgnoreCase("video") && (stream.codec_name.contains("h264") || stream.codec_name.contains("vp8"))) {
                        support_native_video = true;
                    }
                    if (stream.codec_type.equalsIgnoreCase("audio") && (stream.codec_name.contains("aac") || stream.codec_name.contains("mp3") || stream.codec_name.contains("wav") || stream.codec_name.contains("vorbis") || stream.codec_name.contains("flac"))) {
                        support_native_audio = true;
                    }
                }
                // Serves the stream on port 19015 of the device's local address, reading targetUri
                // with cast.mp4 appended.
                streamUrl = String.format("http://%s:19015", MiniUtils.getLocalIpAddress());
                runJob(CommandBuilder.buildStreamArgs(String.format("%s/%s", targetUri, "cast.mp4"), streamUrl, support_native_video, support_native_audio), data);
            }
            if (jobType == JobConstants.STATUS_PAUSED) {
                // A missing FRAME_TIME reads as 0.
                int time = data.getInt("FRAME_TIME");
                final String imgPath;
                if (isExternalPath) {
                    imgPath = AppSettings.getInstance().getString("download_path_external");
                } else {
                    imgPath = AppSettings.getInstance().getString("img_path");
                }
                final String imgFile = String.format("%s/%s.png", imgPath, outputUri);
                // Uses the same folder containment check as downloads, with the image folder as
                // the base.
                if (!isInsideFolder(imgPath, imgFile)) {
                    final Bundle bundle = new Bundle();
                    bundle.putInt("STATE", JobConstants.RESULT_FAILED);
                    bundle.putInt("JOB_TYPE", jobType);
                    callback.onTaskStateChange(bundle);
                    shutdownFFmpeg();
                } else {
                    runJob(CommandBuilder.buildScreenshotArgs(String.format("%s", targetUri),
                            imgFile, time), data);
                }
            }
        }

        @Override
        public void stopCurrentJob(String ticketid) throws RemoteException {
            DebugLog.debug(this, "received stop request from ticketid " + ticketid + " == " + currentTicket);
            // Only the persisted ticket may stop the job; stopJob asks FFmpeg to stop and
            // escalates on repeated calls.
            if (isCurrentTicket(ticketid)) {
                stopJob();
            }
        }

        @Override
        public void stopCurrentJobNow(String ticketid) throws RemoteException {
            DebugLog.debug(this, "received force stop request from ticketid " + ticketid + " == " + currentTicket);
            // Stops and shuts down the wrapper at once, without counting toward stopJob's
            // escalation.
            if (isCurrentTicket(ticketid)) {
                shutdownFFmpeg();
            }
        }

        @Override
        public void registerCallback(String ticketid, IMediaToolBoxTaskCallback cb) throws RemoteException {
            // Lets a client attach its callback to the job that holds the persisted ticket, for
            // example after rebinding.
            if (isCurrentTicket(ticketid)) {
                callback = cb;
            }
        }

        @Override
        public void unRegisterCallback(String ticketid) throws RemoteException {
            if (isCurrentTicket(ticketid)) {
                DebugLog.debug(this, "UNREGISTER CALLBACK DAB");
                callback = null;
            }
        }
    };

    public void stopJob() {
        if (ffmpeg != null) {
            // Each call asks FFmpeg to stop and leaves the foreground state. The third call since
            // runJob (count 3, which is over 2) also shuts down the wrapper and restarts the idle
            // timer; calls 1 and 2 do not.
            stopRequestCount++;
            ffmpeg.stopFFmpeg();
            stopForeground(true);
            if (stopRequestCount > 2) {
                DebugLog.debug(this, "FORCE STOP ffmpeg native and shutdown service");
                ffmpeg.shutdown();
                resetIdleTimer();
            }
        }
    }

    public void shutdownFFmpeg() {
        if (ffmpeg != null) {
            // Stops and then shuts down the wrapper; unlike stopJob, it does not touch the idle
            // timer.
            ffmpeg.stopFFmpeg();
            ffmpeg.shutdown();
        }
    }

    private void resetIdleTimer() {
        // Drops any pending check first, so only one stop check is ever queued.
        idleHandler.removeCallbacksAndMessages(null);
        idleHandler.sendEmptyMessageDelayed(0, 15 * 1000);
    }

    private static class StopHandler extends Handler {

        private final WeakReference<DownloaderService> serviceRef;

        private StopHandler(DownloaderService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            DownloaderService service = this.serviceRef.get();
            if (service != null) {
                // If a job is still running, nothing is rescheduled here; later checks come only
                // from resetIdleTimer or onStartCommand.
                if (!service.isJobRunning()) {
                    DebugLog.debug(this, "BYE BYE");
                    service.stopSelf();
                }
            }
        }
    }
}
