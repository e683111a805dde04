package com.draronex.appcore.common;

import java.io.Serializable;

/**
 * A position of the device: coordinates in degrees and, where known, the address, the area of
 * interest (district) and the point of interest (feature) there.
 */
public class GeoPosition implements Serializable {
    public double Latitude;
    public double Longitude;
    public String Address;
    public String AoiName;
    public String PoiName;
}
