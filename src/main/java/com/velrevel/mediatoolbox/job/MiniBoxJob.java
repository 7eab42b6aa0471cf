/*
 * Runs one queued media task in the background: depending on the job type, it probes a target URI,
 * downloads the target and grabs a screenshot, or runs a ten-second test wait. onRun connects to
 * the media job service, dispatches on jobType, then clears its subscriptions and disconnects.
 * Each phase posts a status Bundle on the app event bus: JOB_STATUS 1 at start, 2 for download
 * progress, 3 on finish and 4 when the download chain fails. Results go into the MiniTarget record
 * whose id equals the job ID. The work holds the job thread through blocking Rx calls, and any
 * throwable escaping onRun cancels the job with no retry.
 */
package com.velrevel.mediatoolbox.job;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.velrevel.library.json.FFmpegProbeResult;
import com.velrevel.library.json.FFmpegStream;
import com.velrevel.mediatoolbox.DebugLog;
import com.velrevel.mediatoolbox.VelreVel;
import com.velrevel.mediatoolbox.event.RxBus;
import com.velrevel.mediatoolbox.tools.MediaJobServiceClient;
import com.velrevel.mediatoolbox.tools.MiniUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.realm.Realm;

@SuppressWarnings("ALL")
public class MiniBoxJob extends Job {

    /**
     * Job ID read from the bundle; it tags the job, keys the MiniTarget lookups and is put into
     * every Bundle sent to the service or the bus.
     */
    private String jobID;
    /**
     * Chooses the branch in onRun: JobConstants.STATUS_QUEUED probes, STATUS_RUNNING downloads,
     * and 1000 runs the long test.
     */
    private int jobType;
    /**
     * Sent to the service as JOB_URI_TARGET; runDownload replaces it with the download's
     * OUTPUT_URI, so the later probe and the screenshot work on the downloaded file.
     */
    private String jobUriTarget;
    /**
     * These three are created in onRun, so they are still null if the job is cancelled before it
     * runs, which is why onCancel checks them.
     */
    private MediaJobServiceClient rxJobService;
    private RxBus rxBus;
    private CompositeDisposable disposables;

    public MiniBoxJob(Bundle bundle){
        // Priority 1000, runs only with a network, and joins group FFMPEG_JOB so the queue runs
        // such jobs one after another; the job ID tag lets the job be found by that ID.
        super(new Params(1000).requireNetwork().groupBy("FFMPEG_JOB").addTags(bundle.getString("JOB_ID")));

        jobID = bundle.getString("JOB_ID");
        jobType = bundle.getInt("JOB_TYPE");
        jobUriTarget = bundle.getString("JOB_URI_TARGET");
        DebugLog.debug(this,"Job Constructor dab !!!!! == " + getId() + ", " + getRunGroupId());
    }

    @Override
    public void onAdded() {

    }
    /**
     * The type checks are separate ifs, so a jobType that matches none of them does no work but
     * still disconnects from the service.
     */
    @Override
    public void onRun() throws Throwable {
        Bundle result = new Bundle();

        // Returns before any service connection is made, so there is nothing to disconnect.
        if (TextUtils.isEmpty(jobID)) return;


        // get current bus object
        rxBus = VelreVel.getInstance().getEventBus();

        // get connection to service
        Context context = getApplicationContext();
        rxJobService = new MediaJobServiceClient(context);
        disposables = new CompositeDisposable();

        MiniUtils.setCurrentJobPending(jobID, false);


        result.putString("JOB_ID", jobID);

        if(jobType==JobConstants.STATUS_QUEUED) {
            runCheckUri(result);
        }

        if(jobType==JobConstants.STATUS_RUNNING)  {
            runDownload(result);
        }

        if(jobType==1000){
            startLongTest();

        }
        // Disposes every subscription gathered during the run, including the download observer,
        // once the blocking work has returned, and lets the job service go.
        if (null != disposables) disposables.clear();
        rxJobService.disconnect();
        DebugLog.debug(this,"rampung blocking ki " + jobID);



    }

