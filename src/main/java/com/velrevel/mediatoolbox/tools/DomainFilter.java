/*
 * Checks whether a URL's host, or any parent domain of it that still contains a dot, appears in a
 * domain list read from a bundled asset. preloadBlockedDomains reads the list on an io thread in
 * the background. isBlockedUrl can therefore run before loading ends, and it then sees only the
 * entries added so far.
 */
package com.velrevel.mediatoolbox.tools;

import android.content.Context;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import okhttp3.HttpUrl;

public class DomainFilter {

    /**
     * Synchronized because the loader thread adds entries while other threads may be checking
     * URLs.
     */
    private static final Set<String> blockedDomains = Collections.synchronizedSet(new HashSet<String>());

    public static void preloadBlockedDomains(Context context) {
        Observable.fromCallable(() -> {
            loadDomainList(context);
            return true;
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    private static void loadDomainList(Context context) throws IOException {
        InputStream is = context.getAssets().open("pgl.yoyo.org.txt");
        okio.BufferedSource in = okio.Okio.buffer(okio.Okio.source(is));
        // Each line is stored as one domain exactly as written, with no trimming or lowercasing.
        for (String domain; (domain = in.readUtf8Line()) != null;) {
            blockedDomains.add(domain);
        }
        in.close();
        is.close();
    }

    public static boolean isBlockedUrl(String complete_url) {
        HttpUrl httpUrl = HttpUrl.parse(complete_url);
        // A URL that cannot be parsed gives an empty host, which never matches.
        String fullDomain = httpUrl != null ? httpUrl.host() : "";

        return DomainFilter.matchesDomain(fullDomain);
    }

    // Checks the domain and each of its parent domains against the list
    private static boolean matchesDomain(String domain) {
        boolean ret = false;
        if (!TextUtils.isEmpty(domain)) {
            // Example: a.example.com is checked, then example.com; "com" has no dot, so recursion
            // stops there and a bare top-level name is never looked up.
            int n = domain.indexOf(".");
            if (n >= 0) {
                ret = blockedDomains.contains(domain);
                if (!ret) {
                    if (n + 1 < domain.length()) {
                        ret = matchesDomain(domain.substring(n + 1));
                    }
                }
            }
        }
        return ret;
    }
}
