/*
 * Runs an in-app browser where the user opens a page and then asks for the media on it to be found
 * and queued for download. Web view page events keep the last finished address in lastUrl and show
 * the parse button only on pages outside some search and video hosts. Tapping the button runs
 * YtdlParser on lastUrl inside an Observable and shows a progress dialog, then a result dialog
 * that lists the formats found. Save stores a new MiniTarget in Realm and hands its id to the job
 * manager as a MiniBoxJob. The parser is released on cancel, completion, error and destroy, and
 * the Realm instance opened with the fragment is closed in onDestroy.
 */
package com.velrevel.mediatoolbox.ui;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.PatternsCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDButton;
import com.bumptech.glide.Glide;
import com.velrevel.mediatoolbox.DebugLog;
import com.velrevel.mediatoolbox.VelreVel;
import com.velrevel.mediatoolbox.R;
import com.velrevel.mediatoolbox.binding.VideoDownloadBinding;
import com.velrevel.mediatoolbox.job.JobConstants;
import com.velrevel.mediatoolbox.job.MiniBoxJob;
import com.velrevel.mediatoolbox.job.MiniTarget;
import com.velrevel.mediatoolbox.tools.DomainFilter;
import com.velrevel.mediatoolbox.tools.FileNameSanitizer;
import com.velrevel.mediatoolbox.tools.parser.YtdlParser;
import com.velrevel.mediatoolbox.tools.parser.ytdl.YtdlListener;
import com.velrevel.mediatoolbox.tools.parser.ytdl.YtdlMediaFormat;
import com.velrevel.mediatoolbox.tools.parser.ytdl.YtdlMediaInfo;
import com.lapism.searchview.SearchView;

