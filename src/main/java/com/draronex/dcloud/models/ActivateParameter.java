/*
 * Request of activateAccount: the device serial, its activation code, a phone and an email.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class ActivateParameter extends PadCloudWebServiceParameter implements Serializable {
    public String SerialNo;
    public String ActivateCode;
    public String Phone;
    public String Email;
}
