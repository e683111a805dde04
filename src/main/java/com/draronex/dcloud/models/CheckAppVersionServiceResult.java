package com.draronex.dcloud.models;

import com.draronex.diagnostic.fwcom.KeyValuePair;

import java.io.Serializable;
import java.util.Date;

/**
 * 软件版本检测返回结果(专业版)
 */

public class CheckAppVersionServiceResult extends PadCloudWebServiceResult implements Serializable {

    /// <summary>
    /// 发布的版本号
    /// </summary>
    public Integer NewVersion;

    /// <summary>
    /// 发布时间
    /// </summary>
    public Date PublishDatetime;

    /// <summary>
    /// 版本名
    /// </summary>
    public String Code;

    /// <summary>
    /// 版本描述
    /// </summary>
    public String[] Description;

    /// <summary>
    /// 是否强制升级
    /// </summary>
    public Boolean Forced;

    /// <summary>
    /// 下载地址
    /// </summary>
    public String URL;

    /// <summary>
    /// MD5码
    /// </summary>
    public String MD5;

    /// <summary>
    /// 是否需要升级
    /// </summary>
    public Boolean NeedUpgrade;

    /// <summary>
    /// Ota升级包下载地址
    /// </summary>
    public String OtaPackageUrl;

    /// <summary>
    /// Ota升级包MD5
    /// </summary>
    public String OtaPackageHash;

    /// <summary>
    /// Ota升级包大小
    /// </summary>
    public Long OtaPackageSize;

    /// <summary>
    /// 扩展
    /// </summary>
    public KeyValuePair[] Externals;
}
