/*
 * Reactive API of the job service: connect, check for a free slot, probe a URI, stop a job by
 * ticket, take a screenshot and download.
 */
package com.velrevel.mediatoolbox.tools;

import android.os.Bundle;

import com.velrevel.library.json.FFmpegProbeResult;

import io.reactivex.Observable;

public interface RxJobService {

    Observable<Boolean> connectJobService();

    Observable<Boolean> slotAvailable();

    Observable<FFmpegProbeResult> checkUri(Bundle params);

    Observable<Boolean> stopJob(String ticket, boolean now);

    Observable<String> getScreenShot(Bundle params);

    Observable<Bundle> downloadUri(Bundle params);
}
