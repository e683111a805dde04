/*
 * Posts VCI version parameters to the "dev/vci" method URI and parses the JSON reply into a
 * VCIVersionResult, returning null on any failure.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.models.VCIVersionResult;
import com.draronex.dcloud.models.VersionParameter;

public class VciCheckService extends NetPadCloudService {

    public VciCheckService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    @Override
    protected String getTestServiceUri() {
        return fetchServiceUri("dev/vci");
    }
    public VCIVersionResult getVCIOper(VersionParameter parameter){
        try{
            String url=getTestServiceUri();
            String param=parameter.BuilderRequestPost();
            // No extra headers, a 10 s connect and 5 s read timeout. A non-200 reply gives a null
            // body, and any exception from parsing is caught below.
            String response=RemoteServiceProxy.httpPost(url,param,null,10000,5000);
            return JSON.parseObject(response, VCIVersionResult.class);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
