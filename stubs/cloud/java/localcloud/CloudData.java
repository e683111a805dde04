/*
 * Local stand-in for the maker's cloud (not the real service): the data folder it answers from.
 * ui/*.zip (version in the name), bins/*.bin (version = uint16 LE at offset 0), apks/<appCode>.apk,
 * app/app.json + its file, packages/<CodeNo>/<Version>/<file> (+ meta.json), config/*.json,
 * ecudata/<key>; written: inbox/<kind>/, inbox/uploads/<key>, state/ecumeta.json.
 */
package localcloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudData {
    private static final Pattern VERSION_IN_NAME = Pattern.compile("(\\d+(?:\\.\\d+)*)\\.zip$", Pattern.CASE_INSENSITIVE);
    public static final String ECU_BUCKET = "ecudata";

    private final File root;
    private final String filesBase;
    private final JSONObject ecuMeta;
    private final AtomicInteger inboxSeq = new AtomicInteger();

    /** @param filesBase absolute URL that /files/ is served at, ending with '/'. */
    public CloudData(File root, String filesBase) throws IOException {
        this.root = root.getCanonicalFile();
        this.filesBase = filesBase;
        File meta = new File(this.root, "state/ecumeta.json");
        this.ecuMeta = meta.isFile() ? JSON.parseObject(read(meta)) : new JSONObject(new TreeMap<String, Object>());
    }

    public File getRoot() {
        return root;
    }

    /** Resolves a relative path inside the data folder; null when it would leave it. */
    public File resolve(String rel) {
        try {
            File f = new File(root, rel).getCanonicalFile();
            return f.toPath().startsWith(root.toPath()) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    public String url(String rel) {
        return filesBase + rel;
    }

    /** {url, ver} of the newest ui/*.zip by the version in its name, or null when there is none. */
    public synchronized JSONObject newestUi() {
        String bestVer = null;
        String bestName = null;
        for (File f : list("ui")) {
            Matcher m = VERSION_IN_NAME.matcher(f.getName());
            if (f.isFile() && m.find() && (bestVer == null || CloudCodec.compareVersions(m.group(1), bestVer) > 0)) {
                bestVer = m.group(1);
                bestName = f.getName();
            }
        }
        if (bestName == null) {
            return null;
        }
        JSONObject o = new JSONObject(true);
        o.put("url", url("ui/" + bestName));
        o.put("ver", bestVer);
        return o;
    }

    /** One entry per bins/*.bin: code NAME_VCI, ver = the 16-bit little-endian number the file starts with. */
    public JSONArray vciBins() throws IOException {
        JSONArray arr = new JSONArray();
        for (File f : list("bins")) {
            byte[] b = Files.readAllBytes(f.toPath());
            if (!f.getName().toLowerCase(Locale.ROOT).endsWith(".bin") || b.length < 2) {
                continue;
            }
            JSONObject o = new JSONObject(true);
            o.put("code", f.getName().replace(".bin", "_VCI").toUpperCase(Locale.ROOT));
            o.put("ver", String.valueOf((b[0] & 0xff) | (b[1] & 0xff) << 8));
            o.put("url", url("bins/" + f.getName()));
            arr.add(o);
        }
        return arr;
    }

    public String resourceUrl(String appCode) {
        File f = resolve("apks/" + appCode + ".apk");
        return appCode.isEmpty() || f == null || !f.isFile() ? null : url("apks/" + f.getName());
    }

    /** Compares app/app.json's versionCode with the client's; no app.json → no upgrade. */
    public JSONObject checkApp(int clientVersion) throws IOException {
        JSONObject r = new JSONObject(true);
        File desc = new File(root, "app/app.json");
        if (!desc.isFile()) {
            r.put("NeedUpgrade", false);
            return r;
        }
        JSONObject app = JSON.parseObject(read(desc));
        File apk = resolve("app/" + app.getString("file"));
        if (apk == null || !apk.isFile()) {
            throw new IOException("app.json names a missing file");
        }
        int code = app.getIntValue("versionCode");
        r.put("NeedUpgrade", code > clientVersion);
        r.put("NewVersion", code);
        r.put("Code", app.getString("versionName"));
        r.put("PublishDatetime", new Date(apk.lastModified()));
        r.put("Description", app.getJSONArray("description"));
        r.put("Forced", app.getBooleanValue("forced"));
        r.put("URL", url("app/" + apk.getName()));
        r.put("MD5", CloudCodec.md5Hex(Files.readAllBytes(apk.toPath())));
        return r;
    }

    /** The newest numPerCode versions of each packages/<CodeNo>/, as UpdateSoftWithSecurity entries. */
    public JSONArray updateList(int numPerCode, String language) throws IOException {
        JSONArray arr = new JSONArray();
        for (File code : list("packages")) {
            List<File> versions = new ArrayList<>();
            for (File v : list("packages/" + code.getName())) {
                if (v.isDirectory()) {
                    versions.add(v);
                }
            }
            versions.sort((a, b) -> CloudCodec.compareVersions(b.getName(), a.getName()));
            int taken = 0;
            for (File v : versions) {
                File meta = new File(v, "meta.json");
                JSONObject m = meta.isFile() ? JSON.parseObject(read(meta)) : new JSONObject();
                String lang = m.getString("LanguageCode");
                if (taken >= Math.max(numPerCode, 1) || (language != null && lang != null && !lang.equalsIgnoreCase(language))) {
                    continue;
                }
                for (File f : sorted(v.listFiles())) {
                    if (f.isFile() && !f.getName().equals("meta.json")) {
                        JSONObject o = new JSONObject(true);
                        o.put("CodeNo", code.getName());
                        o.put("Version", v.getName());
                        o.put("SelName", m.getString("SelName"));
                        o.put("CategoryName", m.getString("CategoryName"));
                        o.put("LanguageCode", lang);
                        o.put("Desc", m.getJSONArray("Desc"));
                        o.put("FilePath", url("packages/" + code.getName() + "/" + v.getName() + "/"));
                        o.put("FileName", f.getName());
                        o.put("AddTime", new Date(f.lastModified()));
                        arr.add(o);
                        taken++;
                        break;
                    }
                }
            }
        }
        return arr;
    }

    /** Entries of config/<name>.json whose "sn" is absent, "*" or the given serial. */
    public JSONArray config(String name, String sn) throws IOException {
        JSONArray out = new JSONArray();
        File f = new File(root, "config/" + name + ".json");
        if (f.isFile()) {
            for (Object o : JSON.parseArray(read(f))) {
                String want = ((JSONObject) o).getString("sn");
                if (want == null || want.equals("*") || want.equals(sn)) {
                    out.add(o);
                }
            }
        }
        return out;
    }

    /** An OSS-like listing of ecudata/<prefix>: sub-folders as commonPrefixes, files as objectSummaries. */
    public synchronized JSONObject listEcu(String parent, String marker, int maxKeys) {
        String prefix = ecuKey(parent);
        if (!prefix.isEmpty() && !prefix.endsWith("/")) {
            prefix += "/";
        }
        File dir = resolve(ECU_BUCKET + "/" + prefix);
        JSONArray prefixes = new JSONArray();
        JSONArray objects = new JSONArray();
        String last = null;
        boolean truncated = false;
        for (File f : dir == null ? new File[0] : sorted(dir.listFiles())) {
            String key = prefix + f.getName() + (f.isDirectory() ? "/" : "");
            if (marker != null && !marker.isEmpty() && key.compareTo(marker) <= 0) {
                continue;
            }
            if (prefixes.size() + objects.size() >= maxKeys) {
                truncated = true;
                break;
            }
            if (f.isDirectory()) {
                prefixes.add(key);
            } else {
                objects.add(ecuSummary(key));
            }
            last = key;
        }
        JSONObject r = new JSONObject(true);
        r.put("parent_abs_path", parent == null ? "" : parent);
        r.put("bucketName", ECU_BUCKET);
        r.put("prefix", prefix);
        r.put("commonPrefixes", prefixes);
        r.put("objectSummaries", objects);
        r.put("marker", marker == null ? "" : marker);
        r.put("maxKeys", maxKeys);
        r.put("nextMarker", truncated ? last : null);
        r.put("isTruncated", truncated);
        return r;
    }

    /** The summary of ecudata/<key>, with its counters and average score; null when the file is missing. */
    public synchronized JSONObject ecuSummary(String key) {
        File f = ecuFile(key);
        if (f == null) {
            return null;
        }
        JSONObject m = meta(key);
        JSONObject o = new JSONObject(true);
        String md5;
        try {
            md5 = CloudCodec.md5Hex(Files.readAllBytes(f.toPath()));
        } catch (IOException e) {
            return null;
        }
        int n = m.getIntValue("score_count");
        o.put("bucketName", ECU_BUCKET);
        o.put("key", ecuKey(key));
        o.put("url", url(ECU_BUCKET + "/" + ecuKey(key)));
        o.put("size", f.length());
        o.put("lastModified", new Date(f.lastModified()));
        o.put("eTag", md5);
        o.put("md5", md5);
        o.put("score", n == 0 ? 0 : Math.round(10.0 * m.getDoubleValue("score_sum") / n) / 10.0);
        o.put("download_count", m.getIntValue("download_count"));
        o.put("use_count", m.getIntValue("use_count"));
        return o;
    }

    /** Adds to one counter of an existing key (download_count, use_count); false when the key is unknown. */
    public synchronized boolean count(String key, String counter) throws IOException {
        if (ecuFile(key) == null) {
            return false;
        }
        JSONObject m = meta(key);
        m.put(counter, m.getIntValue(counter) + 1);
        saveMeta();
        return true;
    }

    /** Records a 1..5 score; null when the key is unknown. */
    public synchronized JSONObject score(String key, double score) throws IOException {
        if (ecuFile(key) == null) {
            return null;
        }
        JSONObject m = meta(key);
        m.put("score_sum", m.getDoubleValue("score_sum") + score);
        m.put("score_count", m.getIntValue("score_count") + 1);
        saveMeta();
        return ecuSummary(key);
    }

    /** Stores an uploaded object under inbox/uploads/<key>; returns its md5, null for a bad key. */
    public String storeUpload(String key, byte[] body) throws IOException {
        File f = resolve("inbox/uploads/" + ecuKey(key));
        if (f == null || ecuKey(key).isEmpty()) {
            return null;
        }
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), body);
        return CloudCodec.md5Hex(body);
    }

    /** Checks a reported upload against the stored object and records the report beside it. */
    public boolean confirmUpload(String key, String md5, String report) throws IOException {
        File f = resolve("inbox/uploads/" + ecuKey(key));
        if (f == null || !f.isFile() || md5 == null
                || !md5.equalsIgnoreCase(CloudCodec.md5Hex(Files.readAllBytes(f.toPath())))) {
            return false;
        }
        Files.write(new File(f.getPath() + ".report.json").toPath(), report.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /** Stores a received document as inbox/<kind>/<time>-<n>.<ext>; returns the file. */
    public File inbox(String kind, String ext, byte[] body) throws IOException {
        File dir = new File(root, "inbox/" + kind);
        dir.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        File f = new File(dir, stamp + "-" + inboxSeq.incrementAndGet() + "." + ext);
        Files.write(f.toPath(), body);
        return f;
    }

    static String ecuKey(String key) {
        String k = key == null ? "" : key.replace('\\', '/');
        while (k.startsWith("/")) {
            k = k.substring(1);
        }
        return k;
    }

    private File ecuFile(String key) {
        File f = resolve(ECU_BUCKET + "/" + ecuKey(key));
        return f != null && f.isFile() && !ecuKey(key).isEmpty() ? f : null;
    }

    private JSONObject meta(String key) {
        JSONObject m = ecuMeta.getJSONObject(ecuKey(key));
        if (m == null) {
            m = new JSONObject(true);
            ecuMeta.put(ecuKey(key), m);
        }
        return m;
    }

    private void saveMeta() throws IOException {
        File f = new File(root, "state/ecumeta.json");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), JSON.toJSONString(ecuMeta, true).getBytes(StandardCharsets.UTF_8));
    }

    private File[] list(String rel) {
        File dir = new File(root, rel);
        return sorted(dir.listFiles());
    }

    private static File[] sorted(File[] files) {
        File[] fs = files == null ? new File[0] : files;
        Arrays.sort(fs);
        return fs;
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
