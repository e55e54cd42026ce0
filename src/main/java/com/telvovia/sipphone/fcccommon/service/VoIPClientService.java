/*
 * Binds AbsVoIPClientService's stop and launch helpers to this concrete class, so callers need not
 * pass the class themselves.
 */
package com.telvovia.sipphone.fcccommon.service;

import android.content.Context;

public class VoIPClientService extends AbsVoIPClientService {
    public static void stopService(Context context) {
        AbsVoIPClientService.stopService(context, VoIPClientService.class);
    }

    /*
     * Launching parameters container.
     */
    public static class VoIPClientServiceLaunchParams extends AbsVoIPClientService.LaunchParams {
        public VoIPClientServiceLaunchParams(Context context) {
            super(context, VoIPClientService.class);
        }
    }
}
