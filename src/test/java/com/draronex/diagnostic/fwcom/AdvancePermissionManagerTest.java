/*
 * Checks AdvancePermissionManager built with two permissions, a listener and a replacement
 * requester. It must ask the system only for permissions not yet granted and pass the result on to
 * the listener. The requester lambda only records what would have been asked, so no dialog runs
 * under Robolectric. The fields asked and reported stay null until the manager calls the requester
 * or the listener.
 */
package com.draronex.diagnostic.fwcom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdvancePermissionManagerTest {
    /**
     * Permissions handed to the requester; null means no request was made.
     */
    private String[] asked;
    private int[] reported;

    /**
     * Both tests use this same builder, so only the set of permissions granted beforehand differs
     * between them.
     */
    private AdvancePermissionManager request(Activity activity) {
        return AdvancePermissionManager.builder()
                .add(Manifest.permission.CAMERA)
                .add(Manifest.permission.ACCESS_FINE_LOCATION)
                .setListener((code, permissions, grantResults) -> reported = grantResults)
                .setRequester((a, permissions, code) -> asked = permissions)
                .request(activity);
    }

    @Test
    public void asksOnlyForMissingPermissionsAndForwardsTheResult() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        AdvancePermissionManager manager = request(activity);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked);
        // While a request is outstanding the listener has not been called.
        assertNull(reported);
        assertTrue(manager.isGranted(Manifest.permission.CAMERA));
        assertFalse(manager.isGranted(Manifest.permission.ACCESS_FINE_LOCATION));

        // The result comes back under the manager's own REQUEST_CODE; -1 is
        // PackageManager.PERMISSION_DENIED, and the listener receives the array unchanged.
        manager.onRequestPermissionsResult(AdvancePermissionManager.REQUEST_CODE, asked, new int[]{-1});
        assertArrayEquals(new int[]{-1}, reported);
    }

    @Test
    public void allGrantedTellsTheListenerAtOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);

        request(activity);
        assertNull(asked);
        // With everything already granted, no request is made and the listener gets 0
        // (PERMISSION_GRANTED) for each permission in the order they were added.
        assertArrayEquals(new int[]{0, 0}, reported);
    }
}
