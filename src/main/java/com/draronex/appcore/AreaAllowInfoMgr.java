package com.draronex.appcore;

import com.draronex.dcloud.models.AreaAllowInfoServiceResult;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PadCloudWebServiceParameter;
import com.draronex.settings.ApplicationEnvironment;

/**
 * The areas this device may be used in, as the cloud (GetAreaAllowInfo) grants them to the
 * signed-in user. Nothing is granted without the cloud's answer.
 */
public class AreaAllowInfoMgr {
    private final ApplicationEnvironment environment;
    private final AppCloudService service;

    public AreaAllowInfoMgr(ApplicationEnvironment environment, String cloudServiceUri) {
        this.environment = environment;
        this.service = new AppCloudService(cloudServiceUri);
    }

    /** The granted areas, or null when the cloud refused, did not answer or nobody is signed in. */
    public AreaAllowInfoServiceResult.AllowInfo getAreaAllowInfo() {
        LoginServiceResult user = environment.getUser();
        if (user == null) {
            return null;
        }
        PadCloudWebServiceParameter parameter = new PadCloudWebServiceParameter();
        parameter.SessionID = user.SessionID;
        parameter.CultureInfo = environment.getSettings().getUserProfile().getCulture();
        OperatingResult<AreaAllowInfoServiceResult> result = service.getAreaAllowInfo(parameter);
        if (result == null || result.ErrorCode != 0 || result.Result == null) {
            return null;
        }
        return result.Result.Info;
    }
}
