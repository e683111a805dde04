package com.draronex.appcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.draronex.appcore.session.SessionManager;
import com.draronex.dcloud.models.AdasActivateParameter;
import com.draronex.dcloud.models.AdasActivateServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ThirdActivateAccountParameter;
import com.draronex.dcloud.models.ThirdActivateAccountServiceResult;
import com.draronex.settings.AdasProfile;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ApplicationEnvironmentBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localcloud.CloudMethods;
import localcloud.LocalCloud;

@RunWith(RobolectricTestRunner.class)
public class LicenceManagersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void refusedActivationsStoreNothingAndGrantNoArea() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalCloud cloud = LocalCloud.start(tmp.newFolder("data"), 0, 0);
        ApplicationEnvironment env = new ApplicationEnvironmentBuilder(context).buildEnvironment();
        String uri = cloud.httpBase() + "pad/";
        env.getSettings().getModelProfile().setCloudPadServiceUri(uri);
        new SessionManager(context, env, uri, null).login();

        AdasManager adas = new AdasManager(context, uri);
        AdasActivateParameter ap = new AdasActivateParameter();
        ap.SessionID = env.getUser().SessionID;
        ap.PartSerialNo = "ADAS-1";
        ap.ActivateCode = "CODE-1";
        OperatingResult<AdasActivateServiceResult> ar = adas.activateAdas(ap);
        assertEquals(CloudMethods.REFUSED, ar.ErrorCode);
        // The plugin stores a profile only on ErrorCode 0; a forged one is still refused.
        AdasProfile forged = new AdasProfile();
        forged.setActivate(true);
        forged.setSerialNo("ADAS-1");
        forged.setActivateCode("CODE-1");
        assertFalse(adas.saveAdasCfg(forged));
        assertFalse(adas.getAdasActivationStatus().isActivate());

        ThirdServiceManager third = new ThirdServiceManager(context, env, uri);
        ThirdActivateAccountParameter tp = new ThirdActivateAccountParameter();
        tp.AType = "1";
        tp.ThirdCode = "T-1";
        OperatingResult<ThirdActivateAccountServiceResult> tr = third.activateThird(tp);
        assertEquals(CloudMethods.REFUSED, tr.ErrorCode);
        assertFalse(tr.Result.IsOK);
        assertFalse(third.saveThirdActivateCfg(tp));
        assertFalse(third.isActivateThird());

        assertNull(new AreaAllowInfoMgr(env, uri).getAreaAllowInfo());
        cloud.stop();
    }
}
