/*
 * Checks the session manager against a local cloud server. Each login's result is passed to the
 * listener, and a repeated login reports the session already held. A forced login that gets no
 * answer reports null, while both the signed-in session and the environment's user stay as they
 * were.
 */
package com.draronex.appcore.session;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ApplicationEnvironmentBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import localcloud.LocalCloud;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aSecondLoginReportsTheSessionAndAFailedLoginKeepsIt() throws Exception {
        LocalCloud cloud = LocalCloud.start(tmp.newFolder("data"), 0, 0);
        ApplicationEnvironment env = new ApplicationEnvironmentBuilder(RuntimeEnvironment.getApplication()).buildEnvironment();
        env.getSettings().getModelProfile().setCloudPadServiceUri(cloud.httpBase() + "pad/");
        final List<OperatingResult<LoginServiceResult>> reported = new ArrayList<>();
        // The listener collects every result in call order, so index 1 is the second login's
        // report and index 2 the forced login's.
        SessionManager sessions = new SessionManager(RuntimeEnvironment.getApplication(), env,
                env.getSettings().getModelProfile().getCloudPadServiceUri(), reported::add);
        sessions.login();
        OperatingResult<LoginServiceResult> first = sessions.getCurrentSession();
        sessions.login();
        // assertSame: the second login reports the very object held from the first login, not a
        // new result.
        assertSame(first, reported.get(1));

        // No answer: the listener hears null, the signed-in session stays.
        cloud.stop();
        // The server is already stopped, so this login gets no answer.
        sessions.forceLogin();
        assertNull(reported.get(2));
        assertSame(first, sessions.getCurrentSession());
        // The environment's user is the Result of the kept session, the same object.
        assertSame(first.Result, env.getUser());
    }
}
