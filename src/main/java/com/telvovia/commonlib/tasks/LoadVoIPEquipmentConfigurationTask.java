/*
 * Fetches the VoIP equipment configuration with an HTTP GET on the given URL, logs the raw body
 * and parses it as one JSON object. Any failure, parse errors included, ends in a null result
 * instead of an exception.
 */
package com.telvovia.commonlib.tasks;

import com.telvovia.commonlib.async.AbsAsyncTask;
import com.telvovia.commonlib.config.VoIPEquipmentConfiguration;
import com.telvovia.commonlib.net.http.HttpClient;
import com.telvovia.commonlib.net.http.HttpClientRequest;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.StreamUtils;

import java.io.InputStream;
import java.io.InterruptedIOException;

import org.json.JSONObject;

public class LoadVoIPEquipmentConfigurationTask extends AbsAsyncTask<Void, VoIPEquipmentConfiguration> {
    private final static Log.Logger LOGGER = new Log.Logger(LoadVoIPEquipmentConfigurationTask.class);

    private final String mUrl;

    public LoadVoIPEquipmentConfigurationTask(String url, Listener<Void, VoIPEquipmentConfiguration> listener) {
        super(listener);
        mUrl = url;
    }

    @Override
    protected VoIPEquipmentConfiguration doInBackground() {
        try {
            LOGGER.i("Loading equipment configuration from: " + mUrl);
            try {
                HttpClient<VoIPEquipmentConfiguration> httpClient = new HttpClient<>();
                HttpClientRequest.Builder builder = new HttpClientRequest.Builder();
                builder.setMethod("GET");
                builder.setUrl(mUrl);
                return httpClient.executeRequest(
                        builder.build(),
                        new HttpClient.ResponseParser<VoIPEquipmentConfiguration>() {
                            @Override
                            public VoIPEquipmentConfiguration parseHttpClientResponse(InputStream istream) throws Exception {
                                // The whole body is read into a string first so it can be logged
                                // before parsing.
                                final String response = StreamUtils.convertStreamToString(istream);
                                LOGGER.i("Response: " + response);
                                return VoIPEquipmentConfiguration.createFromJsonObject(new JSONObject(response));
                            }
                        }
                );
            } catch (InterruptedIOException ex) {
                // Rethrown without the inner log; the outer catch still logs it once and returns
                // null.
                throw ex;
            } catch (Exception ex) {
                LOGGER.e("Failed to load equipment configuration [" + ex + "]");
                // Other failures are logged here and again by the outer catch before null is
                // returned.
                throw ex;
            }
        } catch (Exception ex) {
            LOGGER.e("Failed to load equipment configuration [" + ex + "]");
            return null;
        }
    }
}
