/*
 * Checks that the trial allowance is one counter shared by all packages. With an allowance of two,
 * the first two runs of any packages pass and later runs fail. The per-package counts and the
 * total are read back by a new TryoutManager. After a serial number and device id are set, a run
 * passes without raising the total.
 */
package com.draronex.appcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.settings.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TryoutManagerTest {

    @Test
    public void allowanceIsSharedByAllPackagesAndRefusesOnceUsed() {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationSettings.getInstance(context).getModelProfile().setTryoutTimes(2);
        TryoutManager tryout = new TryoutManager(context);

        // A and B use up both shared runs; A again and C are refused, even though C never ran.
        assertTrue(tryout.tryRun("PKG_A"));
        assertTrue(tryout.tryRun("PKG_B"));
        assertFalse(tryout.tryRun("PKG_A"));
        assertFalse(tryout.tryRun("PKG_C"));
        // A new manager reads the same counts from main.db.
        tryout = new TryoutManager(context);
        // Refused runs are not counted: A stays at 1 and C at 0.
        assertEquals(1, tryout.getTryoutTimes("PKG_A"));
        assertEquals(1, tryout.getTryoutTimes("PKG_B"));
        assertEquals(0, tryout.getTryoutTimes("PKG_C"));
        assertEquals(2, tryout.getTryoutTimes(TryoutManager.ANY_DIAGNOSIS_PACKAGE));

        // An activated device runs without counting.
        DeviceCompat.setSerialNo(context, "SN-1");
        DeviceCompat.setDeviceID(context, "DEV-1");
        assertTrue(tryout.tryRun("PKG_A"));
        assertEquals(2, tryout.getTryoutTimes(TryoutManager.ANY_DIAGNOSIS_PACKAGE));
    }
}
