/*
 * Activation request naming a part by its serial, with the pad serial and an activation code.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class AdasActivateParameter extends PadCloudWebServiceParameter implements Serializable {
    public String PartSerialNo;
    public String ActivateCode;
    public String PadSerialNo;
}
