/*
 * Sends one HTTP lookup per parse call through OkHttp and turns the reply into listener calls. A
 * 2xx reply delivers the raw JSON and then the parsed YtdlMediaInfo; a non-2xx reply gives its
 * status code, and a network failure gives -1. Each outcome ends with onYtdlFinish. After release,
 * later replies are ignored.
 */
package com.velrevel.mediatoolbox.tools.parser;

import com.alibaba.fastjson.JSON;
import com.velrevel.mediatoolbox.DebugLog;
import com.velrevel.mediatoolbox.tools.AppSettings;
import com.velrevel.mediatoolbox.tools.parser.ytdl.YtdlListener;
import com.velrevel.mediatoolbox.tools.parser.ytdl.YtdlMediaInfo;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the youtube-dl server (host, port and timeout from AppSettings) for the media on a page:
 * GET http://host:port/api/info?url=<page>. The listener hears from OkHttp's thread.
 */
public class YtdlParser {
    private final AppSettings settings = AppSettings.getInstance();
    /**
     * The read timeout is read from settings once, when the parser is created; a changed setting
     * takes effect only in a new parser.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(settings.getTimeout(), TimeUnit.SECONDS)
            .build();
    /**
     * Volatile because release runs on the caller's thread while finish reads the listener on
     * OkHttp's thread.
     */
    private volatile YtdlListener listener;
    /**
     * Holds only the latest call, so cancel stops the most recent parse.
     */
    private Call call;

    public void setListener(YtdlListener listener) {
        this.listener = listener;
    }

    public void parse(String pageUrl) {
        // addQueryParameter percent-encodes the page URL, so its own "?" and "&" do not split this
        // query.
        HttpUrl url = new HttpUrl.Builder()
                .scheme("http")
                .host(settings.getHost())
                .port(settings.getPort())
                .addPathSegments("api/info")
                .addQueryParameter("url", pageUrl)
                .build();
        call = client.newCall(new Request.Builder().url(url).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                DebugLog.debug(YtdlParser.this, e);
                finish(-1, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read for every status, though only status 0 uses it.
                String json = response.body().string();
                // Any 2xx maps to 0; any other code, say 404, goes to onYtdlError as it is.
                finish(response.isSuccessful() ? 0 : response.code(), json);
            }
        });
    }

    private void finish(int status, String json) {
        // The listener is read once into a local, so a release on another thread cannot null it
        // between the check and the calls.
        YtdlListener l = listener;
        if (l == null) {
            return;
        }
        if (status == 0) {
            l.onYtdlCompleted(json);
            l.onYtdlCompleted(JSON.parseObject(json, YtdlMediaInfo.class));
        } else {
            l.onYtdlError(status);
        }
        l.onYtdlFinish();
    }

    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }

    public void release() {
        listener = null;
    }
}
