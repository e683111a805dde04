/*
 * Serializable description of one downloadable software package: identity, version, release time,
 * category, serial numbers, selection flag, expiry and description lines. It has three text forms.
 * toString gives full JSON-like text, toShortString gives a subset, and toJsonString builds JSON
 * through the checkParam overloads, which swap nulls for defaults. The three forms treat nulls and
 * dates differently, so pick the one the receiver expects.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.MiscUtils;

import java.io.Serializable;
import java.util.Date;

//文件列表对象模型
public class UpdateSoftWithSecurity implements Serializable {

    public Integer CCID;
    public String LanguageCode;

    public String FilePath;
    public String FileName;

    /// <summary>
    /// 软件类别号
    /// </summary>
    public String SelName;

    /// <summary>
    /// 软件版本号
    /// </summary>
    public String Version;

    /// <summary>
    /// 软件发布时间
    /// </summary>
    public Date AddTime;

    /// <summary>
    /// 编码
    /// </summary>
    public String CodeNo;

    /// <summary>
    /// 档案标识
    /// </summary>
    public Integer SNID;

    /// <summary>
    /// 软件类名
    /// </summary>
    public String CategoryName;

    /// <summary>
    /// 软件类别  0功能 1系统 2动力 3 ABS
    /// </summary>
    public Integer CID;


    /// <summary>
    /// 软件类别号索引
    /// </summary>
    public Integer TypeId;

    /**
     * 固定产品序列号
     */
    public String ProductSNFixed;

    /**
     * 变化产品序列号
     */
    public String ProductSN;

    /**
     * 档案支持次键。由车型码＋子配置码构成。
     */
    public String ProKeyword;

    /// <summary>
    /// 是否选中
    /// </summary>
    public Boolean IsCheck;

    /// <summary>
    /// 档案过期时间
    /// </summary>
    public Date Deadline;

    // 说明
    public String[] Desc;

    /**
     * Dates are formatted as yyyy-MM-dd HH:mm:ss, or left empty when null, and a null IsCheck
     * becomes false. Other null strings appear as the quoted text null, and null integers as a
     * bare null. For example, CCID 3 and Version null give "CCID":3 ... "Version":"null". Values
     * are appended unescaped, and Desc goes through MiscUtils.toJsonArrayString.
     */
    @Override
    public String toString(){
        return new StringBuilder()
                .append("{")
                .append("\"CCID\":").append(CCID)
                .append(", \"LanguageCode\":\"").append(LanguageCode)
                .append("\", \"FilePath\":\"").append(FilePath)
                .append('\"').append(", \"FileName\":\"")
                .append(FileName)
                .append('\"').append(", \"SelName\":\"")
                .append(SelName)
                .append('\"').append(", \"Version\":\"")
                .append(Version).append('\"').append(", \"AddTime\":\"")
                .append(AddTime == null? "" : MiscUtils.formatDate(AddTime, "yyyy-MM-dd HH:mm:ss"))
                .append("\", \"CodeNo\":\"").append(CodeNo)
                .append('\"').append(", \"SNID\":").append(SNID)
                .append(", \"CategoryName\":\"").append(CategoryName)
                .append('\"').append(", \"CID\":").append(CID)
                .append(", \"TypeId\":").append(TypeId)
                .append(", \"ProductSNFixed\":\"").append(ProductSNFixed)
                .append('\"').append(", \"ProductSN\":\"")
                .append(ProductSN).append('\"')
                .append(", \"ProKeyword\":\"").append(ProKeyword)
                .append('\"').append(", \"IsCheck\":").append(IsCheck!=null && IsCheck?"true":"false")
                .append(", \"Deadline\":\"")
                .append(Deadline!=null ? MiscUtils.formatDate(Deadline, "yyyy-MM-dd HH:mm:ss") : "")
                .append("\", \"Desc\":").append(MiscUtils.toJsonArrayString(Desc))
                .append('}')
                .toString();
    }

    /**
     * Keeps only CodeNo, SelName, Version, AddTime and Desc, formatted the same way as toString.
     */
    public String toShortString() {
        StringBuilder sb = new StringBuilder()
                .append("{")
                .append("\"CodeNo\":\"").append(CodeNo)
                .append("\",\"SelName\":\"").append(SelName).append('\"')
                .append(", \"Version\":\"").append(Version).append('\"')
                .append(", \"AddTime\":\"")
                .append(AddTime == null? "" : MiscUtils.formatDate(AddTime, "yyyy-MM-dd HH:mm:ss"))
                .append("\", \"Desc\":").append(MiscUtils.toJsonArrayString(Desc))
                .append('}');

        return sb.toString();
    }

    /**
     * Emits a fixed key order and leaves out FilePath, FileName, CID, TypeId, ProKeyword, IsCheck
     * and Deadline. Each value passes through the checkParam overload for its type. For example,
     * SNID null and Version "1.2" give "SNID":0 and "Version":"1.2". A null AddTime yields the
     * current time, so two calls on the same object can differ.
     */
    public String toJsonString(){
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"CCID\"");builder.append(":");builder.append(checkParam(CCID));
        builder.append(",");
        builder.append("\"LanguageCode\"");builder.append(":");builder.append(checkParam(LanguageCode));
        builder.append(",");
        builder.append("\"SelName\"");builder.append(":");builder.append(checkParam(SelName));
        builder.append(",");
        builder.append("\"Version\"");builder.append(":");builder.append(checkParam(Version));
        builder.append(",");
        // AddTime goes out as a bare number of epoch milliseconds, unlike the formatted date
        // string in toString.
        builder.append("\"AddTime\"");builder.append(":");builder.append(checkParam(AddTime));
        builder.append(",");
        builder.append("\"CodeNo\"");builder.append(":");builder.append(checkParam(CodeNo));
        builder.append(",");
        builder.append("\"SNID\"");builder.append(":");builder.append(checkParam(SNID));
        builder.append(",");
        builder.append("\"CategoryName\"");builder.append(":");builder.append(checkParam(CategoryName));
        builder.append(",");
        builder.append("\"ProductSNFixed\"");builder.append(":");builder.append(checkParam(ProductSNFixed));
        builder.append(",");
        builder.append("\"ProductSN\"");builder.append(":");builder.append(checkParam(ProductSN));
        builder.append(",");
        builder.append("\"Desc\"");builder.append(":");builder.append(checkParam(Desc));
        builder.append("}");
        String result = builder.toString();
        // result already holds its own characters, so clearing the builder leaves the returned
        // string intact.
        builder.delete(0,builder.length());
        return result;
    }

    /**
     * A missing Integer becomes 0, so the JSON cannot tell an absent value from a real 0.
     */
    private int checkParam(Integer param){
        return param==null ? 0 : param;
    }

    private boolean checkParam(Boolean param){
        return param!=null && param;
    }

    // 日期为空时取当前时间
    private long checkParam(Date param){
        // Returns milliseconds since the epoch, written into the JSON as a number.
        return param == null? System.currentTimeMillis() : param.getTime();
    }

    /**
     * Null and empty strings both become "". Other values are quoted as they are, with no
     * escaping, so an embedded quote or backslash passes straight into the output.
     */
    private String checkParam(String param){
        return TextUtils.isEmpty(param)? "\"\"" : "\""+param+"\"";
    }

    /**
     * Quotes each element and joins them with commas; a null or empty array gives []. For example,
     * {"a","b"} gives ["a","b"], and a null element gives "null".
     */
    private String checkParam(String[] param){
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        // The guard ensures at least one trailing comma exists. With zero elements, the removal
        // would otherwise delete the opening bracket.
        if(param!=null && param.length!=0){
            for (int i=0;i<param.length;i++){
                builder.append("\"");
                builder.append(param[i]);
                builder.append("\"");
                builder.append(",");
            }
            // 去掉末尾多余的逗号
            builder.replace(builder.length()-1, builder.length(), "");
        }
        builder.append("]");
        String result = builder.toString();
        builder.delete(0,builder.length());
        return result;
    }
}
