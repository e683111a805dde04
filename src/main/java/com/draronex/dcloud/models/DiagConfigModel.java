/*
 * Plain holder for one diagnostic configuration record; the trailing comments show sample values
 * for several fields.
 */
package com.draronex.dcloud.models;

public class DiagConfigModel {

    public String config_desc;        //":"奇瑞 车型配置"
    public String oper_type;          //":"M"
    public int id;                    //":11224
    public String config_name;        //":"CHERY"
    public String soft_code;          //":"02-OBD II"
    public String cre_time;
    public String cre_user;
}
