/*
 * Turns a server JSON reply into a list of Recording objects, with one factory for each reply
 * format. Both factories first read "retcode" and throw ServerApiException on any non-zero value,
 * so a returned object always comes from a successful reply. The first format reads string fields
 * from a required "recordings" array. The second reads numeric fields from an optional
 * "conferences" array and converts them to milliseconds.
 */
package com.telvovia.sipphone.fcccommon.model;

import android.text.TextUtils;

import com.telvovia.commonlib.utils.JSONUtils;
import com.telvovia.sipphone.fcccommon.serverapi.ServerApiException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Recordings {

    /**
     * Filled only by the factories; the private constructor keeps other code from building an
     * instance any other way.
     */
    private final ArrayList<Recording> mRecordings = new ArrayList<Recording>();

    private Recordings() {
    }

    public static Recordings createFromFCC1JsonObject(JSONObject retval) throws Exception {
        final int retcode = retval.getInt("retcode");
        if (retcode != 0) {
            throw new ServerApiException(retcode, retval);
        }
        final Recordings recordings = new Recordings();
        final JSONArray jsonRecordings = retval.getJSONArray("recordings");
        for (int i = 0; i < jsonRecordings.length(); ++i) {
            final JSONObject jsonRecording = jsonRecordings.getJSONObject(i);
            final String date = JSONUtils.getString(jsonRecording, "date");
            final String duration = JSONUtils.getString(jsonRecording, "duration");
            final String url = JSONUtils.getString(jsonRecording, "URL");
            recordings.mRecordings.add(new Recording(date, duration, url));
        }
        return recordings;
    }

    /**
     * A missing or JSON-null "conferences" key gives an empty list rather than an error; absent
     * numbers default to 0 and an absent "deleted" defaults to false.
     */
    public static Recordings createFromFCC2JsonObject(JSONObject retval) throws Exception {
        final int retcode = retval.getInt("retcode");
        if (retcode != 0) {
            throw new ServerApiException(retcode, retval);
        }
        final Recordings recordings = new Recordings();

        if (retval.has("conferences")) {
            if (!retval.isNull("conferences")) {
                final JSONArray jsonRecordings = retval.getJSONArray("conferences");
                for (int i = 0; i < jsonRecordings.length(); ++i) {
                    final JSONObject jsonRecording = jsonRecordings.getJSONObject(i);
                    long date = JSONUtils.getLong(jsonRecording, "start_date_utc", 0);
                    long duration = JSONUtils.getLong(jsonRecording, "audio_recording_duration", 0);
                    String url = JSONUtils.getString(jsonRecording, "recording_url");
                    boolean isDeleted = JSONUtils.getBoolean(jsonRecording, "deleted", false);
                    // Seconds become milliseconds, so a start of 1700 becomes 1700000.
                    date *= 1000;
                    duration *= 1000;
                    // Only a non-empty URL is changed, so " abc " becomes "abc.mp3".
                    if (!TextUtils.isEmpty(url)) {
                        url = url.trim();
                        url += ".mp3";
                    }
                    recordings.mRecordings.add(new Recording(date, duration, url, isDeleted));
                }
            }
        }
        return recordings;
    }

    /**
     * Returns the internal list itself, so changes to it alter this object.
     */
    public List<Recording> getRecordings() {
        return mRecordings;
    }

}
