/*
 * Response model returned by login. Status holds one of the LOGIN_STATUS_* codes. The account
 * fields describe the user and any pending notice, and AllDevices lists the devices as Device
 * entries. ServiceSet holds a DevSvcSetConfig whose SvcSets array of ServiceSetInstance describes
 * each licensed service set, with its deadline and its zone, vehicle and special-function lists.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;
import java.util.Date;

public class LoginServiceResult extends PadCloudWebServiceResult implements Serializable {

    /**
     * 设备激活的服务集配置信息
     * <para>DevID：		设备ID</para>
     * <para>RegTime：		登录时间</para>
     * <para>TrialDays：	试用天数</para>
     * <para>SvcSets：	网络服务</para>
     */
    public static class DevSvcSetConfig implements Serializable{
        public String DevID;
        public Date RegTime;

        /**
         * Integer and Date members are wrappers or references, so they stay null when the response
         * omits them; check them before unboxing or comparing.
         */
        public Integer TrialDays;
        public ServiceSetInstance[] SvcSets;
    }

    public static class ServiceSetInstance implements Serializable{
        /**
         * <summary>
         * 服务集信息
         * <para>Name：			服务集名称</para>
         * <para>Deadline：		服务过期时间</para>
         * <para>ActiveTime：	服务激活码激活时间</para>
         * <para>Zones：		授权的区域编码</para>
         * <para>IsZonesExcept：是否"壳车型区域列表"为e可用区域列表，至少存在一个公共区域e</para>
         * <para>VehSofts：		授权的车型编码</para>
         * <para>IsVehSoftsExcept：是否"车型编码列表"为可用车型列表</para>
         * <para>SFuncs：		授权的特殊功能</para>
         * <para>IsSFuncsExcept：是否"特殊功能编码列表"为可用特殊功能列表</para>
         * <para>HaveOBDII：	是否具备授权使用OBDII软件功能</para>
         * <para>HaveSFunc：	是否具备授权使用"特殊功能"</para>
         * <para>HaveVehSoft：	是否具备授权使用"车型"诊断</para>
         * <para>HaveZone：		是否具备授权使用"区域"诊断</para>
         * </summary>
         */
        public String Name;
        public Date Deadline;
        public Date ActiveTime;
        public String[] Zones;
        /**
         * Each Is*Except flag says how to read the array just above it. Being a Boolean wrapper,
         * it can be null, and unboxing a null one in a condition throws NullPointerException.
         */
        public Boolean IsZonesExcept;
        public String[] VehSofts;
        public Boolean IsVehSoftsExcept;
        public String[] SFuncs;
        public Boolean IsSFuncsExcept;
        /**
         * The Have* flags are nullable Booleans like the Except flags, so test them with
         * Boolean.TRUE.equals rather than direct unboxing.
         */
        public Boolean HaveOBDII;
        public Boolean HaveSFunc;
        public Boolean HaveVehSoft;
        public Boolean HaveZone;
    }

    public static class Device {
        public String AccountName;
        public String ActiveCode;
        public Date ActiveTime;
        public String AppVersion;
        public String Characters;
        public String DeviceId;
        public String DeviceName;
        public String DeviceType;

        public String OrgID;

        public String OSVersion;
        public String PID;
        public Date ProductTime;
        public String SerialNo;
        public Boolean PCTool;

        /**
         * This per-device ServiceSet is a Boolean flag. It is unrelated in type to the outer
         * ServiceSet field, which holds a DevSvcSetConfig.
         */
        public Boolean ServiceSet;
    }

    /**
     * Codes stored in Status, from 0 for normal to 4 for an unknown cause.
     */
    public static final int LOGIN_STATUS_NORMAL = 0;    //正常
    public static final int LOGIN_STATUS_ACCOUNT_NOT_ACTIVATED = 1; //未激活
    public static final int LOGIN_STATUS_ACCOUNT_NOT_MATCHED = 2;   //不匹配
    public static final int LOGIN_STATUS_ACCOUNT_EXCEPTION = 3;     //授权异常
    public static final int LOGIN_STATUS_UNKNOWN_EXCEPTION = 4;     //未知原因

    /**
     * A primitive int, so a result whose Status was never set reads as 0, which is
     * LOGIN_STATUS_NORMAL.
     */
    public int Status;

    public String AccountName;
    public String SerialNo;
    /**
     * 呢称
     */
    public String NickName;
    /**
     * 创建时间
     */
    public Date CreateTime;
    public Date LastLogin;

    /**
     * 冻结时间
     */
    public Date LastLock;
    /**
     * 手机
     */
    public String Phone;
    /**
     * 电子邮件
     */
    public String Email;

    public Boolean EmailValid;
    public Boolean PhoneValid;

    public Boolean HasNotice;

    public String NoticeTitle;
    public String[] NoticeContent;

    /**
     * 升级承载服务器名称
     */
    public String UpgradeServer;

    /**
     * 服务器名称
     */
    public String ServerCode;

    /**
     * 区域文化
     */
    public String ProductCultureInfo;

    /**
     * Every device listed under the account, as Device entries; it may be null when the response
     * carries none.
     */
    public Device[]  AllDevices;


    /**
     * 服务集
     */
    public DevSvcSetConfig ServiceSet;

}
