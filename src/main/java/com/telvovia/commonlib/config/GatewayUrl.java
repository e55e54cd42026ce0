/*
 * Holds a gateway address as host, port and extra parameters, split from strings of the form
 * host[:port][;extra]. parseString does the split and fills in port 5060 and "transport=TCP" when
 * those parts are empty. resolveHost can replace the host name with its numeric address in place,
 * and toString joins the parts back. The value can travel through a Parcel or Java serialization,
 * and equals and hashCode cover all three parts.
 */
package com.telvovia.commonlib.config;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.telvovia.commonlib.utils.NetworkUtils;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class GatewayUrl implements Parcelable, Serializable {

    /**
     * The default serial version UID.
     */

    private static final long serialVersionUID = 1365350137883521794L;

    private static final String DEFAULT_PORT = "5060";
    private static final String DEFAULT_EXTRA = "transport=TCP";

    private String mHost = null;
    private String mPort = null;
    private String mExtraData = null;

    private GatewayUrl(final String host, final String port, final String extraData) {
        mHost = host;
        mPort = port;
        mExtraData = extraData;
    }

    /**
     * Copies the three field references from another instance, which must be non-null.
     */
    public GatewayUrl(final GatewayUrl gatewayUrl) {
        mHost = gatewayUrl.mHost;
        mPort = gatewayUrl.mPort;
        mExtraData = gatewayUrl.mExtraData;
    }

    private GatewayUrl(final Parcel parcel, final ClassLoader classLoader) {
        mHost = parcel.readString();
        mPort = parcel.readString();
        mExtraData = parcel.readString();
    }

    /**
     * Both defaults are on: "gw" gives host "gw", port "5060" and extra "transport=TCP".
     */
    public static GatewayUrl parseString(final String sipServerUrl) {
        return parseString(sipServerUrl, true, true);
    }

    public static GatewayUrl parseString(final String sipServerUrl, final boolean addDefaultPort, final boolean addDefaultExtra) {

        String host = "";
        String port = "";
        String extraData = "";
        // Null or empty input skips all of this, giving three empty strings with no defaults, so
        // isValid() is false.
        if (!TextUtils.isEmpty(sipServerUrl)) {
            // Splits at the first ':' and then at the first ';' after it: "gw:5070;x=1" gives host
            // "gw", port "5070" and extra "x=1", while "gw:5070" leaves extra empty.
            int colonPos = sipServerUrl.indexOf(':');
            if (colonPos != -1) {
                host = sipServerUrl.substring(0, colonPos);
                String postColonStr = sipServerUrl.substring(colonPos + 1);
                int semiPos = postColonStr.indexOf(';');
                if (semiPos != -1) {
                    port = postColonStr.substring(0, semiPos);
                    extraData = postColonStr.substring(semiPos + 1);
                } else {
                    port = postColonStr;
                }
            } else {
                // Without a colon there is no port: "gw;x=1" gives host "gw" and extra "x=1".
                int semiPos = sipServerUrl.indexOf(';');
                if (semiPos != -1) {
                    host = sipServerUrl.substring(0, semiPos);
                    extraData = sipServerUrl.substring(semiPos + 1);
                } else {
                    host = sipServerUrl;
                }
            }

            // "gw:" also yields an empty port, so it gets the default too.
            if (TextUtils.isEmpty(port) && addDefaultPort) {
                port = DEFAULT_PORT;
            }
            if (TextUtils.isEmpty(extraData) && addDefaultExtra) {
                extraData = DEFAULT_EXTRA;
            }
        }
        return new GatewayUrl(host, port, extraData);
    }

    /**
     * Tries only when the host is non-empty and a network is connected. On success mHost is
     * overwritten with the numeric address and true is returned; otherwise the object is unchanged
     * and false is returned. Because this changes the host, equals and hashCode give different
     * results afterwards.
     */
    public boolean resolveHost(final Context context) {
        if (isValid() && NetworkUtils.connectedToNetwork(context)) {
            try {
                final InetAddress address = InetAddress.getByName(mHost);
                mHost = address.getHostAddress();
                return true;
            } catch (final UnknownHostException e) {
                //ignore
            }
        }
        return false;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(mHost);
    }

    public String getHost() {
        return mHost;
    }

    public String getPort() {
        return mPort;
    }

    public String getExtraData() {
        return mExtraData;
    }

    @Override
    public String toString() {
        return toStringWithoutExtra() + (!TextUtils.isEmpty(mExtraData) ? ";" + mExtraData : "");
    }

    public String toStringWithoutExtra() {
        // An empty port is left out along with its colon, so host "gw" with port "" prints "gw".
        return mHost + (!TextUtils.isEmpty(mPort) ? ":" + mPort : "");
    }

    public static boolean equals(final GatewayUrl url1, final GatewayUrl url2) {
        // Null-safe comparison: two nulls are equal, while one null and one instance are not.
        return url1 != null ? url1.equals(url2) : (url2 != null ? url2.equals(url1) : true);
    }

    @Override
    public boolean equals(final Object object) {
        boolean result = false;
        if (object instanceof GatewayUrl) {
            final GatewayUrl url = (GatewayUrl) object;
            if (   TextUtils.equals(mHost, url.mHost)
                && TextUtils.equals(mPort, url.mPort)
                && TextUtils.equals(mExtraData, url.mExtraData)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Sums the hashes of the parts, which stays consistent with equals because equal parts
        // give equal sums.
        return   (mHost != null ? mHost.hashCode() : 0)
               + (mPort != null ? mPort.hashCode() : 0)
               + (mExtraData != null ? mExtraData.hashCode() : 0);
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order must match the Parcel constructor, which reads host, port and extra in
        // that order.
        dest.writeString(mHost);
        dest.writeString(mPort);
        dest.writeString(mExtraData);
    }

    public static final ClassLoaderCreator<GatewayUrl> CREATOR = new ClassLoaderCreator<GatewayUrl>() {

        @Override
        public GatewayUrl createFromParcel(final Parcel source) {
            return createFromParcel(source, GatewayUrl.CREATOR.getClass().getClassLoader());
        }

        @Override
        public GatewayUrl createFromParcel(final Parcel source, final ClassLoader loader) {
            return new GatewayUrl(source, loader);
        }

        @Override
        public GatewayUrl[] newArray(final int size) {
            return new GatewayUrl[size];
        }
    };

}
