/*
 * Pad cloud activation request built from SerialNo and ThirdCode, with AType, Station and
 * StationName as given.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class ThirdActivateAccountParameter extends PadCloudWebServiceParameter implements Serializable {
    public String AType;
    public String SerialNo;
    public String ThirdCode;
    public String Station;
    public String StationName;
}
