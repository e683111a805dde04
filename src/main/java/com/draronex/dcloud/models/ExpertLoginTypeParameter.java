/*
 * Posted by doPermissionLogin as form fields of the same names; null fields are left out.
 */
package com.draronex.dcloud.models;

public class ExpertLoginTypeParameter {
    public String pno;
    public String loginno;
    public String pwd;
    public String diag_sno;
}
