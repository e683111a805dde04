package com.draronex.diagnostic.dpack;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.InstallUserData;

/**
 * The userData of an install that an online update requests, as JSON:
 * {"remotePackageInfo":{"CodeNo":"X","Version":"V1.0","CategoryName":"Tools","SelName":"X tool"}}.
 */
public class InstallerUserState {
    private InstallUserData remotePackageInfo;

    /**
     * @return the state, or null when userData is empty or not such JSON
     */
    public static InstallerUserState fromString(String userData) {
        if (TextUtils.isEmpty(userData)) {
            return null;
        }
        try {
            return JSON.parseObject(userData, InstallerUserState.class);
        } catch (Exception ex) {
            return null;
        }
    }

    public InstallUserData getRemotePackageInfo() {
        return remotePackageInfo;
    }

    public void setRemotePackageInfo(InstallUserData remotePackageInfo) {
        this.remotePackageInfo = remotePackageInfo;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
