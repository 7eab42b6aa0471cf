/*
 * Binds to DownloaderService in this app's package and drives it through the IMediaToolBoxTask
 * AIDL interface, with each operation exposed as an RxJava Observable. The work inside every
 * Observable runs only on subscription. connectJobService must therefore have emitted before the
 * other observables are subscribed, because each reads the taskService field that
 * onServiceConnected sets, and each signals an error while that field is null. checkUri,
 * downloadUri and getScreenShot follow the same path. Each buys a ticket from the service, records
 * it against the local job id through MiniUtils, and starts a job with a Bundle and a callback.
 * The callback turns the service's STATE values into onNext, onError or onComplete.
 */
package com.velrevel.mediatoolbox.tools;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.velrevel.library.IMediaToolBoxTask;
import com.velrevel.library.IMediaToolBoxTaskCallback;
import com.velrevel.library.json.FFmpegProbeResult;
import com.velrevel.mediatoolbox.DebugLog;
import com.velrevel.mediatoolbox.job.DownloaderService;
import com.velrevel.mediatoolbox.job.JobConstants;
import com.velrevel.mediatoolbox.job.MiniTarget;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

@TargetApi(19)
public class MediaJobServiceClient implements RxJobService {
    private final Context context;
    /**
     * Replaced on every subscription to connectJobService; disconnect unbinds whichever connection
     * was set last.
     */
    private ServiceConnection serviceConnection;
    /**
     * Stays null until the service connects; every job observable checks it when subscribed, not
     * when created.
     */
    private IMediaToolBoxTask taskService;

    public MediaJobServiceClient(Context context) {
        this.context = context;
        taskService = null;
    }

    public void disconnect() {
        DebugLog.debug(this, "closed ki");
        // Does nothing if connectJobService was never subscribed.
        if (serviceConnection != null && context != null) {
            context.unbindService(serviceConnection);
        }
    }

