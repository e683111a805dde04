/*
 * Request of ValidateContactWay: an email, a phone and the ClientID activation returns.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class ValidateContactWayParameter extends PadCloudWebServiceParameter implements Serializable {
    public String Email;
    public String Phone;
    public String ClientID;
}
