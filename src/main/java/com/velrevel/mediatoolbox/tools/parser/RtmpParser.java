/*
 * Splits a raw RTMP target such as "url app=a playpath=p swfurl=s pageurl=u" into an RtmpParams
 * holder. parse appends a space and then runs one regex per field. A field that is absent comes
 * back as "". The holder is also kept in the result field, and each call to parse replaces it.
 */
package com.velrevel.mediatoolbox.tools.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RtmpParser {
    Pattern firstTokenPattern   = Pattern.compile("^(.*?)[ +]");
    /**
     * Each value ends at the next space or '+', so a value containing either is cut short there;
     * the key match ignores case.
     */
    Pattern appPattern          = Pattern.compile(".*?app=(.*?)[ +]", Pattern.CASE_INSENSITIVE);
    Pattern playpathPattern     = Pattern.compile(".*?playpath=(.*?)[ +]", Pattern.CASE_INSENSITIVE);
    Pattern swfUrlPattern       = Pattern.compile(".*?swfurl=(.*?)[ +]", Pattern.CASE_INSENSITIVE);
    Pattern pageUrlPattern      = Pattern.compile(".*?pageurl=(.*?)[ +]", Pattern.CASE_INSENSITIVE);
    private RtmpParams result;

    public boolean hasRtmpExtras(String rawTarget) {
        // Only playpath, swfurl or pageurl count as extras, case-insensitively; an app option
        // alone does not, and a null target throws.
        String lowerTarget = rawTarget.toLowerCase();
        return (lowerTarget.contains("playpath") || lowerTarget.contains("swfurl") || lowerTarget.contains("pageurl"));
    }

    public RtmpParams parse(String rawTarget) {
        result = new RtmpParams();
        rawTarget += " ";
        result.firstToken    = parseFirstToken(rawTarget);
        result.app           = parseApp(rawTarget);
        result.playpath      = parsePlaypath(rawTarget);
        result.swfUrl        = parseSwfUrl(rawTarget);
        result.pageUrl       = parsePageUrl(rawTarget);
        return result;
    }

    private String parseFirstToken(String rawTarget) {
        String resultFirstToken = "";
        Matcher firstTokenMatcher = firstTokenPattern.matcher(rawTarget);
        // The anchored pattern matches at most once, so the first token is the text before the
        // first space or '+'.
        while (firstTokenMatcher.find()) {
            resultFirstToken = firstTokenMatcher.group(1).trim();
        }
        // A leading "rtmp-raw=value" token is reduced to all that follows the first "=", so a
        // query string in the value stays whole; with no "=" the index 1 access throws.
        if (resultFirstToken.contains("rtmp-raw")){
            String[] rawToken   = resultFirstToken.split("=", 2);
            resultFirstToken    = rawToken[1];
        }
        return resultFirstToken;
    }

    private String parseApp(String rawTarget) {
        String  resultAppName = "";
        Matcher appMatcher = appPattern.matcher(rawTarget);
        // These patterns are not anchored, so the loop keeps the last match and a repeated key
        // ends with its final value.
        while (appMatcher.find()) {
            resultAppName   = appMatcher.group(1).trim();
        }
        return resultAppName;
    }

    private String parsePlaypath(String rawTarget) {
        String resultPlayPath = "";
        Matcher playPathMatcher = playpathPattern.matcher(rawTarget);
        while ( playPathMatcher.find()) {
            resultPlayPath = playPathMatcher.group(1).trim();
        }
        return resultPlayPath;
    }

    private String parseSwfUrl( String rawTarget) {
        String resultSwfUrl = "";
        Matcher swfUrlMatcher = swfUrlPattern.matcher(rawTarget);
        while (swfUrlMatcher.find()) {
            resultSwfUrl = swfUrlMatcher.group(1).trim();
        }
        return resultSwfUrl;
    }
    private String parsePageUrl(String rawTarget) {
        String resultPageUrl = "";
        Matcher pageUrlMatcher = pageUrlPattern.matcher(rawTarget);
        while (pageUrlMatcher.find()) {
            resultPageUrl = pageUrlMatcher.group(1).trim();
        }
        return resultPageUrl;
    }

    /**
     * Plain holder filled by parse; after a parse no field is null, only possibly empty.
     */
    public static class RtmpParams {
        public String app;
        public String playpath;
        public String swfUrl;
        public String pageUrl;
        public String firstToken;
    }
}
