package com.draronex.appcore;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ThirdActivateAccountParameter;
import com.draronex.dcloud.models.ThirdActivateAccountServiceResult;
import com.draronex.settings.ApplicationEnvironment;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Third-party service activation. Only the cloud (ActivateThird) grants one; its configuration is
 * stored only for an activation the cloud granted (ErrorCode 0 and IsOK) in this process, and
 * the device counts as activated only while such a configuration is stored.
 */
public class ThirdServiceManager {
    private static final String TAG = "ThirdServiceManager";
    private static final String KEY = "third_activate";

    private final Context context;
    private final ApplicationEnvironment environment;
    private final AppCloudService service;
    private final Set<String> granted = Collections.synchronizedSet(new HashSet<String>());

    public ThirdServiceManager(Context context, ApplicationEnvironment environment, String cloudServiceUri) {
        this.context = context;
        this.environment = environment;
        this.service = new AppCloudService(cloudServiceUri);
    }

    /** Asks the cloud with the signed-in user's session; null when it did not answer. */
    public OperatingResult<ThirdActivateAccountServiceResult> activateThird(ThirdActivateAccountParameter parameter) {
        LoginServiceResult user = environment.getUser();
        if (TextUtils.isEmpty(parameter.SessionID) && user != null) {
            parameter.SessionID = user.SessionID;
        }
        if (TextUtils.isEmpty(parameter.CultureInfo)) {
            parameter.CultureInfo = environment.getSettings().getUserProfile().getCulture();
        }
        OperatingResult<ThirdActivateAccountServiceResult> result = service.activateThird(parameter);
        if (result != null && result.ErrorCode == 0 && result.Result != null && result.Result.IsOK) {
            granted.add(key(parameter));
        }
        return result;
    }

    /** Stores the configuration of a granted activation; anything else is refused. */
    public boolean saveThirdActivateCfg(ThirdActivateAccountParameter parameter) {
        if (parameter == null || !granted.contains(key(parameter))) {
            Log.w(TAG, "third-party activation not granted by the cloud, not stored");
            return false;
        }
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

    private static String key(ThirdActivateAccountParameter p) {
        return p.AType + "\n" + p.SerialNo + "\n" + p.ThirdCode + "\n" + p.Station;
    }
}
