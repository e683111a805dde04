/*
 * Request parameters for reporting one diagnosis record. It holds the diagnosis path, client info,
 * vehicle name, VIN, time string, vehicle modules, position and mileage. It reuses nested types
 * from DiagnosticReport and the fields inherited from PadCloudWebServiceParameter.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class ReportDiagnoseRecordServiceParameter extends PadCloudWebServiceParameter implements Serializable {
    /**
     * 诊断路径
     */
    public String DiagPath;
    /**
     * 其中包含一些设备客户端信息，用以保存操作请求环境参数。
     */
    public DiagnosticReport.ClientInfo	Client;
    /**
     * 车型名称
     */
    public String VehicleName;

    /**
     * VIN码
     */
    public String VIN;
    /**
     * 进行的日期
     */
    public String Time;

    /**
     * 车型信息来自系统版本接口 Characters
     */
    public DiagnosticReport.VehicleModule[] Module;
    /**
     * 经度，纬度
     */
    public DiagnosticReport.Location Position;
    /**
     * 里程
     */
    public Integer Mileage;
}
