package com.velrevel.mediatoolbox.tools.parser.ytdl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Results of one YtdlParser.parse: the server's JSON, then its parsed form, or an error status;
 * onYtdlFinish comes last either way.
 */
public interface YtdlListener {

    /**
     * Comes before the parsed form, on the same thread.
     */
    void onYtdlCompleted(@NonNull String result);

    void onYtdlCompleted(@Nullable YtdlMediaInfo mediaInfo);

    void onYtdlError(int statusCode);

    void onYtdlFinish();
}
