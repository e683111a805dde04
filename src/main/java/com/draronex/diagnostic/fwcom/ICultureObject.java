package com.draronex.diagnostic.fwcom;

/**
 * Something that works in one culture, such as "zh-CN" or "en-US".
 */
public interface ICultureObject {
    String getCulture();

    void setCulture(String culture);
}
