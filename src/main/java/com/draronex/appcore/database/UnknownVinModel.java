package com.draronex.appcore.database;

import java.io.Serializable;

/**
 * Row of unknown_vin: a VIN the offline VIN database could not decode, waiting for upload.
 */
public class UnknownVinModel implements Serializable {
    public int reg_id;
    /** Milliseconds since the epoch. */
    public long time;
    public String vin;
    /** Version the VIN was looked up with. */
    public String ver;
}