    @Override
    public Observable<Boolean> connectJobService() {

        // Nothing is bound until subscription; the stream emits true once and completes when the
        // binder arrives.
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) throws Exception {
                Intent intent = new Intent();
                // The explicit package and class name make the bind target this package's
                // DownloaderService.
                intent.setClassName("com.velrevel.mediatoolbox", DownloaderService.class.getName());
                DebugLog.debug(this, "service class name " + DownloaderService.class.getName());
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName className, IBinder service) {
                        // asInterface turns the raw binder into the AIDL interface that the other
                        // methods call.
                        taskService = IMediaToolBoxTask.Stub.asInterface(service);
                        DebugLog.debug(this, "RX onServiceConnected(): Connected");
                        emitter.onNext(true);
                        emitter.onComplete();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName arg0) {
                        // If the connection drops before it completes, the stream ends with no
                        // value; once the stream has completed, RxJava ignores this call.
                        emitter.onComplete();
                    }
                };
                // BIND_AUTO_CREATE starts the service if it is not already running.
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);


            }
        });
    }

    @Override
    public Observable<FFmpegProbeResult> checkUri(final Bundle extra) {
        // The extras are read when checkUri is called; the service is contacted only on
        // subscription.
        final String jobId = extra.getString("JOB_ID");
        final String uriTarget = extra.getString("JOB_URI_TARGET");

        return Observable.create(new ObservableOnSubscribe<FFmpegProbeResult>() {
            @Override
            public void subscribe(final ObservableEmitter<FFmpegProbeResult> emitter) throws Exception {
                if (taskService != null) {
                    // A null ticket means the service issued none, and the stream ends with an
                    // error.
                    String ticket = taskService.buyTicket();

                    if (ticket != null) {
                        DebugLog.debug(this, "rak null iki tiketmu = " + ticket);

                        // Stores the ticket under the local job id, because the service knows the
                        // job only by its ticket.
                        MiniUtils.updateTicket(jobId, ticket);
                        final IMediaToolBoxTaskCallback.Stub taskCallback = new IMediaToolBoxTaskCallback.Stub() {

                            @Override
                            public void onTaskStateChange(Bundle bundle) throws RemoteException {
                                int taskState = bundle.getInt("STATE");
                                if (taskState == JobConstants.RESULT_FAILED) {
                                    DebugLog.debug(this, "check uri error");
                                    String message = bundle.getString("MESSAGE");
                                    // On failure the job is stopped with stopCurrentJob, not the
                                    // immediate variant, before the MESSAGE text becomes the
                                    // error.
                                    taskService.stopCurrentJob(ticket);
                                    emitter.onError(new Throwable(message));
                                }
                                if (taskState == JobConstants.RESULT_CANCELLED) {
                                    // For this job, CANCELLED carries the probe output as JSON in
                                    // MESSAGE; a parse that returns null becomes a "Json parse
                                    // Error" error.
                                    String json = bundle.getString("MESSAGE");
                                    FFmpegProbeResult probeResult = MiniUtils.parseProbeResult(json);
                                    DebugLog.debug(this, "probe result check = " + json);
                                    taskService.stopCurrentJob(ticket);
                                    if (probeResult != null) {
                                        DebugLog.debug(this, "probe result = FPR success");
                                        emitter.onNext(probeResult);
                                        emitter.onComplete();
                                    } else {
                                        DebugLog.debug(this, "probe result = FPR ERROR");
                                        emitter.onError(new Throwable("Json parse Error"));
                                    }
                                }
                            }
                        };

                        Bundle jobExtra = new Bundle();
                        // The ticket, not the local job id, goes out as JOB_ID. JOB_TYPE is the
                        // only field whose value differs across the three job methods:
                        // STATUS_QUEUED here, STATUS_RUNNING in downloadUri and STATUS_PAUSED in
                        // getScreenShot.
                        jobExtra.putString("JOB_ID", ticket);
                        jobExtra.putString("TARGET_URI", uriTarget);
                        jobExtra.putInt("JOB_TYPE", JobConstants.STATUS_QUEUED);

                        taskService.startJob(jobExtra, taskCallback);
                    } else {
                        emitter.onError(new Throwable("who r u"));
                    }
                } else {
                    emitter.onError(new Throwable("JobService not Connected"));
                }
            }
        })
                ;
    }

    @Override
    public Observable<Bundle> downloadUri(final Bundle extra) {
        final String jobId = extra.getString("JOB_ID");
        final String uriTarget = extra.getString("JOB_URI_TARGET");

        return Observable.create(new ObservableOnSubscribe<Bundle>() {
            @Override
            public void subscribe(final ObservableEmitter<Bundle> emitter) throws Exception {
                if (taskService != null) {
                    String ticket = taskService.buyTicket();

                    if (ticket != null) {
                        DebugLog.debug(this, "rak null iki tiketmu = " + ticket);
                        MiniUtils.updateTicket(jobId, ticket);

                        final IMediaToolBoxTaskCallback.Stub taskCallback = new IMediaToolBoxTaskCallback.Stub() {

                            @Override
                            public void onTaskStateChange(Bundle bundle) throws RemoteException {
                                int taskState = bundle.getInt("STATE");
                                // NONE and OK are progress reports: each stores a percentage for
                                // the local job and emits the raw bundle, so subscribers get many
                                // values before completion.
                                if (taskState == JobConstants.RESULT_NONE || taskState == JobConstants.RESULT_OK) {
                                    int currentTime = bundle.getInt("TIME");
                                    int totalDuration = bundle.getInt("DURATION");
                                    // Percentage is the share of TIME in DURATION, e.g. TIME 30
                                    // and DURATION 120 give 25. A DURATION of 0 (length not known)
                                    // gives 0.
                                    int percentage = totalDuration > 0 ? (int) ((currentTime * 100.0) / totalDuration) : 0;
                                    MiniUtils.setProgress(jobId, percentage);

                                    emitter.onNext(bundle);
                                }

                                if (taskState == JobConstants.RESULT_FAILED) {
                                    // This method and getScreenShot stop their jobs with
                                    // stopCurrentJobNow; checkUri uses stopCurrentJob.
                                    taskService.stopCurrentJobNow(ticket);
                                    String message = bundle.getString("MESSAGE");
                                    emitter.onError(new Throwable(message));
                                }

                                // CANCELLED ends the download: the job is stopped, the last bundle
                                // is emitted, and the stream completes.
                                if (taskState == JobConstants.RESULT_CANCELLED) {
                                    taskService.stopCurrentJobNow(ticket);
                                    emitter.onNext(bundle);
                                    emitter.onComplete();
                                }
                            }
                        };

                        // The local target record supplies the probe JSON and the output locations
                        // that are sent with the job.
                        MiniTarget target = MiniUtils.findTarget(jobId, true);

                        Bundle jobExtra = new Bundle();
                        jobExtra.putString("JOB_ID", ticket);
                        jobExtra.putString("TARGET_URI", uriTarget);
                        jobExtra.putString("TARGET_PROBE_RESULT", target.getProbeResult());
                        jobExtra.putString("OUTPUT_URI", target.getOutputUri());
                        jobExtra.putString("OUTPUT_URI_EXT", target.getOutputUriExt());
                        jobExtra.putInt("JOB_TYPE", JobConstants.STATUS_RUNNING);
                        jobExtra.putBoolean("EXTERNAL_JOB", false);

                        taskService.startJob(jobExtra, taskCallback);

                    } else {
                        emitter.onError(new Throwable("who r u"));
                    }
                } else {

                    emitter.onError(new Throwable("JobService not Connected"));
                }

            }
        });
    }

    @Override
    public Observable<String> getScreenShot(final Bundle extra) {
        final String jobId = extra.getString("JOB_ID");
        final String jobUriTarget = extra.getString("JOB_URI_TARGET");
        final String target = extra.getString("TARGET");
        // REMOTE chooses which extra becomes TARGET_URI below.
        final boolean remote = extra.getBoolean("REMOTE");
        final int time = extra.getInt("TIME");
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> emitter) throws Exception {
                if (taskService != null) {

                    final String ticket = taskService.buyTicket();

                    MiniUtils.updateTicket(jobId, ticket);

                    if (ticket != null) {
                        final IMediaToolBoxTaskCallback.Stub taskCallback = new IMediaToolBoxTaskCallback.Stub() {

                            @Override
                            public void onTaskStateChange(Bundle bundle) throws RemoteException {
                                int taskState = bundle.getInt("STATE");
                                if (taskState == JobConstants.RESULT_FAILED) {
                                    taskService.stopCurrentJobNow(ticket);
                                    String message = bundle.getString("MESSAGE");
                                    emitter.onError(new Throwable(message));

                                }
                                // CANCELLED carries the result string in MESSAGE, which is emitted
                                // as the only value.
                                if (taskState == JobConstants.RESULT_CANCELLED) {
                                    taskService.stopCurrentJobNow(ticket);
                                    String message = bundle.getString("MESSAGE");
                                    emitter.onNext(message);
                                    emitter.onComplete();
                                }
                            }
                        };


                        Bundle jobExtra = new Bundle();


                        jobExtra.putString("JOB_ID", ticket);
                        // A TIME up to 500 is sent unchanged and a larger one is moved 100
                        // earlier: 500 stays 500, 501 becomes 401 and 2000 becomes 1900.
                        if (time <= 500) {
                            jobExtra.putInt("FRAME_TIME", time);
                        }else {
                            jobExtra.putInt("FRAME_TIME", time-100);
                        }
                        // A remote job uses the JOB_URI_TARGET extra; otherwise the TARGET extra
                        // is used.
                        if (remote) {
                            jobExtra.putString("TARGET_URI", jobUriTarget);
                        } else { // not remote
                            jobExtra.putString("TARGET_URI", target);
                        }
                        // OUTPUT_URI carries the local job id, not a file path.
                        jobExtra.putString("OUTPUT_URI", jobId);
                        jobExtra.putInt("JOB_TYPE", JobConstants.STATUS_PAUSED);

                        taskService.startJob(jobExtra, taskCallback);
                    } else {
                        emitter.onError(new Throwable("who r u"));
                    }
                } else {
                    emitter.onError(new Throwable("JobService not Connected"));
                }
            }
        });
    }

    /**
     * The ticket is handed straight to the service, so it must be the one from buyTicket, not the
     * local job id.
     */
    @Override
    public Observable<Boolean> stopJob(final String ticket, final boolean now) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) throws Exception {
                // Without a connection, this and slotAvailable signal an error, as the job
                // methods do.
                if (taskService != null) {

                    // now selects stopCurrentJobNow, otherwise stopCurrentJob; true is emitted
                    // after the call returns, whatever its effect.
                    if (now) {
                        taskService.stopCurrentJobNow(ticket);
                    } else {

                        taskService.stopCurrentJob(ticket);
                    }
                    emitter.onNext(true);
                    emitter.onComplete();
                } else {
                    emitter.onError(new Throwable("JobService not Connected"));
                }


            }
        });
    }

    @Override
    public Observable<Boolean> slotAvailable() {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) throws Exception {
                if (taskService != null) {
                    // a slot is free when the service hands out a ticket
                    emitter.onNext(!TextUtils.isEmpty(taskService.buyTicket()));
                    emitter.onComplete();

                } else {
                    emitter.onError(new Throwable("JobService not Connected"));
                }
            }
        });

    }


}
