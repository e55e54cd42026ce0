/*
 * Holds the remote app configuration: the required version, the force-update flag, the gateway
 * list, the SBC URL list and the API URL. These sit in a serializable Data object that Builder
 * fills and build() wraps. Readers use the getters to get the values, isValid() to check that a
 * usable first gateway and an API URL arrived, and isAppUpdateRequired() to compare the installed
 * version with the required one in production builds. duplicate() and the copy constructor give an
 * instance with its own Data and its own lists.
 */
package com.telvovia.sipphone.fcccommon.config;

import android.content.Context;

import com.telvovia.commonlib.config.AbsAppConfiguration;
import com.telvovia.commonlib.config.GatewayUrl;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Version;

import java.io.Serializable;
import java.util.ArrayList;

public class AppConfiguration extends AbsAppConfiguration {
    private static final long serialVersionUID = -8730109092412513048L;

    /**
     * Shared with the Builder that created it: build() passes the builder's Data object itself, so
     * builder calls made after build() show up here.
     */
    private final Data mData;

    private AppConfiguration(final AppConfiguration.Data data) {
        mData = data;
    }

    public AppConfiguration(final AppConfiguration configuration) {
        mData = (configuration.mData != null ? new Data(configuration.mData) : null);
    }

    public AppConfiguration duplicate() {
        return new AppConfiguration(this);
    }

    public String getVersion() {
        return mData.mVersion;
    }

    public GatewayUrl[] getGateways() {
        // Returns a new array on each call, so callers cannot change the stored list through it;
        // an empty list gives an empty array.
        return mData.mGateways.toArray(new GatewayUrl[mData.mGateways.size()]);
    }

    public GatewayUrl getFirstGateway() {
        // Null when no gateway was added.
        return mData.mGateways.size() > 0 ? mData.mGateways.get(0) : null;
    }

    public String[] getSbcUrls() {
        return mData.mSbcUrls.toArray(new String[mData.mSbcUrls.size()]);
    }

    public String getFirstSbcUrl() {
        return mData.mSbcUrls.size() > 0 ? mData.mSbcUrls.get(0) : null;
    }

    public boolean getForceUpdate() {
        return mData.mForceUpdate;
    }

    public String getApiUrl() {
        return mData.mApiUrl;
    }

    public boolean isAppUpdateRequired(final Context context) {
        // Check the version in the production builds only
        if (BuildConfiguration.getInstance().isProduction()) {
            // With force update set, level 3 is passed to the version check, otherwise 2; the
            // check's result is negated to answer whether an update is required, and
            // non-production builds skip the check and answer false.
            final int level = (mData.mForceUpdate ? 3 : 2);
            final boolean result = Version.isVersionUpToDate(
                    Version.getVersionName(context),
                    mData.mVersion,
                    level);
            return !result;
        }
        return false;
    }

    public boolean isValid() {
        // Only the first gateway is checked; the SBC list may be empty and the version may still
        // hold its default.
        return (getFirstGateway() != null && getFirstGateway().isValid() && mData.mApiUrl != null);
    }

    public static class Builder {
        private final Data mData = new Data();

        public Builder setVersion(final String version) {
            mData.mVersion = version;
            return this;
        }

        public Builder addGateway(final GatewayUrl gateway) {
            // The gateway is stored only when Assert.ASSERT returns true for the
            // non-null-and-valid test; otherwise it is skipped and the builder is returned
            // unchanged.
            if (Assert.ASSERT(gateway != null && gateway.isValid())) {
                mData.mGateways.add(gateway);
            }
            return this;
        }

        public Builder addSbcUrl(final String sbcUrl) {
            if (Assert.ASSERT(sbcUrl != null)) {
                mData.mSbcUrls.add(sbcUrl);
            }
            return this;
        }

        /**
         * Unlike the other setters, these two return void, so they cannot be chained.
         */
        public void setForceUpdate(final boolean forceUpdate) {
            mData.mForceUpdate = forceUpdate;
        }

        public void setApiUrl(final String apiUrl) {
            mData.mApiUrl = apiUrl;
        }

        public AppConfiguration build() {
            return new AppConfiguration(mData);
        }
    }

    private static class Data implements Serializable {
        private static final long serialVersionUID = -8023333810211814214L;

        /**
         * "0" stands until setVersion is called; setVersion(null) replaces it with null.
         */
        private String mVersion = "0";
        private final ArrayList<GatewayUrl> mGateways = new ArrayList<>();
        private final ArrayList<String> mSbcUrls = new ArrayList<>();
        private boolean mForceUpdate = false;
        private String mApiUrl = null;

        public Data() {

        }

        public Data(final Data data) {
            mVersion = data.mVersion;
            mForceUpdate = data.mForceUpdate;
            mApiUrl = data.mApiUrl;

            // Copies into fresh lists, so adding to one Data leaves the other unchanged, while the
            // GatewayUrl objects and strings themselves are shared.
            for (final GatewayUrl gateway : data.mGateways) {
                mGateways.add(gateway);
            }

            for (final String sbcUrl : data.mSbcUrls) {
                mSbcUrls.add(sbcUrl);
            }
        }
    }

}
