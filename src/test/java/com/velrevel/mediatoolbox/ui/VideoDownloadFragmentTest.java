/*
 * Tests the video download tool that ToolActivity opens for TOOL_ID_SECOND. open points the
 * youtube-dl host and port settings at the local server from TestMedia, and keeps the web view and
 * the client it has set. findMedia reports a page load to that client, taps the parsing button and
 * waits for the result dialog. The tests cover saving found media into the history list, a page
 * without media, a search left running when the screen is destroyed, the URL bar, and the blocking
 * of listed ad hosts.
 */
package com.velrevel.mediatoolbox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velrevel.mediatoolbox.Host;
import com.velrevel.mediatoolbox.MainActivity;
import com.velrevel.mediatoolbox.R;
import com.velrevel.mediatoolbox.TestMedia;
import com.velrevel.mediatoolbox.ToolActivity;
import com.velrevel.mediatoolbox.tools.AppSettings;
import com.velrevel.mediatoolbox.tools.DomainFilter;
import com.velrevel.mediatoolbox.tools.parser.ytdl.YtdlMediaFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

/**
 * The video downloader with the youtube-dl server stand-in; page loads are the host's part, so
 * the test reports them to the web view's client as the web engine would.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoDownloadFragmentTest {
    /**
     * Kept so the cancel test can take the activity through pause, stop and destroy.
     */
    private ActivityController<ToolActivity> screen;
    private ToolActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void open() throws Exception {
        Host.registerService(RuntimeEnvironment.getApplication());
        AppSettings.getInstance().setString(AppSettings.ytdlHostKey, "127.0.0.1")
                .setInt(AppSettings.ytdlPortKey, TestMedia.ytdlServer());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToolActivity.class)
                .putExtra(ToolActivity.EXTRA_TOOL_ID, ToolsFragment.TOOL_ID_SECOND);
        screen = Robolectric.buildActivity(ToolActivity.class, intent).setup();
        activity = screen.get();
        webView = activity.findViewById(R.id.webkit);
        client = shadowOf(webView).getWebViewClient();
    }

    /** Loads the page, taps the floating button and returns the result dialog once it shows. */
    private MaterialDialog findMedia(String page) {
        client.onPageStarted(webView, page, null);
        client.onPageFinished(webView, page);
        activity.findViewById(R.id.fab_parsing).performClick();
        // Only a showing dialog with a custom view ends the wait, so a different dialog shown
        // earlier does not count.
        assertTrue(Host.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog.isShowing() && ((MaterialDialog) dialog).getCustomView() != null;
        }, 60000));
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static WebResourceRequest request(String url) {
        // Only the URL carries meaning; the request is a plain GET from a subframe, with no
        // headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void mediaFoundOnThePageIsSavedAndListed() {
        MaterialDialog dialog = findMedia(TestMedia.url("page.html"));
        TextView title = dialog.getCustomView().findViewById(R.id.parsing_video_title);
        assertEquals("Test clip (1)", title.getText().toString());
        AppCompatSpinner formats = dialog.getCustomView().findViewById(R.id.parsing_video_results);
        assertEquals("mp4 video", ((YtdlMediaFormat) formats.getSelectedItem()).getLabel());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The title "Test clip (1)" becomes the file name "Test clip _1_.mkv": the parentheses
        // turn into underscores and the mkv extension is added.
        File saved = new File(AppSettings.getInstance().getString("download_path"), "Test clip _1_.mkv");
        assertTrue(Host.await(() -> saved.length() > 0, 60000));
        // A fresh MainActivity is built only to reach its history list.
        RecyclerView history = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.recycler_view);
        assertTrue(Host.await(() -> Host.texts(history).contains("Test clip _1_.mkv"), 10000));
        View progress = history.getChildAt(0).findViewById(R.id.download_media_progressbar);
        // The row's progress bar must end up hidden within 60 s.
        assertTrue(Host.await(() -> progress.getVisibility() == View.GONE, 60000));
    }

    @Test
    public void pageWithoutMediaShowsNoMediaFound() {
        MaterialDialog dialog = findMedia(TestMedia.url("empty.html"));
        TextView title = dialog.getCustomView().findViewById(R.id.parsing_video_title);
        assertEquals("No media found", title.getText().toString());
        // With nothing to save, the dialog hides its positive button.
        assertEquals(View.GONE, dialog.getActionButton(DialogAction.POSITIVE).getVisibility());
    }

    @Test
    public void searchStillRunningWhenTheScreenGoesIsCancelled() throws Exception {
        // Port 0 takes any free port on loopback, with a backlog of one. Setting it as the
        // youtube-dl port sends the search here, where it is never answered.
        try (ServerSocket ytdl = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AppSettings.getInstance().setInt(AppSettings.ytdlPortKey, ytdl.getLocalPort());
            client.onPageFinished(webView, TestMedia.url("page.html"));
            activity.findViewById(R.id.fab_parsing).performClick();
            // Runs the click's queued work on the main looper so the search starts.
            shadowOf(Looper.getMainLooper()).idle();
            try (Socket asked = ytdl.accept()) {
                screen.pause().stop().destroy();
                asked.setSoTimeout(5000);
                InputStream request = asked.getInputStream();
                // Reads until the app closes the connection. If it never does, the 5 s timeout
                // makes read throw and the test fails, so destroying the screen must end the
                // search.
                while (request.read() != -1) {
                    // the request, until the app hangs up
                }
            }
        }
    }

    @Test
    public void urlBarLoadsValidUrlsRefusesOthersAndItsArrowCloses() {
        // Child 0 of the bar is the back arrow and child 1 is the text field.
        EditText bar = (EditText) ((ViewGroup) activity.findViewById(R.id.webkit_url_bar)).getChildAt(1);
        bar.setText("127.0.0.1/page.html");
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://127.0.0.1/page.html", shadowOf(webView).getLastLoadedUrl());

        bar.setText("not a web url");
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please enter valid web url", dialog.getContentView().getText().toString());

        ((ViewGroup) activity.findViewById(R.id.webkit_url_bar)).getChildAt(0).performClick();
        // Clicking the arrow, the bar's first child, must finish the activity.
        assertTrue("the bar's arrow closes the tool", activity.isFinishing());
    }

    @Test
    public void listedAdHostsGetAnEmptyAnswer() throws Exception {
        // Waits up to 10 s until the filter knows doubleclick.net, which the lookups below rely
        // on.
        assertTrue(Host.await(() -> DomainFilter.isBlockedUrl("http://doubleclick.net/"), 10000));
        WebResourceResponse blocked = client.shouldInterceptRequest(webView, request("http://ads.doubleclick.net/banner.js"));
        assertNotNull(blocked);
        // A subdomain of a listed host is blocked too. The answer is a response whose data stream
        // is empty, so the first read gives -1.
        assertEquals(-1, blocked.getData().read());
        // A host that is not on the list gets null, which lets the web view load the request
        // itself.
        assertNull(client.shouldInterceptRequest(webView, request(TestMedia.url("page.html"))));
    }
}
