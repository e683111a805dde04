/*
 * Serializable record of one diagnosis session. It carries the session identifiers, the timing,
 * the names of the trace and attachment files, the package, app and UI versions, and the customer
 * details. Its only behaviour is toString, which renders every field on a single line for logging.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 诊断记录模型
 */
public class DiagnosisLog implements Serializable {

    // SNO
    public String sno;

    //诊断记录Id
    public Integer reportId;

    //诊断日志Guid
    public String rep_guid;

    //专业版: 档案类别名称；
    //多品牌：产品型号
    public String category;

    //专业版: 车型名称
    public String vehicle;

    //多品牌: 包名
    public String packagename;

    // 诊断时间
    public String time;

    // 诊断时长(s)
    public Integer duration;

    // 描述
    public String state;

    // 描述
    public String content;

    //追踪记录Guid文件名(gz)
    public String trace_file;

    // 附件1文件名(png)
    public String att_file1;

    // 附件2文件名(png)
    public String att_file2;

    // 附件3文件名(png)
    public String att_file3;

    // 备注(备注合并在content的描述中一起上传，备注字段此处不用输入)
    public String remarks;

    // AppId
    public String pack_id;

    // 包版本号(PC与Pad使用)
    public String pack_ver;

    // 软件版本号
    public String app_ver;

    // UI版本号
    public String ui_ver;

    // SN所对应的维修机型号，品牌(私有化版本所使用)
    public String model;

    // 维修单号(私有化版本所使用)
    public String bill_order;

    // 客户名称(私有化版本所使用)
    public String cust_name;

    // 客户邮箱(私有化版本所使用)
    public String cust_email;

    // 客户联系电话(私有化版本所使用)
    public String cust_tel;

    // 客户地址(私有化版本所使用)
    public String cust_addr;

    //vin记录
    public Long vehSysId;

    /**
     * Renders all fields in declaration order. String fields are wrapped in single quotes;
     * reportId, duration and vehSysId are not. Null fields print as the text null through string
     * concatenation, so no null checks are needed. For example, sno "A1" and reportId 5 give
     * DiagnosisLog{sno='A1', reportId=5, ...}. remarks is printed here even though it is meant to
     * stay empty when uploading.
     */
    @Override
    public String toString() {
        return "DiagnosisLog{" +
                "sno='" + sno + '\'' +
                ", reportId=" + reportId +
                ", rep_guid='" + rep_guid + '\'' +
                ", category='" + category + '\'' +
                ", vehicle='" + vehicle + '\'' +
                ", packagename='" + packagename + '\'' +
                ", time='" + time + '\'' +
                ", duration=" + duration +
                ", state='" + state + '\'' +
                ", content='" + content + '\'' +
                ", trace_file='" + trace_file + '\'' +
                ", att_file1='" + att_file1 + '\'' +
                ", att_file2='" + att_file2 + '\'' +
                ", att_file3='" + att_file3 + '\'' +
                ", remarks='" + remarks + '\'' +
                ", pack_id='" + pack_id + '\'' +
                ", pack_ver='" + pack_ver + '\'' +
                ", app_ver='" + app_ver + '\'' +
                ", ui_ver='" + ui_ver + '\'' +
                ", model='" + model + '\'' +
                ", bill_order='" + bill_order + '\'' +
                ", cust_name='" + cust_name + '\'' +
                ", cust_email='" + cust_email + '\'' +
                ", cust_tel='" + cust_tel + '\'' +
                ", cust_addr='" + cust_addr + '\'' +
                ", vehSysId=" + vehSysId +
                '}';
    }
}
