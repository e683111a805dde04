package com.draronex.appcore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.models.AdasActivateParameter;
import com.draronex.dcloud.models.AdasActivateServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.settings.AdasProfile;

/**
 * ADAS activation of this device. Only the cloud (ActivateAdas) grants an activation; the stored
 * AdasProfile records one.
 */
public class AdasManager {
    private static final String TAG = "AdasManager";
    static final String PREFERENCES = "appcore_licences";
    private static final String KEY = "adas_profile";

    private final Context context;
    private final AppCloudService service;

    public AdasManager(Context context, String cloudServiceUri) {
        this.context = context;
        this.service = new AppCloudService(cloudServiceUri);
    }

    /** The stored ADAS state; a profile that is not activated when nothing is stored. */
    public AdasProfile getAdasActivationStatus() {
        String json = preferences().getString(KEY, null);
        AdasProfile profile = null;
        try {
            profile = json == null ? null : JSON.parseObject(json, AdasProfile.class);
        } catch (RuntimeException e) {
            Log.e(TAG, "stored ADAS state unreadable", e);
        }
        return profile != null ? profile : new AdasProfile();
    }

    /** Asks the cloud to activate; null when it did not answer. */
    public OperatingResult<AdasActivateServiceResult> activateAdas(AdasActivateParameter parameter) {
        return service.activateAdas(parameter);
    }

    public boolean saveAdasCfg(AdasProfile profile) {
        return preferences().edit().putString(KEY, JSON.toJSONString(profile)).commit();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
