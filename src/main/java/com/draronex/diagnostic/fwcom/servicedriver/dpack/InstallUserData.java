package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import java.io.Serializable;

/**
 * The remote package an online update installs: its code (the application id), version, and the
 * category and name the cloud shows for it.
 */
public class InstallUserData implements Serializable {
    public String CodeNo;
    public String Version;
    public String CategoryName;
    public String SelName;
}
