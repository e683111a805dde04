package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.ExpertLoginTypeParameter;
import com.draronex.dcloud.models.ExpertLoginTypeServiceResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.settings.ApplicationSettings;

/**
 * Calls of the state cloud that need no service object of their own. The base URI is the state
 * cloud's (the model profile's VCI checking URI).
 */
public class MiscService extends StateCloudService {

    /** code of a call that got no answer. */
    public static final int ERR_NO_ANSWER = 20002;

    private MiscService(String uri) {
        super(uri);
    }

    /**
     * Expert (permission) login. Never null: a call without an answer gives code ERR_NO_ANSWER
     * and no data, which grants nothing.
     */
    public static ExpertLoginTypeServiceResult doPermissionLogin(ExpertLoginTypeParameter parameter) {
        MiscService service = new MiscService(ApplicationSettings.getInstance(ContextHolder.getContext())
                .getModelProfile().getVciCheckingVerUri());
        StateResult<String> reply = service.doInvoke("doPermissionLogin",
                form("pno", parameter.pno, "loginno", parameter.loginno,
                        "pwd", parameter.pwd, "diag_sno", parameter.diag_sno),
                new TypeReference<StateResult<String>>() {
                }, 0, 0);
        ExpertLoginTypeServiceResult result = new ExpertLoginTypeServiceResult();
        if (reply == null) {
            result.code = ERR_NO_ANSWER;
            result.msg = "call service failed, please check your network.";
        } else {
            result.code = reply.code;
            result.msg = reply.msg;
            result.data = reply.data;
        }
        return result;
    }
}
