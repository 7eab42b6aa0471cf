/*
 * Lets the user paste or type a media URL, probe it through a background job, review the probed
 * codecs, duration and size, name an output file, and start or stop a download or recording of it.
 * Each action writes a MiniTarget record in Realm and enqueues a MiniBoxJob whose Bundle carries
 * the record id and a job type. The job reports back through Bundles on the app event bus, and
 * onJobUpdate turns those into view changes. The target record, its id and two static flags for
 * live and in-progress recording are shared by the click handlers, bindProbeResult and the bus
 * handler. When the views are created, setupViews reloads the record whose id is saved in
 * AppSettings, so an unfinished probe or download is shown again.
 */
package com.velrevel.mediatoolbox.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.transition.TransitionManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.velrevel.library.json.FFmpegProbeResult;
import com.velrevel.library.json.FFmpegStream;
import com.velrevel.mediatoolbox.DebugLog;
import com.velrevel.mediatoolbox.VelreVel;
import com.velrevel.mediatoolbox.R;
import com.velrevel.mediatoolbox.binding.FragmentDirectStreamsBinding;
import com.velrevel.mediatoolbox.event.RxBus;
import com.velrevel.mediatoolbox.job.JobConstants;
import com.velrevel.mediatoolbox.job.MiniBoxJob;
import com.velrevel.mediatoolbox.job.MiniTarget;
import com.velrevel.mediatoolbox.tools.AppSettings;
import com.velrevel.mediatoolbox.tools.MediaJobServiceClient;
import com.velrevel.mediatoolbox.tools.MiniUtils;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.UUID;

/**
 * The Realm instance, job service client and disposables created in onCreate are released in
 * onDestroy, so any method using them must run between those two callbacks.
 */
