/*
 * Connects to the VoIP client service by building its launch intent from the context and passing
 * it, with the listener and handler, to the base connector.
 */
package com.telvovia.sipphone.fcccommon.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class VoIPServiceConnector extends AbsVoIPServiceConnector {

    public VoIPServiceConnector(Context context, Listener connectionListener, Handler handler) {
        super(context, createIntent(context), connectionListener, handler);
    }

    /**
     * Must be static because it runs as an argument to the super call, before the instance exists.
     */
    private static Intent createIntent(Context context) {
        final VoIPClientService.VoIPClientServiceLaunchParams params = new VoIPClientService.VoIPClientServiceLaunchParams(context);
        return VoIPClientService.getLaunchIntent(params);
    }
}
