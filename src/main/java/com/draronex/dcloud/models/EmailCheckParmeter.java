/*
 * Request of SendEmailCheckCode, carrying only the email address.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class EmailCheckParmeter extends PadCloudWebServiceParameter implements Serializable {
    public String Email;
}
