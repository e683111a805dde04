/*
 * Request of SendPhoneCheckCode, carrying only the phone number.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class PhoneCheckCodeParameter extends PadCloudWebServiceParameter implements Serializable {
    public String Phone;
}
