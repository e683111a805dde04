/*
 * Reply with IsOK beside the SessionID; a reply that lacks IsOK reads false.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class ThirdActivateAccountServiceResult extends PadCloudWebServiceResult implements Serializable {
    public boolean IsOK;
}