public class DirectStreamFragment extends Fragment {
    public static String TAG = DirectStreamFragment.class.getName();
    /**
     * Static, so the value is shared by every instance of this fragment, and onCreate resets both
     * flags. It is set true only when a live recording is enqueued, and cleared when a stop or
     * end-of-download update arrives.
     */
    private static boolean isDownloading;
    /**
     * True when the bound record has a stored duration of zero. It switches the download button to
     * a record icon and makes onJobUpdate skip progress updates.
     */
    private static boolean isLive;
    FragmentDirectStreamsBinding binding;
    private MediaJobServiceClient jobClient;
    private CompositeDisposable disposables;
    private Realm realm;
    /**
     * The Realm record for the current probe or download. It stays null until setupViews finds a
     * saved one or createProbeJob makes one, and bindProbeResult sets it back to null when it
     * deletes a queued record whose probe result cannot be parsed.
     */
    private MiniTarget target;
    /**
     * Id of target. Bus updates with a different JOB_ID are ignored, and stopDownload looks up the
     * job ticket from it.
     */
    private String jobId;
    private Disposable busDisposable;
    /**
     * Taken from the application singleton when the fragment is constructed; onStart subscribes to
     * it.
     */
    private final RxBus rxBus = VelreVel.getInstance().getEventBus();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closed in onDestroy; every query and transaction in this fragment uses this instance.
        realm = Realm.getDefaultInstance();
        jobClient = new MediaJobServiceClient(getActivity());
        disposables = new CompositeDisposable();
        isDownloading = false;
        isLive = false;
        AppSettings.getInstance().clearJobId();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing Realm makes managed records such as target invalid, which is why onJobUpdate
        // checks isValid before touching it.
        realm.close();
        if (jobClient != null) {
            jobClient.disconnect();
        }
        if (disposables != null) {
            // Disposes the slot-check and stop-job subscriptions still in flight, so their
            // callbacks do not reach the destroyed fragment.
            disposables.clear();
        }
        AppSettings.getInstance().clearJobId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = FragmentDirectStreamsBinding.inflate(inflater, container, false);
        DebugLog.debug(this, "oncreateview fragment");
        setupViews();
        return binding.rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Job updates arrive as Bundles on the app event bus and are handled on the main thread
        // because they touch views. The subscription lasts until onStop.
        busDisposable = rxBus.observe()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        if (o instanceof Bundle) {
                            onJobUpdate((Bundle) o);
                        }
                    }
                });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the subscription made in onStart, so job updates are handled only while the
        // fragment is started.
        busDisposable.dispose();
    }

    /**
     * Handles one job update Bundle. Each of the three branches below acts only when the Bundle's
     * JOB_ID equals this.jobId, and they use JOB_TYPE and JOB_STATUS to pick the view change. A
     * missing int key reads as 0, so a Bundle without JOB_TYPE matches the first branch's type
     * check.
     */
    public void onJobUpdate(Bundle bundle) {
        String jobId = bundle.getString("JOB_ID");
        int jobType = bundle.getInt("JOB_TYPE");
        int state = bundle.getInt("JOB_STATUS");
        int time;
        // Skips the update when there is no record, when the record is unmanaged or no longer
        // valid (deleted, or Realm closed), or when the fragment is not visible.
        if (target == null ||
                !target.isManaged() ||
                !target.isValid() ||
                !isVisible()) {
            return;
        }

        if (binding == null) {
            return;
        }

        // job type 0: stop, STATUS_QUEUED: probe, STATUS_RUNNING: download
        if (TextUtils.equals(this.jobId, jobId) &&
                jobType == 0 &&
                state == 3) {

            DebugLog.debug(this, "STOPPED DAB");

            // The white tint undoes the green that enqueueDownload applies while a live recording
            // runs.
            binding.downloadButton.getDrawable()
                    .setColorFilter(ContextCompat.getColor(getActivity(),
                            R.color.white), PorterDuff.Mode.SRC_IN);
            binding.downloadButton.setVisibility(View.VISIBLE);
            binding.progressView.setVisibility(View.GONE);
            resetView();
            isDownloading = false;
        }

        if (TextUtils.equals(jobId, this.jobId) &&
                jobType == JobConstants.STATUS_QUEUED &&
                state == 3) {
            // Brings back the probe button that showCheckUrlAction(false) had replaced with a
            // spinner.
            showCheckUrlAction(true);
            // The probe result is parsed here only to decide the logged "Valid" flag;
            // bindProbeResult parses it again itself, and handles a result that does not parse.
            FFmpegProbeResult result = MiniUtils.parseProbeResult(target.getProbeResult());
            // A null parse still goes to bindProbeResult, so that it can clear the saved job id
            // and drop the queued record.
            if (result == null) {
                bindProbeResult();
            } else if (!result.hasError()) {
                bindProbeResult();
                Answers.getInstance().logCustom(new CustomEvent("Probe")
                        .putCustomAttribute("Url", target.getTargetUri())
                        .putCustomAttribute("Valid", "true"));
            } else {
                Answers.getInstance().logCustom(new CustomEvent("Probe")
                        .putCustomAttribute("Url", target.getTargetUri())
                        .putCustomAttribute("Valid", "false"));
            }
        }

        if (TextUtils.equals(jobId, this.jobId) &&
                jobType == JobConstants.STATUS_RUNNING) {

            // States 1 and 2 only move the progress ring, and both are skipped for live
            // recordings, which have no known length.
            if (state == 1 && !isLive) {
                binding.progressView.stopSpinning();
                binding.progressView.setValueAnimated(0f);
            }

            if (state == 2 && !isLive) {
                // The value is taken from TIME without scaling; a Bundle without TIME sets 0.
                time = bundle.getInt("TIME");
                DebugLog.debug(this, "time downloaded progress = " + time);
                binding.progressView.setValue(time);
            }

            // States 3 and 4 are handled the same way: the ring is hidden, the button is shown
            // again and the form goes back to URL entry.
            if (state == 3 ||
                    state == 4) {
                binding.progressView.setVisibility(View.GONE);
                binding.downloadButton.setVisibility(View.VISIBLE);

                if (isLive) {
                    binding.downloadButton.getDrawable()
                            .setColorFilter(ContextCompat.getColor(getActivity(),
                                    R.color.white), PorterDuff.Mode.SRC_IN);
                }

                resetView();
                isDownloading = false;
                DebugLog.debug(this, "complete download dab, state = " + state);
            }

        }

    }

    /**
     * Returns false when this fragment uses the back press itself: with the probe info shown for a
     * queued record, it returns to URL entry and keeps the record. Otherwise a queued record is
     * deleted and true lets the host go back. A record with any other kind of job is left alone.
     */
    public boolean onBackPressed() {
        boolean doBack = true;
        if (binding != null &&
                binding.infoLayout.rootLayout.getVisibility() == View.VISIBLE &&
                target != null &&
                realm != null &&
                !realm.isClosed() &&
                target.getKindOfJob() == JobConstants.STATUS_QUEUED) {
            resetView();
            doBack = false;
        } else if (target != null &&
                realm != null &&
                !realm.isClosed() &&
                target.getKindOfJob() == JobConstants.STATUS_QUEUED) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    target.deleteFromRealm();
                }
            });
        }


        return doBack;
    }

    /**
     * Turns a byte count into a size in the largest 1024-based unit not above it, with at most one
     * decimal. For 1536, log10(1536)/log10(1024) is about 1.06, so digitGroups is 1, and 1536/1024
     * gives "1.5 kB". Zero or negative sizes give "0".
     */
    public static String formatSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Returns the screen to URL entry. The info panel is hidden, and the download button is shown
     * gray with the cloud icon, which also replaces the record icon set for live targets.
     */
    private void resetView() {
        binding.urlLayout.rootLayout.setVisibility(View.VISIBLE);
        binding.infoLayout.rootLayout.setVisibility(View.GONE);
        binding.downloadButton.setVisibility(View.VISIBLE);
        binding.downloadButton.setImageResource(R.drawable.ic_cloud_download_white_24dp);
        binding.progressView.setVisibility(View.GONE);
        UiHelper.setGrayscale(binding.downloadButton, true);
    }

    /**
     * Reads the stored probe JSON from target and fills the info panel; callers must ensure target
     * is non-null and valid.
     */
    private void bindProbeResult() {
        FFmpegProbeResult result = MiniUtils.parseProbeResult(target.getProbeResult());

        // For an unparseable result, the saved job id is cleared and a queued record is deleted;
        // target becomes null only in that case.
        if (result == null) {
            AppSettings.getInstance().clearJobId();
            if (target.getKindOfJob() == JobConstants.STATUS_QUEUED) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        target.deleteFromRealm();
                        target = null;
                    }
                });
            }

        } else {
            // The cast drops fractional seconds; only the duration text below uses this value.
            long duration = (long) result.format.duration;
            String audioCodec = "None";
            String videoCodec = "None";

            if (result.getStreams() != null) {
                // Takes the codec of the first audio stream only. The second loop does the same
                // for video, so each name stays "None" when no such stream exists.
                for (FFmpegStream st : result.getStreams()) {
                    DebugLog.debug(this, st.codec_name);
                    if (st.codec_type != null && st.codec_type.equals(FFmpegStream.CodecType.AUDIO)) {
                        audioCodec = st.codec_name;
                        break;
                    }
                }

                for (FFmpegStream st : result.getStreams()) {
                    if (st.codec_type != null && st.codec_type.equals(FFmpegStream.CodecType.VIDEO)) {
                        videoCodec = st.codec_name;
                        break;
                    }
                }

            }

            // Audio-only inputs get MKA, and anything with video gets MKV. This must be set before
            // outputUrl below, because the outputUrl watcher stores this label, lowercased, into
            // the record.
            if (videoCodec.equals("None")) {
                binding.infoLayout.outputFileExt.setText("MKA");
            } else {
                binding.infoLayout.outputFileExt.setText("MKV");
            }

            isLive = false;
            // A stored duration of zero is treated as live: the button gets the record icon and no
            // progress maximum is set.
            if (target.getDuration() == 0) {
                binding.downloadButton.setImageResource(R.drawable.ic_record_white_24dp);
                isLive = true;
            } else {
                binding.progressView.setMaxValue((float) result.format.duration);
            }

            binding.infoLayout.inputIsVideo.setText(videoCodec);
            binding.infoLayout.inputIsAudio.setText(audioCodec);
            // Example: 3725 seconds gives 3725/3600 = 1, (125)/60 = 2 and 3725%60 = 5, shown as
            // "01:02:05".
            binding.infoLayout.inputMediaDuration.setText(String.format("%02d:%02d:%02d", duration / 3600, (duration % 3600) / 60, (duration % 60)));
            binding.infoLayout.inputMediaSize.setText(formatSize(result.format.size));
            binding.infoLayout.inputUrlLabel.setText(target.getTargetUri());
            binding.urlLayout.rootLayout.setVisibility(View.GONE);
            binding.infoLayout.rootLayout.setVisibility(View.VISIBLE);

            // Setting this text fires the outputUrl watcher from setupViews, which writes the
            // name, extension and validity back to the record in a transaction.
            if (!TextUtils.isEmpty(target.getOutputUri())) {
                binding.infoLayout.outputUrl.setText(target.getOutputUri());
            } else {
                binding.infoLayout.outputUrl.setText(null);
            }

            // With an output name the button is enabled. For an unfinished non-live download the
            // progress ring is shown instead, while a live one keeps the button visible so it can
            // be tapped to stop.
            if (binding.infoLayout.outputUrl.getText().length() > 0) {
                UiHelper.setGrayscale(binding.downloadButton, false);

                if (!target.isCurrentJobDone()) {
                    if (!isLive) {
                        binding.downloadButton.setVisibility(View.GONE);
                        binding.progressView.setVisibility(View.VISIBLE);
                    } else {
                        binding.downloadButton.setVisibility(View.VISIBLE);
                    }
                }

            } else {
                UiHelper.setGrayscale(binding.downloadButton, true);
            }


        }

    }

    /**
     * Returns the clipboard's first item as text, or null when there is no clipboard service, no
     * clip, or the item has no text. The initial empty string is replaced on every path. Below API
     * 11 the older text-only clipboard manager is used.
     */
    public String getClipboardText() {
        String result = "";

        if (Build.VERSION.SDK_INT >= 11) {
            ClipboardManager clipboard =
                    (ClipboardManager) getActivity()
                            .getSystemService(Context.CLIPBOARD_SERVICE);

            if (clipboard == null) {
                result = null;
            } else if (!(clipboard.hasPrimaryClip())) {
                result = null;
            } else {
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);

                if (item.getText() == null) {

                    result = null;
                } else {

                    result = item.getText().toString();
                }
            }
        } else {
            android.text.ClipboardManager clipboard =
                    (android.text.ClipboardManager) getActivity()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                result = null;
            } else {
                result = clipboard.getText().toString();
            }
        }

        return result;
    }

    /**
     * True shows the probe button, false shows the spinner in its place (probe running).
     */
    private void showCheckUrlAction(boolean show) {
        // INVISIBLE rather than GONE keeps both views' space, so the button and spinner swap in
        // place while the transition animates the change.
        TransitionManager.beginDelayedTransition(binding.urlLayout.rootLayout);
        if (!show) {
            binding.urlLayout.checkUrlAction.setVisibility(View.INVISIBLE);
            binding.urlLayout.checkUrlProgress.setVisibility(View.VISIBLE);

        } else {
            binding.urlLayout.checkUrlAction.setVisibility(View.VISIBLE);
            binding.urlLayout.checkUrlProgress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Type 0 asks whether to replace an existing output file, and any other type asks whether to
     * stop the download. Only OK acts; Cancel just closes the dialog.
     */
    private void showConfirmDialog(final int type) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        String title = "File Exist";
        String message = "Do you want to replace ?";
        if (type != 0) {
            title = "In Progress";
            message = "Do you want to stop download ? ";
        }
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (type == 0) {
                    // Removes the other records that name the same output file, keeping the
                    // current one by excluding its id, and then starts the download again. The
                    // file on disk is not touched here.
                    final RealmResults<MiniTarget> results = realm.where(MiniTarget.class)
                            .notEqualTo("id", target.getId())
                            .equalTo("outputUri", target.getOutputUri())
                            .equalTo("outputUriExt", target.getOutputUriExt())
                            .findAll();
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            results.deleteAllFromRealm();
                        }
                    });
                    startDownload();
                } else {
                    stopDownload();
                }
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Runs only when the record marks both the source URL and the output name as valid; otherwise
     * the call has no effect. The record is switched to an unfinished running download before the
     * job is queued, so setupViews can resume it after the views are rebuilt.
     */
    private void startDownload() {
        DebugLog.debug(this, "yuk ah download");
        if (target.isTargetUriValid() && target.isOutputUriValid()) {

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    target.setKindOfJob(JobConstants.STATUS_RUNNING);
                    target.setCurrentJobDone(false);
                }
            });

            enqueueDownload(true);
        }
    }

    private void setupViews() {
        // A live recording in progress asks to stop. In every other case the path
        // download_path/name.ext is built and checked, so an existing file prompts for replacement
        // first.
        binding.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (target != null) {

                    if (isLive && isDownloading) {
                        DebugLog.debug(this, "stop ah download");
                        showConfirmDialog(1);
                    } else {
                        String outputUri = String.format("%s/%s.%s",
                                AppSettings.getInstance().getString("download_path"),
                                target.getOutputUri(),
                                target.getOutputUriExt());

                        File file = new File(outputUri);
                        if (file.exists()) {
                            showConfirmDialog(0);
                        } else {
                            startDownload();
                        }
                    }
                }
            }
        });

        // The ring is shown only during a non-live download, so tapping it offers to stop that
        // download.
        binding.progressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog(1);
            }
        });

        binding.urlLayout.inputUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clears any earlier validation or service error as soon as the URL is edited.
                binding.urlLayout.inputUrlWrap.setError(null);
            }
        });
        binding.urlLayout.pasteUrlAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TransitionManager.beginDelayedTransition(binding.urlLayout.rootLayout);
                // A null clipboard result clears the field.
                binding.urlLayout.inputUrl.setText(getClipboardText());
                binding.urlLayout.inputUrlWrap.setError(null);
            }
        });
        binding.urlLayout.checkUrlAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                final Editable text = binding.urlLayout.inputUrl.getText();
                if (text.length() == 0) {
                    binding.urlLayout.inputUrlWrap.setError("URL cannot be empty");
                } else {
                    // Connects to the job service, then asks whether a job slot is free; the
                    // connect result itself is ignored by the flatMap. The work runs on the IO
                    // scheduler, and results come back on the main thread.
                    jobClient.connectJobService()
                            .flatMap(new Function<Boolean, ObservableSource<Boolean>>() {
                                @Override
                                public ObservableSource<Boolean> apply(Boolean aBoolean) throws Exception {
                                    return jobClient.slotAvailable();
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(new Observer<Object>() {
                                @Override
                                public void onSubscribe(Disposable disposable) {

                                    // Kept in disposables so that onDestroy can cancel the
                                    // request.
                                    disposables.add(disposable);
                                }

                                @Override
                                public void onNext(Object value) {
                                    onSlotResult((Boolean) value);
                                }

                                public void onSlotResult(boolean haveSlot) {
                                    // Without a free slot a dialog is shown and no probe is
                                    // queued.
                                    if (haveSlot) {
                                        showCheckUrlAction(false);
                                        createProbeJob(text.toString());
                                    } else {
                                        UiHelper.showOneJobDialog(getActivity());
                                    }
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    // Connection or slot-check failures are shown as the URL
                                    // field's error.
                                    binding.urlLayout.inputUrlWrap.setError(throwable.getMessage());
                                }

                                @Override
                                public void onComplete() {

                                }
                            });

                }
            }
        });

        binding.infoLayout.outputUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit of the output name updates both the button and the record. An empty
                // name grays the button and marks the output invalid, which startDownload checks.
                boolean validName = true;
                if (s.length() > 0) {
                    UiHelper.setGrayscale(binding.downloadButton, false);
                } else {
                    UiHelper.setGrayscale(binding.downloadButton, true);
                    validName = false;
                }

                final String outputUri = binding.infoLayout.outputUrl.getText().toString();
                // The extension comes from the MKA/MKV label set by bindProbeResult and is stored
                // lowercased.
                final String outputUriExt = binding.infoLayout.outputFileExt.getText().toString().toLowerCase();

                if (target != null) {
                    final boolean valid = validName;
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            target.setOutputUri(outputUri);
                            target.setOutputUriExt(outputUriExt);
                            target.setOutputUriValid(valid);
                        }
                    });

                }

            }
        });

        // Restores the job whose id was saved under the ticket key, so an unfinished probe or
        // download is shown again when the view is recreated.
        jobId = AppSettings.getInstance().getString(AppSettings.ticketKey);

        if (jobId != null) {
            target = realm.where(MiniTarget.class).equalTo("id", jobId).findFirst();
        }

        if (target == null) {
            DebugLog.debug(this, "mj null dab");
            resetView();
        } else {

            // For a queued record, a finished probe shows its result and an unfinished one shows
            // the URL form.
            if (target.getKindOfJob() == JobConstants.STATUS_QUEUED) {
                if (target.isCurrentJobDone()) {
                    bindProbeResult();
                } else {
                    resetView();
                }
            }

            // For a running record, a finished download resets the form. An unfinished one rebinds
            // the info panel and queues the download job again, without the spinning start.
            if (target.getKindOfJob() == JobConstants.STATUS_RUNNING) {
                if (target.isCurrentJobDone()) {
                    DebugLog.debug(this, "kerjaan download kelar");
                    resetView();
                } else {
                    DebugLog.debug(this, "kerjaan download kih");
                    bindProbeResult();
                    enqueueDownload(false);
                }
            }

        }

    }

    /**
     * Asks the job service to stop the job whose ticket is looked up from jobId. The result is
     * ignored and errors are only logged, so the views change only when an update arrives on the
     * bus. The disposable is added to disposables so that it is cleared in onDestroy.
     */
    private void stopDownload() {

        disposables.add(jobClient.connectJobService()
                .flatMap(new Function<Boolean, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(Boolean aBoolean) throws Exception {
                        String ticket = MiniUtils.getTicketById(jobId);
                        return jobClient.stopJob(ticket, false);
                    }
                })
                .observeOn(Schedulers.io())
                .subscribe(stopped -> { }, throwable -> DebugLog.debug(this, throwable)));

    }

    /**
     * Creates or reuses the record for a new probe and queues the probe job. The first record
     * still marked as queued is reused, so a repeated probe overwrites it rather than adding
     * another. Its probe fields are reset, and its id is saved under the ticket key inside the
     * same transaction.
     */
    private void createProbeJob(final String text) {

        MiniUtils.hideKeyboard(getActivity());
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                target = realm.where(MiniTarget.class)
                        .equalTo("kindOfJob", JobConstants.STATUS_QUEUED)
                        .findFirst();

                if (target == null) {
                    target = realm.createObject(MiniTarget.class, UUID.randomUUID().toString());
                    target.setCreated_at(new Date());
                    DebugLog.debug(this, "genereated new job id");
                }
                target.setProbeResult(null);
                target.setKindOfMedia(0);
                target.setOutputUriExt(null);
                target.setDuration(0);
                target.setTargetUri(text);
                target.setTargetUriValid(false);
                target.setCurrentJobDone(false);
                target.setCurrentJobPending(true);
                AppSettings.getInstance().setString(AppSettings.ticketKey, target.getId());
            }
        });

        // target is assigned inside the transaction above, which runs synchronously, so it is
        // non-null here.
        jobId = target.getId();

        // The button stays gray until a probe result and an output name are bound.
        UiHelper.setGrayscale(binding.downloadButton, true);

        Bundle bundle = new Bundle();
        bundle.putString("JOB_ID", jobId);
        bundle.putInt("JOB_TYPE", JobConstants.STATUS_QUEUED);
        bundle.putString("JOB_URI_TARGET", text);

        // JOB_TYPE STATUS_QUEUED is what the probe branch of onJobUpdate filters on.
        VelreVel.getInstance().getJobManager().addJobInBackground(new MiniBoxJob(bundle));
    }

    /**
     * Shows the download as started and queues the download job. For a live source the button
     * turns green and isDownloading is set, so the next tap asks to stop. Otherwise the progress
     * ring replaces the button, and deleteProgress false (the resume from setupViews) stops the
     * spin and starts the ring at zero. The ring's maximum comes from the record's duration.
     */
    private void enqueueDownload(boolean deleteProgress) {
        MiniUtils.hideKeyboard(getActivity());

        if (isLive) {
            binding.downloadButton.setVisibility(View.VISIBLE);
            binding.downloadButton.getDrawable()
                    .setColorFilter(ContextCompat.getColor(getActivity(),
                            R.color.green), PorterDuff.Mode.SRC_IN);
            isDownloading = true;
        } else {
            binding.downloadButton.setVisibility(View.GONE);
            binding.progressView.setVisibility(View.VISIBLE);
            binding.progressView.spin();
            if (!deleteProgress) {
                binding.progressView.stopSpinning();
                binding.progressView.setValueAnimated(0f);
            }
            binding.progressView.setMaxValue((float) target.getDuration());
            binding.progressView.setUnitVisible(true);
        }
        // Marks the record pending before the job is queued.
        MiniUtils.setCurrentJobPending(jobId, true);

        Bundle bundle = new Bundle();
        bundle.putString("JOB_ID", jobId);
        // JOB_TYPE STATUS_RUNNING is what the download branch of onJobUpdate filters on.
        bundle.putInt("JOB_TYPE", JobConstants.STATUS_RUNNING);
        bundle.putString("JOB_URI_TARGET", target.getTargetUri());

        VelreVel.getInstance().getJobManager().addJobInBackground(new MiniBoxJob(bundle));
    }

    /**
     * Callback for a host that receives a Uri from this fragment.
     */
    public interface OnFFmpegJobListener {
        void onFragmentInteraction(Uri uri);
    }
}
