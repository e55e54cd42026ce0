/*
 * Supplies the two build-mode checks of the base application: production status comes from the
 * shared build configuration, and debug status from the installed package's debuggable flag.
 */
package com.telvovia.sipphone.fcccommon.application;

import android.content.pm.ApplicationInfo;

import com.telvovia.commonlib.application.Application;
import com.telvovia.sipphone.fcccommon.config.BuildConfiguration;

public abstract class AbsApplication extends Application {

    @Override
    protected boolean isProduction() {
        return BuildConfiguration.getInstance().isProduction();
    }

    @Override
    protected boolean isDebug() {
        return (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }
}