    /**
     * Observable.just with no scheduler runs the consumer on the calling thread, so this holds the
     * job thread for about ten seconds before onRun carries on.
     */
    private void startLongTest() {
        DebugLog.debug(this,"kudune start long test ki ============== " + jobID);

        Observable.just(1).doOnNext(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                DebugLog.debug(this, "wakaka wakwaa job  = " + jobID + " " + Thread.currentThread().getName());
            }
        }).subscribe();
    }

    /**
     * One blocking chain: connect, get a probe result, download while reporting progress, re-probe
     * the output, then request a screenshot at half the duration. blockingLast waits for the last
     * screenshot string; an error at any step, or a stream that ends with no item, lands in the
     * catch block and posts JOB_STATUS 4.
     */
    private void runDownload(Bundle result) {
        DebugLog.debug(this,"onRun job starting download ");

        result.putInt("JOB_TYPE", JobConstants.STATUS_RUNNING);
        result.putInt("JOB_STATUS",1);
        rxBus.post(result);

        MiniUtils.setKindOfJob(jobID, JobConstants.STATUS_RUNNING);

        try {

            rxJobService.connectJobService()
                    .flatMap((Function<Boolean, Observable<FFmpegProbeResult>>) (status) -> {
                        // A stored probe result is reused; an empty one means the target was never
                        // probed, so the service is asked again.
                        MiniTarget target = MiniUtils.findTarget(jobID,true);
                        if (TextUtils.isEmpty(target.getProbeResult())) {
                            return probeUri();
                        }else {
                            return Observable.just(MiniUtils.parseProbeResult(target.getProbeResult()));
                        }
                    })
                    .flatMap((Function<FFmpegProbeResult, Observable<Bundle>>) (FFmpegProbeResult probeResult) -> {
                                // A probe that reports an error stops the chain here, before any
                                // download starts.
                                if(probeResult.hasError()){
                                    // jika error propagate error ke client
                                    return Observable.error(new Throwable("Not valid media"));
                                }else {
                                    // lanjutkan ke bagian download
                                    return Observable.create(e -> {
                                        // The service observer is bridged by hand: its
                                        // subscription goes into disposables so that onRun or
                                        // onCancel can stop it, and errors and completion pass
                                        // through to the outer emitter.
                                        rxJobService.downloadUri(buildJobBundle()).subscribe(new Observer() {
                                            @Override
                                            public void onNext(Object o) {
                                                handleState((Bundle) o);
                                            }

                                            @Override
                                            public void onError(Throwable throwable) {
                                                e.onError(throwable);
                                            }

                                            @Override
                                            public void onComplete() {
                                                DebugLog.debug(this,"RAMPUNG COMPLETED DOWNLOAD ==== 2");
                                                e.onComplete();
                                            }

                                            @Override
                                            public void onSubscribe(Disposable d) {
                                                disposables.add(d);
                                            }

                                            // Only two states matter: RESULT_OK posts progress on
                                            // the bus, and RESULT_CANCELLED sets progress to 100
                                            // and forwards the bundle, whose OUTPUT_URI drives the
                                            // next step; any other state is ignored.
                                            public void handleState(Bundle b) {

                                                int status = b.getInt("STATE");
                                                if (status == JobConstants.RESULT_OK) {
                                                    int time = b.getInt("TIME");
                                                    int duration = b.getInt("DURATION");
                                                    // Progress is worked out in doubles, e.g. TIME 30
                                                    // with DURATION 120 gives 25. A DURATION of 0
                                                    // (length not known) gives 0.
                                                    int progress = duration > 0 ? (int) (time * 100.00 / duration) : 0;

                                                    // The same result Bundle is updated and reposted on
                                                    // every progress tick, so it keeps the JOB_ID and
                                                    // JOB_TYPE set at the start.
                                                    result.putInt("TIME", time);
                                                    result.putInt("JOB_PROGRESS", progress);
                                                    result.putInt("JOB_STATUS",2);
                                                    rxBus.post(result);
                                                }
                                                if (status == JobConstants.RESULT_CANCELLED) {
                                                    MiniUtils.setProgress(jobID,100);
                                                    e.onNext(b);
                                                }
                                            }
                                        });
                                    });
                                }
                            }
                    )
                    .flatMap((Function<Bundle, ObservableSource<FFmpegProbeResult>>) downloadResult -> {
                        // check jika URI sudah ada

                        jobUriTarget = downloadResult.getString("OUTPUT_URI");
                        DebugLog.debug(this, "check URI hasil download " + jobUriTarget);

                        if (!TextUtils.isEmpty(jobUriTarget)) {

                            // probeUri builds its request from jobUriTarget, which now holds the
                            // output URI, so this step checks the downloaded file and updates the
                            // record's size and duration.
                            return probeUri();

                        } else {
                            return Observable.error(new Throwable("Download failed"));
                        }

                    })
                    .flatMap((Function<FFmpegProbeResult, ObservableSource<String>>) target -> {
                        // disini steup screenshot
                        int time = (int)MiniUtils.findTarget(jobID,true).getDuration()/2;
                        // The cast binds before the division: a stored duration of 125.8 becomes
                        // 125, then 62 after integer division, so the screenshot is taken near the
                        // middle of the media.
                        return requestScreenShot(jobUriTarget,false,time).doOnNext(new Consumer<String>() {
                            @Override
                            public void accept(String s) throws Exception {
                                // Each screenshot string gets its own Realm instance and write
                                // transaction, and the instance is closed once the write finishes.
                                Realm realm = Realm.getDefaultInstance();
                                realm.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        MiniTarget target = realm.where(MiniTarget.class).equalTo("id", jobID).findFirst();
                                        if (target != null) {
                                            target.setScreenshot(s);
                                        }
                                    }
                                });
                                realm.close();
                            }
                        });
                    })
                    .blockingLast();


            // Reached only when blockingLast returned an item, that is, after the screenshot
            // string was written.
            result.putInt("JOB_STATUS",3);
            rxBus.post(result);

        } catch (Exception e) {
            result.putInt("JOB_STATUS",4);
            rxBus.post(result);
        }

        // The job is marked done whether the download succeeded or failed.
        MiniUtils.setCurrentJobDone(jobID,true);
    }

    /**
     * Probe-only path: it connects, probes the original target URI and lets probeUri write the
     * result into the record, blocking until the stream ends before it posts JOB_STATUS 3 and
     * marks the job done.
     */
    private void runCheckUri(Bundle bundle) {
        DebugLog.debug(this,"onRun job starting checkuri ");
        bundle.putInt("JOB_TYPE",JobConstants.STATUS_QUEUED);
        bundle.putInt("JOB_STATUS",1);
        rxBus.post(bundle);

        MiniUtils.setKindOfJob(jobID, JobConstants.STATUS_QUEUED);

        rxJobService.connectJobService().flatMap((Function<Boolean, ObservableSource<FFmpegProbeResult>>) o -> {

            return probeUri();

        }).blockingSubscribe();


        bundle.putInt("JOB_STATUS",3);
        rxBus.post(bundle);
        MiniUtils.setCurrentJobDone(jobID,true);
    }


    /**
     * Given shouldReRunOnThrowable, this also runs after any throwable from onRun; disposing the
     * subscriptions here stops the download observer.
     */
    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        if (null != disposables) disposables.clear();
        DebugLog.debug(this,"job run cancelled dab !!!!! = " + jobUriTarget);

        if(rxJobService!=null){
            rxJobService.disconnect();
        }
    }

    /**
     * Every failure cancels; neither the throwable nor the run counts are consulted.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {

        return RetryConstraint.CANCEL;
    }

    /**
     * Built fresh on each call, so it carries whatever jobUriTarget holds at that moment.
     */
    private Bundle buildJobBundle(){
        Bundle result = new Bundle();
        result.putString("JOB_ID", jobID);
        result.putString("JOB_URI_TARGET",jobUriTarget);
        return result;
    }

    /**
     * Asks the service to probe jobUriTarget and writes each non-null result into the MiniTarget
     * record in one transaction before passing it on; if no record matches, the write is skipped.
     */
    private Observable<FFmpegProbeResult> probeUri() {
        return rxJobService.checkUri(buildJobBundle()).doOnNext(
                new Consumer<FFmpegProbeResult>() {
                    @Override
                    public void accept(final FFmpegProbeResult ffmpegProbeResult) throws Exception {
                        // do update realm object
                        if (ffmpegProbeResult != null) {
                            final Realm realm = Realm.getDefaultInstance();

                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    MiniTarget target = realm.where(MiniTarget.class).equalTo("id", jobID).findFirst();
                                    if (target != null) {
                                        // The raw result is kept as fastjson text, which
                                        // runDownload later reuses instead of probing again; it is
                                        // stored even when the probe reports an error.
                                        target.setProbeResult(JSON.toJSONString(ffmpegProbeResult));

                                        // handle output error
                                        if (ffmpegProbeResult.hasError()) {
                                            target.setTargetUriValid(false);
                                        } else {
                                            target.setTargetUriValid(true);
                                        }

                                        // Size, duration and media kind are updated only when the
                                        // probe returned format data.
                                        if(ffmpegProbeResult.getFormat()!=null){
                                            target.setSize(ffmpegProbeResult.format.size);
                                            target.setDuration(ffmpegProbeResult.format.duration);

                                            boolean has_video = false;
                                            boolean has_audio = false;
                                            for (FFmpegStream stream: ffmpegProbeResult.getStreams()) {
                                                if(stream.codec_type.equalsIgnoreCase("video")) has_video=true;
                                                if(stream.codec_type.equalsIgnoreCase("audio")) has_audio=true;
                                            }

                                            // Audio only gives KIND_COPY, video only gives
                                            // KIND_TRANSCODE and both give KIND_SEGMENT; with
                                            // neither stream type, the stored kind is left as it
                                            // was.
                                            if(has_audio && !has_video){
                                                target.setKindOfMedia(JobConstants.KIND_COPY);
                                            }
                                            if(!has_audio && has_video){
                                                target.setKindOfMedia(JobConstants.KIND_TRANSCODE);
                                            }
                                            if(has_audio && has_video){
                                                target.setKindOfMedia(JobConstants.KIND_SEGMENT);
                                            }


                                        }

                                    }

                                }
                            });
                            realm.close();
                        }
                    }
                });
    }

    /**
     * Adds TARGET, REMOTE and TIME to the usual JOB_ID and JOB_URI_TARGET; runDownload passes the
     * downloaded URI as the target and false for remote.
     */
    private Observable<String> requestScreenShot(String target, boolean remote, int time) {

        Bundle bundle = buildJobBundle();
        bundle.putString("TARGET",target);
        bundle.putBoolean("REMOTE",remote);
        bundle.putInt("TIME",time);

        return rxJobService.getScreenShot(bundle);
    }


}
