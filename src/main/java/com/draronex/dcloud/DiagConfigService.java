package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.DiagConfigModel;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;

import java.util.List;

/**
 * Which diagnostic packages the device is to delete or hide.
 */
public class DiagConfigService extends NetPadCloudService {

    public DiagConfigService(String uri) {
        super(uri);
    }

    /**
     * Content is "sn=&lt;serial&gt;". The whole nested type is parsed, so callers may cast
     * Result to StateResult and its data to List&lt;DiagConfigModel&gt;.
     */
    public OperatingResult<StateResult<List<DiagConfigModel>>> getConfigOper(CallServiceParameter parameter) {
        return doInvoke("GetConfigOper", parameter,
                new TypeReference<OperatingResult<StateResult<List<DiagConfigModel>>>>() {
                }, 0, 0);
    }
}
