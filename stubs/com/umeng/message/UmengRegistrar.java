// Stand-in for Umeng push's UmengRegistrar (the push service can't be had here): one id per process.
package com.umeng.message;

import android.content.Context;

import java.util.UUID;

public class UmengRegistrar {
    private static final String registrationId = UUID.randomUUID().toString();

    public static String getRegistrationId(Context context) {
        return registrationId;
    }
}
