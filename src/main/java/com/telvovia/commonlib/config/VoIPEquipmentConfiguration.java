/*
 * Holds the SBC URL read from the "sbc_url" entry of a nested "equipment" object in configuration
 * JSON; when that object is absent, the URL stays null. Copying goes through assign, which needs a
 * non-null source.
 */
package com.telvovia.commonlib.config;

import com.telvovia.commonlib.utils.JSONUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class VoIPEquipmentConfiguration implements Serializable {
    private static final long serialVersionUID = 7630862717338116286L;

    private String mSbcUrl = null;

    public VoIPEquipmentConfiguration() {
    }

    public VoIPEquipmentConfiguration(final VoIPEquipmentConfiguration equipmentConfiguration) {
        assign(equipmentConfiguration);
    }

    public void assign(final VoIPEquipmentConfiguration equipmentConfiguration) {
        mSbcUrl = equipmentConfiguration.mSbcUrl;
    }

    public String getSbcUrl() {
        return mSbcUrl;
    }

    public static VoIPEquipmentConfiguration createFromJsonObject(final JSONObject jsonObject) throws Exception {
        final VoIPEquipmentConfiguration equipmentConfiguration = new VoIPEquipmentConfiguration();
        if (jsonObject.has("equipment")) {
            // org.json throws JSONException here if "equipment" exists but is not an object, and
            // the exception propagates to the caller.
            final JSONObject jsonEquipment = jsonObject.getJSONObject("equipment");
            equipmentConfiguration.mSbcUrl = JSONUtils.getString(jsonEquipment, "sbc_url");
        }
        return equipmentConfiguration;
    }
}
