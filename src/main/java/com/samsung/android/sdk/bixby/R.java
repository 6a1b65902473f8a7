package com.samsung.android.sdk.bixby;

public final class R {
    public static final class string {
        public static final int app_name = 2131623969;
    }
}
