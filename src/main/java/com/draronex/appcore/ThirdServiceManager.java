/*
 * Sends a third-party activation request to the cloud and keeps a local record of an activation
 * configuration in the shared preferences file named by AdasManager.PREFERENCES. activateThird
 * fills in a missing session ID from the signed-in user and a missing culture from the user
 * profile, then calls AppCloudService. saveThirdActivateCfg stores part of the parameter as JSON
 * under one key, and isActivateThird only checks that this key exists. Nothing here ties the cloud
 * answer to the stored record, so callers choose when to save.
 */
package com.draronex.appcore;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ThirdActivateAccountParameter;
import com.draronex.dcloud.models.ThirdActivateAccountServiceResult;
import com.draronex.settings.ApplicationEnvironment;

/**
 * Third-party service activation. Only the cloud (ActivateThird) grants one; the device counts as
 * activated only while its configuration is stored.
 */
public class ThirdServiceManager {
    /**
     * The single preferences key; isActivateThird reports only whether it is present, whatever
     * JSON it holds.
     */
    private static final String KEY = "third_activate";

    private final Context context;
    private final ApplicationEnvironment environment;
    private final AppCloudService service;

    public ThirdServiceManager(Context context, ApplicationEnvironment environment, String cloudServiceUri) {
        this.context = context;
        this.environment = environment;
        this.service = new AppCloudService(cloudServiceUri);
    }

    /** Asks the cloud with the signed-in user's session; null when it did not answer. */
    public OperatingResult<ThirdActivateAccountServiceResult> activateThird(ThirdActivateAccountParameter parameter) {
        LoginServiceResult user = environment.getUser();
        // The caller's parameter object is changed in place. The session is filled only when it is
        // empty and a user is signed in; with no user the request goes out with an empty session.
        if (TextUtils.isEmpty(parameter.SessionID) && user != null) {
            parameter.SessionID = user.SessionID;
        }
        if (TextUtils.isEmpty(parameter.CultureInfo)) {
            parameter.CultureInfo = environment.getSettings().getUserProfile().getCulture();
        }
        return service.activateThird(parameter);
    }

    /**
     * Only AType, SerialNo, ThirdCode, Station and StationName are copied into a fresh object, so
     * the session ID and culture are never written to preferences. commit() writes synchronously
     * and returns whether the write succeeded.
     */
    public boolean saveThirdActivateCfg(ThirdActivateAccountParameter parameter) {
        ThirdActivateAccountParameter stored = new ThirdActivateAccountParameter();
        stored.AType = parameter.AType;
        stored.SerialNo = parameter.SerialNo;
        stored.ThirdCode = parameter.ThirdCode;
        stored.Station = parameter.Station;
        stored.StationName = parameter.StationName;
        return preferences().edit().putString(KEY, JSON.toJSONString(stored)).commit();
    }

    public boolean isActivateThird() {
        return preferences().contains(KEY);
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(AdasManager.PREFERENCES, Context.MODE_PRIVATE);
    }
}
