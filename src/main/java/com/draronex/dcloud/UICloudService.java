/*
 * Checks the device UI version: checkUI copies five fields of CheckUIParameter into form fields
 * and posts them, unencrypted, to the "dev/ui" method of the state cloud. It returns the parsed
 * StateResult of UIVersionModel, or null on failure.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.CheckUIParameter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UIVersionModel;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.settings.ApplicationSettings;

import java.util.HashMap;
import java.util.Map;

public class UICloudService extends StateCloudService {

    public UICloudService(String uri) {
        super(uri);
    }


    public StateResult<UIVersionModel> checkUI(CheckUIParameter parameter,int connectionTimeout,int readTimeout){
        // A null field is still put into the map and ends up in the body as the text "null".
        Map<String, String> requestBody = new HashMap<>();
        requestBody.put("characters",parameter.characters);
        requestBody.put("hwid", parameter.hwid);
        requestBody.put("model", parameter.model);
        requestBody.put("osv",parameter.osv);
        requestBody.put("sno",parameter.sno);
        // The anonymous TypeReference subclass keeps the generic UIVersionModel type so fastjson
        // can build the nested object.
        StateResult<UIVersionModel> result = doInvoke("dev/ui",
                requestBody,
                new TypeReference<StateResult<UIVersionModel>>() {
                },
                connectionTimeout,readTimeout);

        requestBody.clear();
        return result;
    }

    @Override
    protected String getTestServiceUri() {
        // The test URI comes from getVciCheckingVerUri on the model profile in the application
        // settings.
        return ApplicationSettings.getInstance(ContextHolder.getContext()).getModelProfile().getVciCheckingVerUri();
    }
}
