// Stand-in for the 360 game SDK's Matrix (sign-in and billing can't be had here). invokeActivity
// answers through the callback, later on the main thread, by the intent's function_code: login (257)
// and switch account (258) succeed with a fresh access token, pay (1025) answers unpaid, quit (2050)
// answers "which" 2.
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.util.UUID;

public class Matrix {
    private static Activity initialized;

    public static void init(Activity activity) {
        initialized = activity;
    }

    public static boolean isInitialized(Activity activity) {
        return initialized == activity;
    }

    public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
        String answer = switch (intent.getIntExtra("function_code", 0)) {
            case 257, 258 -> "{\"error_code\":0,\"data\":{\"access_token\":\"" + UUID.randomUUID() + "\"}}";
            case 1025 -> "{\"error_code\":1,\"error_msg\":\"unpaid: no payment service here\"}";
            case 2050 -> "{\"which\":\"2\"}";
            default -> throw new IllegalArgumentException("function_code");
        };
        new Handler(Looper.getMainLooper()).post(() -> callback.onFinished(answer));
    }
}
