package com.draronex.appcore.vsearch;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** One vehicle of the vehicle database: the diagnostic package that serves it and its names. */
public class VehicleModel implements Serializable {
    /** The key the VIN database answers with. */
    public String name;
    public String codeNo;
    public String categoryName;
    /** Display names by lower-case culture ("en-us", "zh-cn", or a bare language "en"). */
    final Map<String, String> names = new HashMap<String, String>();

    /**
     * The name for the culture: its exact entry, else the entry of its language, else English,
     * else the vehicle's key.
     */
    public String getVehicleName(String culture) {
        String c = culture == null ? "" : culture.toLowerCase(Locale.ROOT).replace('_', '-');
        String text = names.get(c);
        if (text == null && c.indexOf('-') > 0) {
            text = names.get(c.substring(0, c.indexOf('-')));
        }
        if (text == null) {
            text = names.get("en");
        }
        return text != null ? text : name;
    }
}
