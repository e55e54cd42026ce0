package com.telvovia.commonlib.net.nsd;

import android.os.Build;

/**
 * Network service discovery support.
 */
public class Nsd {

    /**
     * NsdManager came with API 16, but NsdClient, NsdServer and NsdServiceInfoResolver target API
     * 21, so NSD is reported as supported from API 21 on.
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
