/*
 * Drives the in-app update bridge end to end against a local HTTP server, with the shadow package
 * manager acting as the parser of downloaded archives. Setup fills a seeded APK body and serves it
 * only for paths ending in app_2.apk. It starts the app as debuggable and gives the installed
 * package one signature. Each test builds a release JSON with release(), submits it through the
 * AppBUpdate "download" call, and reads progress with state() and status(). Cleanup calls
 * AppUpdates.cancel before stopping the server.
 */
package com.daltevo.agri.appb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** In-app updates against an APK served on localhost; the test plays the package parser. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final byte[] apk = new byte[40_000];
    private HttpServer server;
    private App app;

    @Before
    public void serve() throws Exception {
        // Seed 7 keeps the bytes, and so the SHA-256 in every release, identical from run to run.
        new Random(7).nextBytes(apk);
        // Port 0 lets the system pick a free port, which release() reads back through
        // getAddress(); a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/downloads/", exchange -> {
            // Any other file name gets zeros of the same length, so the size matches the release
            // but the hash does not, which servedBytesThatMissTheHashFail relies on.
            byte[] body = exchange.getRequestURI().getPath().endsWith("app_2.apk") ? apk : new byte[apk.length];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        app = App.start();
        app.activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The installed package is signed "0a0b0c"; archive() gives parsed archives the same
        // signature.
        shadowOf(app.activity.getPackageManager()).getInternalMutablePackageInfo(app.activity.getPackageName())
                .signatures = new Signature[]{new Signature("0a0b0c")};
    }

    @After
    public void stop() {
        AppUpdates.cancel();
        server.stop(0);
    }

    /**
     * By default the release passes every check: lowercase hex SHA-256 of the served bytes (%02x
     * gives two digits per byte), versionCode 2 against the installed 1, the exact byte count, and
     * a URL under /downloads/ on the local server.
     */
    private JSONObject release(String file) throws Exception {
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", b));
        return new JSONObject().put("packageName", app.activity.getPackageName()).put("versionName", "1.0.1")
                .put("versionCode", 2).put("sha256", sha.toString()).put("bytes", apk.length)
                .put("apkUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/downloads/" + file);
    }

    private JSONObject state() throws Exception {
        return new JSONObject((String) app.call("AppBUpdate", "state"));
    }

    /**
     * Matches the raw JSON text, so it assumes no spaces around the colon.
     */
    private boolean status(String phase) {
        return ((String) app.call("AppBUpdate", "state")).contains("\"status\":\"" + phase + "\"");
    }

    private boolean download(JSONObject release) throws Exception {
        return new JSONObject((String) app.call("AppBUpdate", "download", release.toString())).getBoolean("ok");
    }

    /** The archive the package parser would read at path. */
    private void archive(String path, JSONObject release) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = app.activity.getPackageName();
        info.versionCode = release.getInt("versionCode");
        info.versionName = release.getString("versionName");
        info.signatures = new Signature[]{new Signature("0a0b0c")};
        // Makes getPackageArchiveInfo on this exact path return info, as if the package parser had
        // read that file.
        shadowOf(app.activity.getPackageManager()).setPackageArchiveInfo(path, info);
    }

    @Test
    public void downloadVerifyAndOpenTheInstallerOnTheUpdateUri() throws Exception {
        JSONObject release = release("app_2.apk");
        File dir = new File(app.activity.getCacheDir(), "app-updates");
        // Reads the private static counter and adds one, because the test assumes the next
        // download writes download-(generation+1).part; a counter of 3 gives download-4.part.
        int next = (int) ReflectionHelpers.getStaticField(AppUpdates.class, "generation") + 1;
        archive(new File(dir, "download-" + next + ".part").getPath(), release);
        // The partial file and the hash-named final file both get archive info, because the test
        // does not pin which one is parsed.
        archive(new File(dir, release.getString("sha256") + ".apk").getPath(), release);
        assertEquals(1, new JSONObject((String) app.call("AppBUpdate", "build")).getInt("versionCode"));

        assertTrue(download(release));
        assertTrue(App.until(() -> status("ready")));
        assertEquals(100, state().getInt("percent"));

        app.call("AppBUpdate", "install");
        ShadowPackageManager pm = shadowOf(app.activity.getPackageManager());
        assertTrue(App.until(() -> shadowOf(app.activity).peekNextStartedActivity() != null));
        // With installs from unknown sources not yet allowed, the first install attempt opens that
        // settings screen instead of the installer.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app.activity).getNextStartedActivity().getAction());
        pm.setCanRequestPackageInstalls(true);
        // After the permission is granted, pausing and resuming must lead on to the installer
        // intent.
        app.controller.pause().resume();
        assertTrue(App.until(() -> shadowOf(app.activity).peekNextStartedActivity() != null));
        Intent installer = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer receives a content URI whose authority is the package name plus ".update",
        // naming the file by its hash.
        assertEquals("content://" + app.activity.getPackageName() + ".update/" + release.getString("sha256") + ".apk",
                installer.getDataString());
        // Reading the URI back must yield exactly the served bytes.
        try (InputStream in = app.activity.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test
    public void releasesOutsideTheRulesAreRefused() throws Exception {
        String port = ":" + server.getAddress().getPort();
        Object[][] bad = {
            {"apkUrl", "https://other.example/downloads/app_2.apk"},
            {"apkUrl", "https://app.update-host.example:8443/downloads/app_2.apk"},
            {"apkUrl", "http://127.0.0.1" + port + "/downloads/app_2.apk?x=1"},
            {"apkUrl", "http://127.0.0.1" + port + "/downloads/a/app_2.apk"},
            {"apkUrl", "http://8.8.8.8/downloads/app_2.apk"},
            {"apkUrl", "http://172.32.0.1/downloads/app_2.apk"},
            {"versionCode", 1}, {"versionCode", 1L << 31}, {"packageName", "com.other"},
            {"versionName", "1.0"}, {"sha256", "ABC"}, {"bytes", 0}, {"bytes", 512L * 1024 * 1024 + 1}};
        for (Object[] change : bad) {
            // The replaced value is the assertion message, so a failure names the row.
            assertFalse(change[1].toString(), download(release("app_2.apk").put((String) change[0], change[1])));
        }
        assertTrue(MainActivity.isLanHost("192.168.4.20") && MainActivity.isLanHost("localhost")
                && MainActivity.isLanHost("172.31.0.1") && !MainActivity.isLanHost("192.169.0.1"));
        // Once the debuggable flag is cleared, a release that passed above is refused.
        app.activity.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(download(release("app_2.apk")));
    }

    @Test
    public void servedBytesThatMissTheHashFail() throws Exception {
        // The call is accepted because the release itself is valid; the mismatch shows up only
        // once the bytes arrive.
        assertTrue(download(release("other.apk")));
        assertTrue(App.until(() -> status("failed")));
        assertEquals("安装包校验失败，请重新下载。", state().getString("error"));
        // A failed check must leave the app-updates cache directory empty.
        assertEquals(0, new File(app.activity.getCacheDir(), "app-updates").list().length);
    }
}
