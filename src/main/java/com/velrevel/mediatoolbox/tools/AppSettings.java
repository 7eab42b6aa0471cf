/*
 * Wraps the app's default SharedPreferences behind typed getters and setters, with public static
 * strings serving as the preference key names. Each instance binds to the application context from
 * the VelreVel singleton when it is created, so every wrapper reads and writes the same store.
 * Setters commit through apply() and return the wrapper, so several writes can be chained. Fixed
 * getters supply defaults for the host, port and timeout when those keys have never been set.
 */
package com.velrevel.mediatoolbox.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velrevel.mediatoolbox.DebugLog;
import com.velrevel.mediatoolbox.VelreVel;

public class AppSettings {
    /**
     * Key names that callers pass to the generic getters and setters; ticketKey is the entry that
     * clearJobId removes.
     */
    public static String probeResultKey = "probeResult";
    public static String kindOfJobKey = "kindOfJob";
    public static String ticketKey = "myTicket";
    public static String uriTargetValidKey = "uriTargetIsValid";
    public static String uriTargetKey = "uriTarget";
    public static String ytdlHomeKey = "ytdl_home";
    public static String ytdlHostKey = "ytdl_host";
    public static String ytdlPortKey = "ytdl_port";
    public static String ytdlTimeoutKey = "ytdl_timeout";
    public static String ytdlEnabledKey = "ytdl_enabled";
    public static String ytdlRefetchKey = "ytdl_refetch";
    public static String ytdlSearchEngineKey = "ytdl_search_engine";
    public static String ytdlSearchGoogleKey = "ytdl_search_google";
    public static String ytdlSearchBingKey = "ytdl_search_bing";
    public static String ytdlSearchSitesExcludeKey = "ytdl_search_sites_exclude";
    private Context context;
    private SharedPreferences preferences;

    {
        // The initializer runs for every instance, including each one getInstance creates, so no
        // constructor has to set up the context or the preferences.
        context = VelreVel.getInstance().getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static AppSettings getInstance() {
        // A new wrapper is built on each call rather than cached; state is still shared because
        // all wrappers use the same default preferences.
        return new AppSettings();
    }

    public AppSettings setInt(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // getter called right after a setter already sees the new value.
        editor.apply();
        return this;
    }

    public AppSettings setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
        return this;
    }

    public AppSettings setString(String key, String value) {
        DebugLog.debug(this, String.format("Settings %s = %s", key, value));
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
        return this;
    }

    public String getString(String key) {
        // A key that was never set returns null here.
        return preferences.getString(key, null);
    }

    public int getInt(String key) {
        // A missing key returns -1, so a stored -1 cannot be told apart from no value.
        return preferences.getInt(key, -1);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void clearJobId() {
        DebugLog.debug(this, "clear JOB ID");
        // Passing null to putString removes the key, so getString(ticketKey) returns null
        // afterwards.
        setString(ticketKey, null);
    }

    public String getHost() {
        // A fixed default host is used until ytdlHostKey is stored; getPort and getTimeout fall
        // back to their defaults in the same way.
        return preferences.getString(ytdlHostKey, "203.0.113.10");
    }

    public int getPort() {
        return preferences.getInt(ytdlPortKey, 7000);
    }

    public int getTimeout() {
        return preferences.getInt(ytdlTimeoutKey, 120);
    }
}
