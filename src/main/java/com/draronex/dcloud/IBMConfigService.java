package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.IBMBindResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;

import java.util.List;

/**
 * The IDM to diagnostic package bindings.
 */
public class IBMConfigService extends NetPadCloudService {

    public IBMConfigService(String uri) {
        super(uri);
    }

    /**
     * Content is "name=sb". The whole nested type is parsed, so callers may cast Result to
     * StateResult and its data to List&lt;IBMBindResult&gt;.
     */
    public OperatingResult<StateResult<List<IBMBindResult>>> getBindIBMConfig(CallServiceParameter parameter) {
        return doInvoke("GetBindIBMConfig", parameter,
                new TypeReference<OperatingResult<StateResult<List<IBMBindResult>>>>() {
                }, 0, 0);
    }
}
