/*
 * Application class whose onCreate only runs the inherited base setup.
 */
package com.telvovia.sipphone.fccinternational.app;

import com.telvovia.sipphone.fcccommon.application.AbsApplication;

public class FCCInternational extends AbsApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
