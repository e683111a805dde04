/*
 * Plain data holder for one diagnostic report, with public fields named after the columns of the
 * diag_report table. toString prints every field except time and content, and wraps string values
 * in single quotes.
 */
package com.draronex.appcore.database;

import java.util.Date;

public class DiagnosticReportModel extends ReportModel{
    /**
     * Holds the autoincrement report_id key of the diag_report table.
     */
    public int reportId;
    public String rep_guid;
    public String category;
    public String vehicle;
    public String packagename;
    /**
     * The table stores time as INTEGER NOT NULL, while this field holds a Date.
     */
    public Date time;
    public int duration;
    public boolean sawn;
    //Has been reported to the backend system
    public boolean synced;
    //Has reported to the three-party system
    public boolean thirdsynced;
    public String state;
    /**
     * Raw bytes for the BLOB content column; toString leaves them out.
     */
    public byte[] content;
    public String trace_file;
    public String att_file1;
    public String att_file2;
    public String att_file3;
    public String remarks;
    public String pack_id;
    public String pack_ver;
    public String app_ver;
    public String ui_ver;
    public String model;
    public String bill_order;
    public String cust_name;
    public String cust_email;
    public String cust_tel;
    public String cust_addr;
    //System package id
    public Long vehSysId;
    //diagnostic report document path
    public String diag_path;

    /**
     * time and content are left out, so two reports that differ only in those fields print the
     * same.
     */
    @Override
    public String toString() {
        return "{" +
                "reportId=" + reportId +
                ", rep_guid='" + rep_guid + '\'' +
                ", category='" + category + '\'' +
                ", vehicle='" + vehicle + '\'' +
                ", packagename='" + packagename + '\'' +
                ", duration=" + duration +
                ", sawn=" + sawn +
                ", synced=" + synced +
                ", thirdsynced=" + thirdsynced +
                ", state='" + state + '\'' +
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
                ", diag_path='" + diag_path + '\'' +
                '}';
    }
}
