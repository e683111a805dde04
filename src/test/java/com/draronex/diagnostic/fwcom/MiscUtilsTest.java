/*
 * Checks that numericVersionCompare orders dot-separated parts as numbers and ignores a leading V
 * in either case.
 */
package com.draronex.diagnostic.fwcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MiscUtilsTest {

    @Test
    public void numericVersionCompareOrdersPartsAsNumbers() {
        // 10 beats 9 numerically, although "10" sorts before "9" as text.
        assertTrue(MiscUtils.numericVersionCompare("V10.10", "v10.9") > 0);
        assertTrue(MiscUtils.numericVersionCompare("1.2.9", "1.3") < 0);
        // "02" equals 2, and a missing trailing part counts as 0.
        assertEquals(0, MiscUtils.numericVersionCompare("V1.02", "1.2.0"));
        // Any version ranks above null.
        assertTrue(MiscUtils.numericVersionCompare("0.1", null) > 0);
    }
}
