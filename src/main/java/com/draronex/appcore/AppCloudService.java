package com.draronex.appcore;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.NetPadCloudService;
import com.draronex.dcloud.models.AdasActivateParameter;
import com.draronex.dcloud.models.AdasActivateServiceResult;
import com.draronex.dcloud.models.AreaAllowInfoServiceResult;
import com.draronex.dcloud.models.CheckAppVersionServiceResult;
import com.draronex.dcloud.models.GetUpdateListParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PadCloudUpgradeWebServiceParameter;
import com.draronex.dcloud.models.PadCloudWebServiceParameter;
import com.draronex.dcloud.models.ThirdActivateAccountParameter;
import com.draronex.dcloud.models.ThirdActivateAccountServiceResult;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;

import java.util.List;

/**
 * The pad cloud calls of the application managers (envelope A, base = the model profile's
 * cloudPadServiceUri): app version check, the update list, ADAS and third-party activation, area grants and the
 * maintenance documents. A call that gets no answer returns null.
 */
public class AppCloudService extends NetPadCloudService {
    private static final int CONNECTION_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    /** Request of CheckAppVersion: the installed version code and the device it runs on. */
    public static class CheckAppVersionParameter extends PadCloudUpgradeWebServiceParameter {
        public Integer VersionCode;
        public String PackageName;
        public String SerialNo;
        public String Model;
    }

    /** Request of GetMaintainDoc. */
    public static class MaintainDocParameter extends PadCloudWebServiceParameter {
        public String SerialNo;
        public String Model;
    }

    public AppCloudService(String uri) {
        super(uri);
    }

    public OperatingResult<CheckAppVersionServiceResult> checkAppVersion(CheckAppVersionParameter parameter) {
        return doInvoke("CheckAppVersion", parameter,
                new TypeReference<OperatingResult<CheckAppVersionServiceResult>>() {
                }, CONNECTION_TIMEOUT, READ_TIMEOUT);
    }

    public OperatingResult<List<UpdateSoftWithSecurity>> getUpdateList(GetUpdateListParameter parameter) {
        return doInvoke("GetUpdateList", parameter,
                new TypeReference<OperatingResult<List<UpdateSoftWithSecurity>>>() {
                }, CONNECTION_TIMEOUT, READ_TIMEOUT);
    }

    public OperatingResult<AdasActivateServiceResult> activateAdas(AdasActivateParameter parameter) {
        return doInvoke("ActivateAdas", parameter,
                new TypeReference<OperatingResult<AdasActivateServiceResult>>() {
                }, CONNECTION_TIMEOUT, READ_TIMEOUT);
    }

    public OperatingResult<ThirdActivateAccountServiceResult> activateThird(ThirdActivateAccountParameter parameter) {
        return doInvoke("ActivateThird", parameter,
                new TypeReference<OperatingResult<ThirdActivateAccountServiceResult>>() {
                }, CONNECTION_TIMEOUT, READ_TIMEOUT);
    }

    public OperatingResult<AreaAllowInfoServiceResult> getAreaAllowInfo(PadCloudWebServiceParameter parameter) {
        return doInvoke("GetAreaAllowInfo", parameter,
                new TypeReference<OperatingResult<AreaAllowInfoServiceResult>>() {
                }, CONNECTION_TIMEOUT, READ_TIMEOUT);
    }

    /** The documents come back as the cloud sends them (JSON), for the page to show. */
    public OperatingResult<Object> getMaintainDoc(MaintainDocParameter parameter) {
        return doInvoke("GetMaintainDoc", parameter,
                new TypeReference<OperatingResult<Object>>() {
                }, CONNECTION_TIMEOUT, READ_TIMEOUT);
    }
}
