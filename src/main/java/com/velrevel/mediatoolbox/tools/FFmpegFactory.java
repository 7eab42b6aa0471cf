/*
 * Creates either the JNI-backed runner or the wrapper-backed runner; both implement FFmpegNative,
 * so callers can use either.
 */
package com.velrevel.mediatoolbox.tools;

import android.content.Context;

public class FFmpegFactory {

    public static FFmpegNativeJni createNativeJni() {
        return new FFmpegNativeJni();
    }

    public static FFmpegWrapperNative createWrapperNative(Context context) {
        return new FFmpegWrapperNative(context);
    }

}
