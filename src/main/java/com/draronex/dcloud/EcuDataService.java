package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.GetUploadUrlResult;
import com.draronex.dcloud.models.ListFileParameter;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.ReqUploadUrlParmeter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UploadFileParmeter;
import com.draronex.dcloud.models.UserScoreParameter;
import com.draronex.dcloud.models.UserScoreResult;

import java.io.IOException;

/**
 * The shared ECU data store: listing, scoring, download reports and uploads. A null result
 * means the call got no answer.
 */
public class EcuDataService extends StateCloudService {

    public EcuDataService(String uri) {
        super(uri);
    }

    public StateResult<ListFileResult> listFile(ListFileParameter parameter) {
        return doInvoke("listFile",
                form("parent_abs_path", parameter.parent_abs_path,
                        "marker", parameter.marker,
                        "maxKeys", parameter.maxKeys),
                new TypeReference<StateResult<ListFileResult>>() {
                }, 0, 0);
    }

    /**
     * Reports that the object under key was downloaded.
     */
    public StateResult<String> downloadFile(String key) {
        return doInvoke("downloadFile", form("url", key),
                new TypeReference<StateResult<String>>() {
                }, 0, 0);
    }

    public StateResult<UserScoreResult> userScore(UserScoreParameter parameter) {
        return doInvoke("userScore", form("url", parameter.url, "score", parameter.score),
                new TypeReference<StateResult<UserScoreResult>>() {
                }, 0, 0);
    }

    /**
     * Asks where a local backup is to be stored (bucket, region and key).
     */
    public StateResult<GetUploadUrlResult> getUploadUrl(ReqUploadUrlParmeter parameter) {
        return doInvoke("getUploadUrl", form("source", parameter.source, "url", parameter.url),
                new TypeReference<StateResult<GetUploadUrlResult>>() {
                }, 0, 0);
    }

    /**
     * Records an uploaded object (its key, MD5 and source file name). Unlike the other calls,
     * a failed connection throws.
     */
    public StateResult<String> uploadFile(UploadFileParmeter.PostUploadFileParmeter parameter) throws IOException {
        String response = RemoteServiceProxy.httpPost(fetchServiceUri("uploadFile"),
                parameter.toHttpGetParameter(), null, 0, 0);
        return parseResponseResult(response, new TypeReference<StateResult<String>>() {
        });
    }
}
