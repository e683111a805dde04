package com.draronex.dcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.ActivateParameter;
import com.draronex.dcloud.models.CheckAppVersionServiceResult;
import com.draronex.dcloud.models.GetUpdateListParameter;
import com.draronex.dcloud.models.ReportVINServiceParameter;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.CheckUIParameter;
import com.draronex.dcloud.models.DiagConfigModel;
import com.draronex.dcloud.models.ExpertLoginTypeParameter;
import com.draronex.dcloud.models.GetAuthFileParameter;
import com.draronex.dcloud.models.GetUploadUrlResult;
import com.draronex.dcloud.models.ListFileParameter;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.LoginServiceParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OSSBaseModel;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ReqUploadUrlParmeter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UIVersionModel;
import com.draronex.dcloud.models.UploadFileParmeter;
import com.draronex.dcloud.models.UserScoreParameter;
import com.draronex.dcloud.models.UserScoreResult;
import com.draronex.dcloud.models.VCIVersionResult;
import com.draronex.dcloud.models.VersionParameter;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.settings.ApplicationSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import localcloud.CloudMethods;
import localcloud.LocalCloud;

/** Every client call goes through the local cloud stand-in (stubs/cloud) and its envelope. */
@RunWith(RobolectricTestRunner.class)
public class LocalCloudRoundTripTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LocalCloud cloud;
    private File data;

    @Before
    public void startCloud() throws IOException {
        data = tmp.newFolder("data");
        Path shipped = new File("stubs/cloud/data").toPath();
        try (Stream<Path> files = Files.walk(shipped)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = data.toPath().resolve(shipped.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        cloud = LocalCloud.start(data, 0, 0);
        if (ContextHolder.getContext() == null) {
            ContextHolder.init(RuntimeEnvironment.getApplication());
        }
    }

    @After
    public void stopCloud() throws IOException {
        cloud.stop();
    }

    private void put(String rel, String text) throws IOException {
        put(rel, text.getBytes(StandardCharsets.UTF_8));
    }

    private void put(String rel, byte[] content) throws IOException {
        File f = new File(data, rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
    }

    private String login() {
        LoginServiceParameter p = new LoginServiceParameter();
        p.ClientID = "client-1";
        p.NetworkTag = "NORMAL";
        OperatingResult<LoginServiceResult> r = new NetPadCloudAuthService(cloud.httpBase() + "pad/").login(p);
        assertEquals(0, r.ErrorCode);
        assertEquals(LoginServiceResult.LOGIN_STATUS_ACCOUNT_NOT_ACTIVATED, r.Result.Status);
        assertNull(r.Result.ServiceSet);
        return r.Result.SessionID;
    }

    @Test
    public void signInGivesASessionThatGatesTheSessionCalls() throws IOException {
        put("config/diag_config.json", "[{\"sn\":\"SN1\",\"soft_code\":\"AUDI\",\"oper_type\":\"hide\"},"
                + "{\"sn\":\"*\",\"soft_code\":\"BMW\",\"oper_type\":\"delete\"},{\"sn\":\"SN2\",\"soft_code\":\"VW\"}]");
        String first = login();
        String second = login();
        assertEquals(32, first.length());
        assertFalse(first.equals(second));

        DiagConfigService config = new DiagConfigService(cloud.httpBase() + "pad/");
        CallServiceParameter p = new CallServiceParameter();
        p.SessionID = first;
        p.Content = "sn=SN1";
        OperatingResult<StateResult<List<DiagConfigModel>>> r = config.getConfigOper(p);
        assertEquals(0, r.ErrorCode);
        assertEquals(2, r.Result.data.size());
        assertEquals("AUDI", r.Result.data.get(0).soft_code);
        assertEquals("BMW", r.Result.data.get(1).soft_code);

        p.SessionID = "made-up";
        assertEquals(CloudMethods.SESSION_EXPIRED, config.getConfigOper(p).ErrorCode);
    }

    @Test
    public void everyActivationAndLicenceCallIsRefused() {
        String session = login();
        NetPadCloudAuthService auth = new NetPadCloudAuthService(cloud.httpBase() + "pad/");
        ActivateParameter a = new ActivateParameter();
        a.SerialNo = "SN1";
        a.SessionID = session;
        OperatingResult<?> r = auth.activateAccount(a);
        assertEquals(CloudMethods.REFUSED, r.ErrorCode);
        assertNull(r.Result);

        ApplicationSettings.getInstance(ContextHolder.getContext()).getModelProfile()
                .setVciCheckingVerUri(cloud.httpBase() + "vci/");
        ExpertLoginTypeParameter e = new ExpertLoginTypeParameter();
        e.pno = "1";
        e.pwd = "secret";
        assertEquals("false", MiscService.doPermissionLogin(e).data);
    }

    @Test
    public void newestUiVciBinsAndResourcesComeFromTheDataFolder() throws IOException {
        put("ui/ui_1.2.9.zip", "old");
        put("ui/ui_1.2.10.zip", "0123456789");
        put("ui/ui_1.10.zip.part", "not a package");
        UICloudService ui = new UICloudService(cloud.httpBase() + "vci/");
        StateResult<UIVersionModel> r = ui.checkUI(new CheckUIParameter(), 0, 0);
        assertEquals(0, r.code);
        assertEquals("1.2.10", r.data.ver);
        assertEquals(cloud.httpBase() + "files/ui/ui_1.2.10.zip", r.data.url);

        assertEquals("456789", fetch(r.data.url, "bytes=4-", 206));
        assertEquals("", fetch(r.data.url, "bytes=10-", 206));
        assertEquals("0123456789", fetch(r.data.url, null, 200));

        new File(data, "ui/ui_1.2.9.zip").delete();
        new File(data, "ui/ui_1.2.10.zip").delete();
        assertEquals(1, ui.checkUI(new CheckUIParameter(), 0, 0).code);

        put("bins/vci01.bin", new byte[]{0x05, 0x01, 0x7f});
        VCIVersionResult.BinsInfo bin = new VciCheckService(cloud.httpBase() + "vci/").getVCIOper(new VersionParameter()).data.get(0);
        assertEquals("VCI01_VCI", bin.getCode());
        assertEquals("261", bin.getVer());

        put("apks/PADOBDPRE_APP_AND.apk", "apk");
        ResourceCloudService res = new ResourceCloudService(cloud.httpBase() + "res/");
        assertEquals(cloud.httpBase() + "files/apks/PADOBDPRE_APP_AND.apk", res.checkLatestResource("PADOBDPRE_APP_AND", 0, 0).data);
        assertEquals(1, res.checkLatestResource("diagnosisEndoscope_APP_AND", 0, 0).code);
    }

    @Test
    public void ecuDataIsListedScoredDownloadedAndUploaded() throws IOException {
        put("ecudata/samples/b/x.bin", "abc");
        String session = login();
        EcuDataService ecu = new EcuDataService(cloud.httpBase() + "ecudata/");
        ListFileParameter lp = new ListFileParameter();
        lp.parent_abs_path = "/samples";
        lp.maxKeys = 1;
        ListFileResult page = ecu.listFile(lp).data;
        assertEquals("[samples/b/]", page.commonPrefixes.toString());
        assertEquals("samples/b/", page.nextMarker);
        lp.marker = page.nextMarker;
        page = ecu.listFile(lp).data;
        assertEquals("samples/readme.txt", page.objectSummaries.get(0).key);
        assertNull(page.nextMarker);

        UserScoreParameter s = new UserScoreParameter();
        s.url = "samples/b/x.bin";
        s.score = 5;
        ecu.userScore(s);
        s.score = 2;
        UserScoreResult score = ecu.userScore(s).data;
        assertEquals(3.5, score.score, 0.001);
        assertEquals(3, score.size);
        s.score = 9;
        assertEquals(1, ecu.userScore(s).code);
        assertEquals(0, ecu.downloadFile("samples/b/x.bin").code);
        assertEquals(101, ecu.downloadFile("samples/none.bin").code);

        GetAuthFileParameter g = new GetAuthFileParameter();
        g.SessionID = session;
        g.Key = "samples/b/x.bin";
        OperatingResult<OSSBaseModel> auth = new NetPadCloudAuthService(cloud.httpBase() + "pad/").getAuthInfo(g);
        assertEquals(0, auth.ErrorCode);
        assertEquals("abc", fetch(auth.Result.Data.url, null, 200));

        ReqUploadUrlParmeter req = new ReqUploadUrlParmeter();
        req.source = "APP";
        req.url = "/SN1/backup1.bin";
        GetUploadUrlResult where = ecu.getUploadUrl(req).data;
        assertEquals("uploads/SN1/backup1.bin", where.key);
        File local = tmp.newFile("backup.bin");
        Files.write(local.toPath(), "backup-bytes".getBytes(StandardCharsets.UTF_8));
        assertTrue(new OSSCloudService(cloud.httpBase() + "oss/").uploadFile(where.key, local.getPath(), ""));
        assertTrue(new File(data, "inbox/uploads/uploads/SN1/backup1.bin").isFile());
        UploadFileParmeter.PostUploadFileParmeter up = new UploadFileParmeter.PostUploadFileParmeter();
        up.url = where.key;
        up.md5 = "0000";
        assertEquals(2, ecu.uploadFile(up).code);
        up.md5 = localcloud.CloudCodec.md5Hex("backup-bytes".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, ecu.uploadFile(up).code);
    }

    /** The NetPad envelope as the app's updaters and uploaders will use it (their classes come later). */
    private static class PadCall extends NetPadCloudService {
        PadCall(String uri) {
            super(uri);
        }

        <T> OperatingResult<T> call(String method, Object param, TypeReference<OperatingResult<T>> type) {
            return doInvoke(method, param, type, 0, 0);
        }
    }

    @Test
    public void appVersionPackageListAndVinReportGoThroughTheNetPadEnvelope() throws IOException {
        put("app/diag-7.apk", "apk-bytes");
        put("app/app.json", "{\"versionCode\":7,\"versionName\":\"2.0.7\",\"file\":\"diag-7.apk\",\"forced\":true}");
        put("packages/AUDI/V10.2/AUDI_V10.2.zip", "new");
        put("packages/AUDI/V9.9/AUDI_V9.9.zip", "old");
        PadCall pad = new PadCall(cloud.httpBase() + "pad/");
        TypeReference<OperatingResult<CheckAppVersionServiceResult>> appType =
                new TypeReference<OperatingResult<CheckAppVersionServiceResult>>() {
                };
        JSONObject version = new JSONObject();
        version.put("VersionCode", 5);
        CheckAppVersionServiceResult app = pad.call("CheckAppVersion", version, appType).Result;
        assertTrue(app.NeedUpgrade);
        assertEquals(7, app.NewVersion.intValue());
        assertEquals(localcloud.CloudCodec.md5Hex("apk-bytes".getBytes(StandardCharsets.UTF_8)), app.MD5);
        assertEquals("apk-bytes", fetch(app.URL, null, 200));
        version.put("VersionCode", 7);
        assertFalse(pad.call("CheckAppVersion", version, appType).Result.NeedUpgrade);

        GetUpdateListParameter list = new GetUpdateListParameter();
        list.NumPerCode = 1;
        List<UpdateSoftWithSecurity> soft = pad.call("GetUpdateList", list,
                new TypeReference<OperatingResult<List<UpdateSoftWithSecurity>>>() {
                }).Result;
        assertEquals(1, soft.size());
        assertEquals("V10.2", soft.get(0).Version);
        assertEquals("new", fetch(soft.get(0).FilePath + soft.get(0).FileName, null, 200));

        ReportVINServiceParameter vin = new ReportVINServiceParameter();
        vin.VIN = "WDB1234567890";
        TypeReference<OperatingResult<Boolean>> okType = new TypeReference<OperatingResult<Boolean>>() {
        };
        assertEquals(CloudMethods.SESSION_EXPIRED, pad.call("ReportVIN", vin, okType).ErrorCode);
        vin.SessionID = login();
        assertEquals(0, pad.call("ReportVIN", vin, okType).ErrorCode);
        File[] stored = new File(data, "inbox/vin").listFiles();
        assertTrue(new String(Files.readAllBytes(stored[0].toPath()), StandardCharsets.UTF_8).contains("WDB1234567890"));
    }

    private static String fetch(String url, String range, int status) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        assertEquals(status, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
