/*
 * Holds only nested value types for a report record, the client device, one vehicle module and a
 * location; the outer class itself has no fields.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Parts of a diagnostic report record sent to the cloud.
 */
public class DiagnosticReport {

    public static class ClientInfo implements Serializable {
        public String SerialNo;
        public String Model;
        public String SoftVersion;
    }

    public static class VehicleModule implements Serializable {
        public String Name;
        public String Version;
    }

    public static class Location implements Serializable {
        public String addr;
        public String aoi;
        /**
         * Plain doubles, so a location that was never set reads 0, 0.
         */
        public double lat;
        public double lon;
        public String poi;
    }
}
