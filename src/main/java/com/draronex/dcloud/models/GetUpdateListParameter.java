/*
 * Request parameters for fetching software-update entries bound to a device, adding a per-code
 * count, a language code and a product serial number.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 获取绑定了指定设备信息的软件更新信息 参数
 */

public class GetUpdateListParameter extends PadCloudUpgradeWebServiceParameter implements Serializable {

    public Integer NumPerCode;

    /**
     * 当前语言文化
     */
    public String LanguageCode;

    /**
     * 产品序列号
     */
    public String ProductSN;
}
