package com.draronex.diagnostic.fwcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MiscUtilsTest {

    @Test
    public void numericVersionCompareOrdersPartsAsNumbers() {
        assertTrue(MiscUtils.numericVersionCompare("4.10", "4.9") > 0);
        assertTrue(MiscUtils.numericVersionCompare("4.9", "4.10") < 0);
        assertTrue(MiscUtils.numericVersionCompare("V10.10", "v10.9") > 0);
        assertTrue(MiscUtils.numericVersionCompare("2.0.10", "2.0.9") > 0);
        assertTrue(MiscUtils.numericVersionCompare("1.2", "1.2.1") < 0);
        assertTrue(MiscUtils.numericVersionCompare("1.3", "1.2.9") > 0);
        assertEquals(0, MiscUtils.numericVersionCompare("1.2", "1.2.0"));
        assertEquals(0, MiscUtils.numericVersionCompare("V1.02", "1.2"));
        assertTrue(MiscUtils.numericVersionCompare("1.12345678901234567890", "1.9") > 0);
        assertTrue(MiscUtils.numericVersionCompare("", "0.1") < 0);
        assertTrue(MiscUtils.numericVersionCompare("0.1", null) > 0);
    }
}
