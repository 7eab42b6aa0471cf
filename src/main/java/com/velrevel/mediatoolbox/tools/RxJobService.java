package com.velrevel.mediatoolbox.tools;

import android.os.Bundle;

import com.velrevel.library.json.FFmpegProbeResult;

import io.reactivex.c_2;

public interface RxJobService {

    c_2<Boolean> connectJobService();

    c_2<Boolean> slotAvailable();

    c_2<FFmpegProbeResult> checkUri(Bundle params);

    c_2<Boolean> stopJob(String ticket, boolean delete_file);

    c_2<String> getScreenShot(Bundle params);

    c_2<Bundle> downloadUri(Bundle params);
}
