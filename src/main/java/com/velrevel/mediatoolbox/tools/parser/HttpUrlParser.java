/*
 * Pulls pieces out of a raw target string in which an http(s) URL is followed by options of the
 * form http-name="value". isHttpUrl recognises such strings, extractLastToken takes the leading
 * URL, and parseHttpParams collects the options into a map.
 */
package com.velrevel.mediatoolbox.tools.parser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpUrlParser {
    /**
     * Lazily captures everything from the start up to the first space or '+'.
     */
    Pattern firstTokenPattern   = Pattern.compile("^(.*?)[ +]");
    /**
     * Captures the name between "http-" and "=", then a value in single or double quotes; either
     * quote can close either.
     */
    Pattern httpParamPattern = Pattern.compile(".*?http-(.*?)=[\"'](.*?)[\"']", Pattern.CASE_INSENSITIVE);

    public boolean isHttpUrl(String uri) {
        return (null != uri && (uri.startsWith("http://") || uri.startsWith("https://")) && uri.contains("http-"));
    }

    public String extractLastToken(String rawTarget) {
        Matcher firstTokenMatcher = firstTokenPattern.matcher(rawTarget);
        String  firstToken        = "";
        while (firstTokenMatcher.find()) {
            firstToken = firstTokenMatcher.group(1).trim();
        }
        return firstToken;
    }

    public Map<String, String> parseHttpParams(String rawTarget) {
        Map<String, String> map = new HashMap<>();

        Matcher httpParamMatcher = httpParamPattern.matcher(rawTarget);
        while (httpParamMatcher.find()) {
            String param = httpParamMatcher.group(1).trim();
            // Each value gets a leading space, so http-referer="x" maps "referer" to " x". A
            // repeated name keeps its last value, and names keep their case.
            String value  = " " +httpParamMatcher.group(2).trim();
            map.put(param,value);
        }
        return map;
    }
}
