package com.peldatix.vinscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Scans through VinScanManager and the native stand-ins libjnivin.so and libvin.so (stubs/native). */
@RunWith(RobolectricTestRunner.class)
public class VinScannerTest {

    private static List<String> scan(String soPath) throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        CountDownLatch end = new CountDownLatch(1);
        new VinScanManager(RuntimeEnvironment.getApplication(), new IVinScanNotify() {
            @Override
            public void onVinScanBegin() {
                events.add("begin");
            }

            @Override
            public void onVinScanEnd(String vin) {
                events.add(vin);
                end.countDown();
            }
        }).start(soPath);
        assertTrue(end.await(10, TimeUnit.SECONDS));
        return events;
    }

    /** ISO 3779 check digit: each character's value weighted 8..2,10,0,9..2, sum mod 11 (10 is X). */
    private static char checkDigit(String vin) {
        // a character's value is its index here mod 10 (A=1 .. H=8, J=1 .. N=5, P=7, R=9, S=2 .. Z=9)
        String values = "0123456789.ABCDEFGH..JKLMN.P.R..STUVWXYZ";
        int[] weights = {8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += values.indexOf(vin.charAt(i)) % 10 * weights[i];
        }
        return sum % 11 == 10 ? 'X' : (char) ('0' + sum % 11);
    }

    @Test
    public void scanReportsBeginThenTheVehicleVin() throws Exception {
        List<String> events = scan(null);
        assertEquals(2, events.size());
        assertEquals("begin", events.get(0));
        String vin = events.get(1);
        assertTrue(vin, vin.matches("[A-HJ-NPR-Z0-9]{17}"));
        assertEquals(checkDigit(vin), vin.charAt(8));

        // a VIN library that can't be loaded still ends the scan, without a VIN
        assertEquals(List.of("begin", ""), scan("/nonexistent/libvin.so"));
    }
}
