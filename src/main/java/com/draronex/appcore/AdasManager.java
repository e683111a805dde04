package com.draronex.appcore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.models.AdasActivateParameter;
import com.draronex.dcloud.models.AdasActivateServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.settings.AdasProfile;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * ADAS activation of this device. Only the cloud (ActivateAdas) grants an activation; the stored
 * AdasProfile records one, and an activated profile is stored only for a part serial number and
 * activation code the cloud granted in this process.
 */
public class AdasManager {
    private static final String TAG = "AdasManager";
    static final String PREFERENCES = "appcore_licences";
    private static final String KEY = "adas_profile";

    private final Context context;
    private final AppCloudService service;
    private final Set<String> granted = Collections.synchronizedSet(new HashSet<String>());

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
        OperatingResult<AdasActivateServiceResult> result = service.activateAdas(parameter);
        if (result != null && result.ErrorCode == 0) {
            granted.add(key(parameter.PartSerialNo, parameter.ActivateCode));
        }
        return result;
    }

    /** Stores the profile; an activated one only when the cloud granted it. */
    public boolean saveAdasCfg(AdasProfile profile) {
        if (profile == null) {
            return false;
        }
        if (profile.isActivate() && !granted.contains(key(profile.getSerialNo(), profile.getActivateCode()))) {
            Log.w(TAG, "ADAS activation not granted by the cloud, not stored");
            return false;
        }
        return preferences().edit().putString(KEY, JSON.toJSONString(profile)).commit();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String key(String serialNo, String code) {
        return serialNo + "\n" + code;
    }
}
