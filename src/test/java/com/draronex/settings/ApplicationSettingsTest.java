/*
 * Checks application startup and the persisted settings. The first test checks that
 * DiagnosticApplication builds its environment once and sets the context holder. It also checks
 * that a single ConnectivityManager callback tracks network loss and is removed by
 * releaseResource. The other tests use ApplicationSettings and ApplicationProfileStorage. User
 * values saved by persist must return after reset and a fresh environment build. The model profile
 * comes from the bundled asset even when a stored file holds one, and an unreadable file falls
 * back to the asset's defaults.
 */
package com.draronex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.peldatix.DiagnosticApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Scanner;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ApplicationSettingsTest {

    @Test
    public void applicationStartsAndWatchesTheNetwork() {
        // The cast relies on Robolectric creating the manifest's application class, which must be
        // DiagnosticApplication.
        DiagnosticApplication app = (DiagnosticApplication) RuntimeEnvironment.getApplication();
        ApplicationEnvironment env = app.getEnvironment();
        assertNotNull(env);
        // The builder hands back the instance already built at startup instead of a new one.
        assertSame(env, app.getEnvironmentBuilder().buildEnvironment());
        assertSame(app, ContextHolder.getContext());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(env.isNetworkAvailable());
        // Clearing the active network first means that when the callback reports loss, the
        // environment finds no connection, giving NETPORT_NONE.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Exactly one registered callback shows that startup registers a single network watcher.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(null);
        }
        assertFalse(env.isNetworkAvailable());
        assertEquals(ApplicationEnvironment.NETPORT_NONE, env.getNetportType());
        app.releaseResource();
        // After releaseResource the watcher must be unregistered, with no callback left behind.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void persistedUserValuesSurviveARestart() {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationSettings settings = ApplicationSettings.getInstance(context);
        UserProfile.FavouriteBluetoothDevice vci = new UserProfile.FavouriteBluetoothDevice();
        vci.setMac("00:11:22:33:44:55");
        vci.setName("VCI-1");
        // The same favourite is added twice; the length check after restart expects one entry, so
        // duplicates are not stored twice.
        settings.getUserProfile().addFavouriteBluetoothDevice(vci);
        settings.getUserProfile().addFavouriteBluetoothDevice(vci);
        settings.getUserProfile().setLastBluetoothDeviceByMac("00:11:22:33:44:55");
        settings.getUserProfile().setSerialNo("SN-42");
        assertTrue(settings.persist());

        // Dropping the singleton forces the next environment build to read the settings from
        // storage instead of reusing this instance.
        ApplicationSettings.reset();
        ApplicationSettings restarted = new ApplicationEnvironmentBuilder(context).buildEnvironment().getSettings();
        assertNotSame(settings, restarted);
        UserProfile user = restarted.getUserProfile();
        assertEquals("SN-42", user.getSerialNo());
        assertEquals(1, user.getFavouriteBluetoothDevices().length);
        assertEquals("VCI-1", user.getLastBluetoothDevice().getName());
        // The model profile is rebuilt as well, and 2525 is the mail port the test expects from
        // it.
        assertEquals(Integer.valueOf(2525), restarted.getModelProfile().getMailPort());
    }

    @Test
    public void modelProfileComesFromTheAssetAndStoredUserValuesWin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With no stored file, load with false gives null, while load with true falls back to the
        // asset's defaults, where tryoutTimes is 3.
        ApplicationProfileStorage.profileFile(context).delete();
        assertNull(ApplicationProfileStorage.load(context, false));
        ApplicationProfile defaults = ApplicationProfileStorage.load(context, true);
        assertEquals(Integer.valueOf(3), defaults.getModelProfile().getTryoutTimes());

        // every default key survives a save (the fastjson names match the asset's)
        InputStream in = context.getAssets().open(ApplicationProfileStorage.MODEL_ASSET);
        // The \A delimiter makes the scanner return the whole asset as a single token, which is
        // then parsed for its modelProfile keys.
        Set<String> assetKeys = JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                .getJSONObject("modelProfile").keySet();
        // Serializing the defaults and parsing them again must keep every key the asset defines.
        assertTrue(JSON.parseObject(JSON.toJSONString(defaults)).getJSONObject("modelProfile").keySet()
                .containsAll(assetKeys));

        // an older file that stored the model profile too: its model part is ignored
        writeStored(context, "{\"modelProfile\":{\"tryoutTimes\":7},\"userProfile\":{\"culture\":\"de-DE\"}}");
        ApplicationProfile merged = ApplicationProfileStorage.load(context, true);
        assertEquals(Integer.valueOf(3), merged.getModelProfile().getTryoutTimes());
        assertEquals("http://127.0.0.1:18080/vci/", merged.getModelProfile().getVciCheckingVerUri());
        assertEquals("de-DE", merged.getUserProfile().getCulture());

        // A malformed file still loads the defaults rather than failing.
        writeStored(context, "{not json");
        assertEquals(Integer.valueOf(3), ApplicationProfileStorage.load(context, true).getModelProfile().getTryoutTimes());
    }

    private static void writeStored(Context context, String json) throws Exception {
        File file = ApplicationProfileStorage.profileFile(context);
        // The profile directory may not exist after the delete above, so it is created before
        // writing.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(json.getBytes("UTF-8"));
        out.close();
    }
}
