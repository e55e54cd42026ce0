/*
 * Chooses the FAQ, terms and privacy page addresses for the client type reported by
 * BuildConfiguration. Each getter switches on that type: the FCCI and FCCHD clients have their own
 * addresses, and any other value falls back to the FCC set. Only the FCCI FAQ address uses the
 * language code, which is inserted URL-encoded in place of its %s placeholder.
 */
package com.telvovia.sipphone.fcccommon.serverapi;

import com.telvovia.sipphone.fcccommon.config.BuildConfiguration;

import java.net.URLEncoder;

public class ServerApi {

    private static final String FCCI_FAQ_URL = "http://www.provider.example/fcci/faq.aspx?lang=%s";
    private static final String FCCI_TERMS_URL = "http://www.provider.example/tos.htm";
    private static final String FCCI_PRIVACY_URL = "http://www.provider.example/privacy-policy.asp";

    private static final String FCC_FAQ_URL = "http://www.provider.example/faq.asp";
    private static final String FCC_TERMS_URL = "http://www.provider.example/tos.htm";
    private static final String FCC_PRIVACY_URL = "http://www.provider.example/privacy-policy.asp";

    private static final String FCCHD_FAQ_URL = "http://www.provider2.example/faqs";
    private static final String FCCHD_TERMS_URL = "http://www.provider2.example/terms-and-conditions";
    private static final String FCCHD_PRIVACY_URL = "http://www.provider2.example/privacy-policy";

    /**
     * For example, an FCCI client with "en" gets the FCCI FAQ address with "en" in place of %s;
     * other clients get a fixed address whatever the code is.
     */
    public static String getFaqUrl(String langCode) {
        final int type = BuildConfiguration.getInstance().getClient();
        String url;
        switch (type) {
            case BuildConfiguration.CLIENT_FCCI:
                url = String.format(FCCI_FAQ_URL, encodeParam(langCode));
                break;
            case BuildConfiguration.CLIENT_FCCHD:
                url = FCCHD_FAQ_URL;
                break;
            default:
                url = FCC_FAQ_URL;
                break;
        }
        return url;
    }

    public static String getTermsUrl(String langCode) {
        final int type = BuildConfiguration.getInstance().getClient();
        String url;
        switch (type) {
            case BuildConfiguration.CLIENT_FCCI:
                url = FCCI_TERMS_URL;
                break;
            case BuildConfiguration.CLIENT_FCCHD:
                url = FCCHD_TERMS_URL;
                break;
            default:
                url = FCC_TERMS_URL;
                break;
        }
        return url;
    }

    public static String getPrivacyUrl(String langCode) {
        final int type = BuildConfiguration.getInstance().getClient();
        String url;
        switch (type) {
            case BuildConfiguration.CLIENT_FCCI:
                url = FCCI_PRIVACY_URL;
                break;
            case BuildConfiguration.CLIENT_FCCHD:
                url = FCCHD_PRIVACY_URL;
                break;
            default:
                url = FCC_PRIVACY_URL;
                break;
        }
        return url;
    }

    /**
     * Encodes as UTF-8 in application/x-www-form-urlencoded form, so a space becomes "+"; if
     * encoding throws, the value is returned unencoded.
     */
    private static String encodeParam(String param) {
        try {
            param = URLEncoder.encode(param, "UTF-8");
        } catch (Exception ignored) {
        }
        return param;
    }
}
