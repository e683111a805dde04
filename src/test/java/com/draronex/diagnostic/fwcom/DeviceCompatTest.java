/*
 * Checks DeviceCompat's stored activation data and culture lookup with Robolectric's application
 * context. Activation needs both a serial number and a device ID, and values written through
 * DeviceCompat read back through Device, so the two share storage. getCharacters prefers the
 * culture of a saved ApplicationProfile and otherwise falls back to the default Locale's language.
 */
package com.draronex.diagnostic.fwcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ApplicationProfileStorage;
import com.draronex.settings.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceCompatTest {

    @Test
    public void activationNeedsBothSerialAndDeviceIdAndEndsWhenCleared() {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh context has nothing stored yet.
        assertFalse(DeviceCompat.isActivated(context));

        DeviceCompat.setSerialNo(context, "985990000001");
        // A serial number alone does not activate the device.
        assertFalse(DeviceCompat.isActivated(context));
        DeviceCompat.setDeviceID(context, "CLIENT-42");
        assertTrue(DeviceCompat.isActivated(context));
        assertEquals("985990000001", Device.getSerialNo(context));
        assertEquals("CLIENT-42", Device.getDeviceID(context));

        // Writing empty strings counts as clearing both values.
        DeviceCompat.setSerialNo(context, "");
        DeviceCompat.setDeviceID(context, "");
        assertFalse(DeviceCompat.isActivated(context));
    }

    @Test
    public void charactersComeFromTheSavedProfileElseTheSystemLanguage() {
        Context context = RuntimeEnvironment.getApplication();
        // With no saved profile the result is only the language code, such as "en", not a full tag
        // like "de-DE".
        assertEquals(Locale.getDefault().getLanguage(), DeviceCompat.getCharacters(context));

        ApplicationProfile profile = new ApplicationProfile();
        UserProfile userProfile = new UserProfile();
        userProfile.setCulture("de-DE");
        profile.setUserProfile(userProfile);
        // The save must succeed, or the next assertion would only exercise the fallback again.
        assertTrue(ApplicationProfileStorage.save(context, profile));
        assertEquals("de-DE", DeviceCompat.getCharacters(context));
    }
}