import im.delight.android.webview.AdvancedWebView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.realm.Realm;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class VideoDownloadFragment extends Fragment implements AdvancedWebView.Listener {
    public static final String TAG = VideoDownloadFragment.class.getName();

    /**
     * Opened when the fragment object is created and closed only in onDestroy, so every
     * transaction here must run between those two points.
     */
    final Realm realm = Realm.getDefaultInstance();

    /**
     * Created in the Observable's subscribe and set back to null by releaseParser.
     */
    private YtdlParser parser;
    private MaterialDialog progressDialog;
    private MaterialDialog resultDialog;

    private VideoDownloadBinding binding;
    private CompositeDisposable disposables;
    /**
     * Holds the record made by the most recent Save; it is read right after the transaction to get
     * its generated id.
     */
    private MiniTarget currentTarget;
    /**
     * The last finished page address whose URL lacks the excluded host string; startParsing hands
     * it to the parser, and it stays null until a page finishes.
     */
    private String lastUrl;

    /**
     * Cancels, releases, then nulls the parser, so later calls from the cancel button, onError,
     * onComplete or onDestroy do nothing after the first.
     */
    private void releaseParser() {
        if (parser != null) {
            parser.cancel();
            parser.release();
            parser = null;
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        binding = VideoDownloadBinding.inflate(inflater, container, false);
        binding.webkit.setListener(getActivity(), this);
        binding.webkit.setHorizontalScrollBarEnabled(false);
        // With the wide view port turned on below, this very small initial scale makes pages open
        // zoomed out to their full layout width.
        binding.webkit.setInitialScale(1);
        // This later call wins, so the horizontal scroll bar ends up enabled.
        binding.webkit.setHorizontalScrollBarEnabled(true);
        binding.webkit.getSettings().setUseWideViewPort(true);
        binding.webkit.getSettings().setAppCacheEnabled(true);
        binding.webkit.getSettings().setDomStorageEnabled(true);
        binding.webkit.getSettings().setSupportZoom(true);
        binding.webkit.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        binding.webkit.setMixedContentAllowed(true);
        binding.webkit.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse webresourceResponse;

                // A URL matched by DomainFilter gets an empty text/plain body instead of the real
                // resource; any other URL is loaded as usual.
                if (Build.VERSION.SDK_INT >= 21 && DomainFilter.isBlockedUrl(request.getUrl().toString())) {
                    webresourceResponse = new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
                } else webresourceResponse = super.shouldInterceptRequest(view, request);


                return webresourceResponse;
            }
        });

        binding.webkit.loadUrl("https://www.google.com");

        // Pull to refresh reloads the page; onPageFinished or onPageError later stops the refresh
        // spinner.
        binding.webviewRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                binding.webkit.reload();
            }
        });


        binding.webkitUrlBar.setArrowOnly(true);
        binding.webkitUrlBar.setShadow(false);
        binding.webkitUrlBar.setVersion(1000);
        binding.webkitUrlBar.setOnMenuClickListener(new SearchView.OnMenuClickListener() {
            @Override
            public void onMenuClick() {
                // The menu arrow closes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });
        binding.webkitUrlBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Returning false leaves typing to the search view's own handling.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                binding.webkitUrlBar.clearFocus();

                if (isValidUrl(query)) {
                    if (!query.startsWith("http://") && !query.startsWith("https://"))
                        binding.webkit.loadUrl("http://" + query);
                    else
                        binding.webkit.loadUrl(query);

                } else {
                    new MaterialDialog.Builder(getActivity())
                            .title("URI")
                            .content("Please enter valid web url")
                            .positiveText("Okay")
                            .show();
                }
                return false;
            }
        });

        binding.fabParsing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startParsing();
            }
        });

        return binding.getRoot();
    }

    /**
     * Builds both dialogs first, wires Save, then subscribes to the parser; each call replaces
     * disposables with a new CompositeDisposable and creates a new parser in subscribe.
     */
    private void startParsing() {
        disposables = new CompositeDisposable();
        // Back presses and outside touches cannot close this dialog; only Cancel or the first
        // result from the parser closes it.
        progressDialog = new MaterialDialog.Builder(getActivity())
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .title("Finding media on page")
                .content("Please wait.")
                .negativeText("Cancel")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        releaseParser();
                    }
                })
                .progress(true, 0).build();
        progressDialog.show();


        // show parsing result dialog
        resultDialog = new MaterialDialog.Builder(this.getActivity())
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .customView(R.layout.parsing_video_dialog, false)
                .negativeText("Cancel")
                .positiveText("Save")
                .build();

        // The custom view's children are looked up once and captured by the Save handler and the
        // observer, so every later update goes to this one dialog.
        View dialogView = resultDialog.getCustomView();
        final ImageView thumbnail = dialogView.findViewById(R.id.parsing_video_thumbnail);
        final TextView title  = dialogView.findViewById(R.id.parsing_video_title);
        final MDButton positiveButton = resultDialog.getActionButton(DialogAction.POSITIVE);
        final AppCompatSpinner resultSpinner = dialogView.findViewById(R.id.parsing_video_results);

        // This placeholder stays if no title arrives; onError hides Save, so in the shown flow
        // Save reads a title set by onNext.
        if (title != null) title.setText("Finding media on page ... ");

        // Save is wired only when both the button and the spinner exist.
        if (positiveButton != null && resultSpinner != null)
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The spinner is filled by FormatSpinnerAdapter in onNext, so its selected
                    // item is a YtdlMediaFormat.
                    final YtdlMediaFormat selectedFormat = (YtdlMediaFormat) resultSpinner.getSelectedItem();
                    final String titleSanitize = FileNameSanitizer.sanitize(title.getText().toString());
                    // Keeps ASCII letters, digits, spaces and plus signs and turns every other
                    // character into an underscore; for example, this replace turns "Café – Live!"
                    // into "Caf_ _ Live_".
                    final String titleSlugify = titleSanitize.replaceAll("[^a-zA-Z0-9 +]", "_");

                    // The transaction runs synchronously, so currentTarget is already set when the
                    // next statement reads its id.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // The random UUID string is the object's primary key and becomes the
                            // job id.
                            currentTarget = realm.createObject(MiniTarget.class, UUID.randomUUID().toString());
                            currentTarget.setCreated_at(new Date());
                            DebugLog.debug(this,"genereated new job id");

                            // constrain for downloading
                            currentTarget.setProbeResult(null);
                            currentTarget.setKindOfMedia(0);
                            currentTarget.setDuration(0);

                            currentTarget.setTargetUri(selectedFormat.getUrl());
                            currentTarget.setTargetUriValid(true);

                            // Only the slug is stored as the output name; the extension is kept on
                            // its own as mkv.
                            currentTarget.setOutputUri(titleSlugify);
                            currentTarget.setOutputUriValid(true);
                            currentTarget.setOutputUriExt("mkv");

                            // set pending job
                            currentTarget.setCurrentJobDone(false);
                            currentTarget.setCurrentJobPending(true);
                        }
                    });

                    // These extras are the job's whole input: the id links it to the Realm record,
                    // and the URL and the sanitized title, without the slug step, travel with it.
                    String generatedJobId = currentTarget.getId();
                    Bundle extras = new Bundle();
                    extras.putString("JOB_ID", generatedJobId);
                    extras.putInt("JOB_TYPE", JobConstants.STATUS_RUNNING);
                    extras.putString("JOB_URI_TARGET", selectedFormat.getUrl());
                    extras.putString("JOB_URI_TITLE", titleSanitize);

                    // The job is queued in the background and the dialog closes at once; Save does
                    // not wait for the job to start.
                    VelreVel.getInstance().getJobManager().addJobInBackground(new MiniBoxJob(extras));
                    resultDialog.dismiss();
                }
            });

        // start getting info
        Observable.create(new ObservableOnSubscribe<YtdlMediaInfo>() {
            @Override
            public void subscribe(ObservableEmitter<YtdlMediaInfo> emitter) throws Exception {
                // Runs on subscribe on the main thread. The listener turns each parsed media info
                // into onNext, an error status into an empty YtdlMediaInfo whose blank title sends
                // the observer to onError, and the finish callback into onComplete.
                parser = new YtdlParser();
                parser.setListener(new YtdlListener() {
                    @Override
                    public void onYtdlCompleted(@NonNull String result) {}

                    @Override
                    public void onYtdlCompleted(@Nullable YtdlMediaInfo mediaInfo) {
                        DebugLog.debug(this,"ada hasil kih 1" + mediaInfo);
                        emitter.onNext(mediaInfo);
                    }

                    @Override
                    public void onYtdlError(int statusCode) {
                        emitter.onNext(new YtdlMediaInfo());
                    }

                    @Override
                    public void onYtdlFinish() {
                        emitter.onComplete();
                    }
                });
                // Parses whatever lastUrl holds at subscribe time.
                parser.parse(lastUrl);
            }
        }).subscribeOn(AndroidSchedulers.mainThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<YtdlMediaInfo>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Collected so that clear in onError, onComplete or onDestroy disposes this
                // subscription.
                disposables.add(d);
            }

            @Override
            public void onNext(YtdlMediaInfo mediaInfo) {
                // Any item closes the progress dialog, whether or not it has a usable title.
                progressDialog.dismiss();
                // A blank title counts as no media: onError is called directly, which shows the
                // failure dialog, releases the parser and clears disposables, and that clear
                // disposes this subscription.
                if (TextUtils.isEmpty(mediaInfo.getTitle())) {
                     onError(new Throwable("hah error"));
                } else {
                    if (!TextUtils.isEmpty(mediaInfo.getThumbnail()) && thumbnail != null) {
                        Glide.with(thumbnail.getContext())
                                .load(mediaInfo.getThumbnail())
                                .centerCrop()
                                .into(thumbnail);
                    }

                    if (!TextUtils.isEmpty(mediaInfo.getTitle()) && title != null) {
                        title.setText(mediaInfo.getTitle());
                    }

                    // When there is no format list, a single primary format is built from the
                    // info's own URL and its video and cache flags, so the spinner still has one
                    // entry to save.
                    if (mediaInfo.getFormats().size() > 0) {
                        resultSpinner.setAdapter(
                                new FormatSpinnerAdapter(getActivity(),
                                        R.layout.spinner_rows,
                                        mediaInfo.getFormats()));
                    } else {
                        // dummy
                        List<YtdlMediaFormat> lists = new ArrayList<>();
                        YtdlMediaFormat dataFormat = new YtdlMediaFormat();
                        dataFormat.setUrl(mediaInfo.getUrl());
                        dataFormat.setVideo(mediaInfo.isVideo());
                        dataFormat.setAllow_cached(mediaInfo.isAllow_cached());
                        dataFormat.setPrimary(true);
                        lists.add(dataFormat);

                        resultSpinner.setAdapter(
                                new FormatSpinnerAdapter(getActivity(),
                                        R.layout.spinner_rows, lists));
                    }

                    resultDialog.show();
                }
            }
            @Override
            public void onError(Throwable e) {
                // The UI steps are wrapped in try, so an exception there still lets the parser and
                // the subscriptions be released below.
                try {
                    DebugLog.debug(this,"Error dab = " + e.getMessage());
                    // The result dialog is reused as the failure message, with Save and the
                    // spinner hidden so only Cancel is left.
                    if (title != null) title.setText("No media found");
                    if (positiveButton != null) positiveButton.setVisibility(View.GONE);
                    if (resultSpinner != null) resultSpinner.setVisibility(View.GONE);

                    progressDialog.dismiss();
                    resultDialog.show();
                } catch (Exception ignored) {}

                releaseParser();
                if (disposables != null) {
                    disposables.clear();
                }
            }

            @Override
            public void onComplete() {
                // Once the parser reports finish, the progress dialog reference is dropped and the
                // parser and subscription are torn down.
                progressDialog = null;
                releaseParser();
                if (disposables != null) {
                    disposables.clear();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes lifecycle events to AdvancedWebView so the page pauses and resumes along with the
        // fragment.
        binding.webkit.onResume();
    }

    @Override
    public void onPause() {
        binding.webkit.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Teardown order: the parser and subscriptions go first, then the web view, then the Realm
        // instance opened with the fragment.
        releaseParser();
        if (disposables != null) {
            disposables.clear();
        }
        binding.webkit.onDestroy();
        realm.close();
        super.onDestroy();
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        // Each new page hides the parse button and shows its address in the URL bar;
        // onPageFinished decides whether the button comes back.
        binding.webviewRefresh.setRefreshing(true);
        binding.fabParsing.hide();
        binding.webkitUrlBar.setTextOnly(url);
    }

    @Override
    public void onPageFinished(String url) {
        binding.webviewRefresh.setRefreshing(false);
        // A URL containing the excluded host string changes neither lastUrl nor the button;
        // otherwise lastUrl is updated, and the button is hidden on Google, Bing and YouTube pages
        // and shown on any other page.
        if (!url.contains("appvendor.example")) {
            if (url.contains(".google.") || url.contains("bing.com") || url.contains("youtube.com")
                    || url.contains("appvendor.example"))
                binding.fabParsing.hide();
            else binding.fabParsing.show();

            lastUrl = url;
        }
    }

    @Override
    public void onPageError(int i, String s, String s1) {
        // A load error stops the refresh spinner and hides the button but leaves lastUrl as it
        // was.
        binding.webviewRefresh.setRefreshing(false);
        binding.fabParsing.hide();
    }


    @Override
    public void onDownloadRequested(String s, String s1, String s2, long l, String s3, String s4) {

    }

    @Override
    public void onExternalPageRequest(String s) {

    }

    /**
     * The host calls this on back press: it steps back in web history and returns false, or
     * returns true when there is no history so the host can exit.
     */
    public boolean handleBackPressed() {
        boolean shouldExit = true;
        if (binding.webkit != null && binding.webkit.canGoBack()) {
            binding.webkit.goBack();
            shouldExit = false;
        }

        return shouldExit;
    }

    /**
     * Null or empty input is rejected before matching; the pattern must match the whole string, so
     * text with spaces around an address fails.
     */
    private static boolean isValidUrl(String url) {
        if (TextUtils.isEmpty(url))
            return false;
        return PatternsCompat.WEB_URL.matcher(url).matches();
    }
}
