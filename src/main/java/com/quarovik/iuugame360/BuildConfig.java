package com.quarovik.iuugame360;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
