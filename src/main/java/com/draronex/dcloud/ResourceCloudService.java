package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.StateResult;

/**
 * Where the latest package of an outside app can be downloaded.
 */
public class ResourceCloudService extends StateCloudService {

    public ResourceCloudService(String uri) {
        super(uri);
    }

    /**
     * @return data is the download URL of the latest package of appCode; null when no answer came
     */
    public StateResult<String> checkLatestResource(String appCode, int connectionTimeout, int readTimeout) {
        return doInvoke("checkLatestResource", form("app_code", appCode),
                new TypeReference<StateResult<String>>() {
                }, connectionTimeout, readTimeout);
    }
}
