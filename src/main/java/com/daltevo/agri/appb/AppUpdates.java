/*
 * Downloads an update APK, verifies it and hands it to the system installer, reporting progress as
 * a JSON status string. download checks a release description and queues transfer on one
 * background thread. transfer streams the file into the cache while hashing it, checks its size,
 * SHA-256, package identity and signatures, then renames it by hash and writes ready.json. install
 * re-checks that file and open launches the installer or the unknown-sources settings page, and
 * resumed continues once the user returns. All status fields are shared statics guarded by LOCK,
 * and each background job captures a generation number, so cancel or a newer run stops older work
 * from publishing results.
 */
package com.daltevo.agri.appb;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 应用内升级总控：只管理一个进行中的获取计划，并用代际号阻止取消/退出后的晚到结果发布。
 */
final class AppUpdates {
  private static final Object LOCK = new Object();
  /**
   * A single thread, so transfer, the install re-checks and tidy always run one after another,
   * never at the same time.
   */
  private static final ExecutorService IO = Executors.newSingleThreadExecutor();
  private static final String APK_MIME = "application/vnd.android.package-archive";

  /**
   * phase moves through idle, downloading, verifying, installing, ready and failed, and state
   * reports it as "status".
   */
  private static volatile String phase = "idle", message = "", version = "", sha = "";
  /**
   * download, install and cancel increment generation, and a background job stays live only while
   * its captured copy still equals it.
   */
  private static volatile int percent = 0, generation = 0;
  /**
   * Set when open sends the user to the settings page, so resumed knows to retry the install.
   */
  private static volatile boolean askedPermission = false;
  /**
   * Holds the live HTTP connection so that cancel, on another thread, can disconnect it and
   * unblock a pending read.
   */
  private static volatile HttpURLConnection connection;
  private static volatile JSONObject release;

  private AppUpdates() {}

  private static File directory(Context context) { return new File(context.getCacheDir(), "app-updates"); }
  /**
   * The ready file is named after its hash, for example "<64 hex chars>.apk", which is also the
   * path segment open puts in the content URI.
   */
  private static File ready(Context context, JSONObject value) { return new File(directory(context), value.optString("sha256") + ".apk"); }
  private static File metadata(Context context) { return new File(directory(context), "ready.json"); }

  static String versionName(Context context) {
    try {
      String name = own(context).versionName;
      return name == null ? "" : name;
    } catch (Exception e) { return ""; }
  }

  private static PackageInfo own(Context context) throws Exception {
    return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
  }

  private static int versionCode(Context context) {
    // On failure it returns Integer.MAX_VALUE, so validate's target <= current check rejects every
    // release.
    try { return own(context).versionCode; } catch (Exception e) { return Integer.MAX_VALUE; }
  }

  private static boolean debuggable(Context context) {
    return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }

  static String build(Context context) {
    try {
      return new JSONObject().put("packageName", context.getPackageName())
        .put("versionName", versionName(context)).put("versionCode", versionCode(context))
        .put("native", true).toString();
    } catch (Exception e) { return "{}"; }
  }

  static String state(Context context) {
    synchronized (LOCK) {
      // Restores only while idle, so a new process reports ready when a verified file is already
      // cached.
      if ("idle".equals(phase)) restore(context);
      try {
        return new JSONObject().put("status", phase).put("percent", percent).put("error", message)
          .put("versionName", version).put("sha256", sha).toString();
      } catch (Exception e) { return "{}"; }
    }
  }

  static void tidy(Context context) {
    Context app = context.getApplicationContext();
    // Uses the application context because the job can outlive the caller.
    IO.execute(() -> { synchronized (LOCK) { if ("idle".equals(phase)) restore(app); } });
  }

  private static void restore(Context context) {
    File meta = metadata(context);
    if (!meta.isFile()) return;
    try {
      // Rejects metadata of 32768 bytes or more before reading the whole file into memory.
      if (meta.length() >= 32768) throw new IOException();
      JSONObject value = new JSONObject(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8));
      validate(context, value);
      File file = ready(context, value);
      // Only the size is checked here; install recomputes the hash before it installs.
      if (!file.isFile() || file.length() != value.getLong("bytes")) throw new IOException();
      release = value; version = value.getString("versionName"); sha = value.getString("sha256");
      phase = "ready"; percent = 100;
    } catch (Exception e) {
      // Any failure deletes every file in the cache directory, including ready.json, so a bad
      // record is not retried on the next call.
      File[] files = directory(context).listFiles();
      if (files != null) for (File file : files) file.delete();
    }
  }

  /** APK 地址必须是 /downloads/ 下的 APK 文件，不带用户信息、查询或片段。 */
  private static boolean urlOk(Context context, URL value) {
    // For example, "/downloads/app_1.apk" passes, while "/downloads/a/b.apk" or a URL carrying
    // "?x=1" fails.
    if (value.getUserInfo() != null || value.getQuery() != null || value.getRef() != null
      || value.getPath() == null || !value.getPath().matches("/downloads/[A-Za-z0-9_-]+\\.apk")) return false;
    // A port of -1 means the URL names no explicit port.
    if ("https".equals(value.getProtocol()) && "app.update-host.example".equals(value.getHost())
      && value.getPort() == -1) return true;
    // Plain http is accepted only in debuggable builds and only for hosts that
    // MainActivity.isLanHost accepts.
    return debuggable(context) && "http".equals(value.getProtocol()) && MainActivity.isLanHost(value.getHost());
  }

  private static void validate(Context context, JSONObject value) throws Exception {
    URL url = new URL(value.getString("apkUrl"));
    // The values are read as long so that a versionCode above Integer.MAX_VALUE is rejected here
    // rather than overflowing in validateArchive's getInt.
    long bytes = value.getLong("bytes"), current = versionCode(context), target = value.getLong("versionCode");
    // With an installed versionCode of 41, a target of 42 passes and 41 fails; the size limit is
    // 512 MiB, which is 536870912 bytes.
    if (!urlOk(context, url) || !context.getPackageName().equals(value.getString("packageName"))
      || target <= current || target > Integer.MAX_VALUE
      || !value.getString("versionName").matches("[0-9]+\\.[0-9]+\\.[0-9]+(-[A-Za-z0-9.]{1,20})?")
      || !value.getString("sha256").matches("[a-f0-9]{64}") || bytes <= 0 || bytes > 512L * 1024L * 1024L) {
      throw new IOException("版本信息无效，请重新检查更新。");
    }
  }

  private static String result(boolean ok, String error) {
    JSONObject value = new JSONObject();
    try { value.put("ok", ok); if (error != null) value.put("error", error); } catch (Exception ignored) {}
    return value.toString();
  }

  static String download(Context context, String source) {
    synchronized (LOCK) {
      if ("downloading".equals(phase) || "verifying".equals(phase) || "installing".equals(phase))
        return result(true, null); // 已有任务在进行时直接报告成功
      JSONObject value;
      try {
        value = new JSONObject(source); validate(context, value);
      } catch (Exception e) { return result(false, "版本信息无效，请重新检查更新。"); }
      Context app = context.getApplicationContext();
      // Incrementing the generation makes any older transfer inactive.
      int current = ++generation;
      release = value; version = value.optString("versionName"); sha = value.optString("sha256");
      // The phase is set before the job is queued, so state reports downloading at once.
      phase = "downloading"; message = ""; percent = 0; askedPermission = false;
      IO.execute(() -> transfer(app, value, current));
      return result(true, null);
    }
  }

  private static boolean active(int current) { return current == generation; }

  private static void transfer(Context context, JSONObject value, int current) {
    // The generation is part of the temporary name, so parts left by earlier runs differ and are
    // deleted below.
    File temp = new File(directory(context), "download-" + current + ".part");
    HttpURLConnection client = null;
    try {
      if (!directory(context).isDirectory() && !directory(context).mkdirs()) throw new IOException();
      File[] old = directory(context).listFiles();
      if (old != null) for (File part : old) if (part.getName().endsWith(".part") && !part.equals(temp)) part.delete();
      if (!active(current)) return;
      long expected = value.getLong("bytes");
      // Requires the expected size plus 8 MiB of free space; for example, a 50 MiB APK needs 58
      // MiB usable.
      if (directory(context).getUsableSpace() < expected + 8L * 1024L * 1024L)
        throw new IOException("手机存储空间不足，请清理空间后重试。");
      URL url = new URL(value.getString("apkUrl"));
      client = (HttpURLConnection) url.openConnection();
      // The check and the store happen together under LOCK, so a cancel either disconnects this
      // connection or has already made this run inactive.
      synchronized (LOCK) { if (!active(current)) return; connection = client; }
      // Redirects are not followed, so a 3xx response fails the status check and only the URL
      // accepted by urlOk is fetched.
      client.setInstanceFollowRedirects(false); client.setConnectTimeout(15000); client.setReadTimeout(20000);
      // Asks for the identity encoding so Content-Length and the streamed byte count measure the
      // raw APK.
      client.setRequestProperty("Accept-Encoding", "identity");
      if (client.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
      long declared = client.getContentLengthLong();
      // A value of -1 means the length is unknown, and then only the streamed count is checked.
      if (declared >= 0 && declared != expected) throw new IOException("安装包校验失败，请重新下载。");
      MessageDigest digest = MessageDigest.getInstance("SHA-256"); long received = 0;
      try (InputStream input = client.getInputStream(); FileOutputStream output = new FileOutputStream(temp)) {
        byte[] buffer = new byte[64 * 1024]; int read;
        while ((read = input.read(buffer)) != -1) {
          if (!active(current)) throw new InterruptedIOException();
          received += read;
          if (received > expected) throw new IOException("安装包校验失败，请重新下载。");
          digest.update(buffer, 0, read); output.write(buffer, 0, read);
          // Capped at 99 so that 100 appears only once the file is ready; for example, 30 MiB of
          // 40 MiB gives 75.
          synchronized (LOCK) { if (active(current)) percent = (int) Math.min(99, received * 100 / expected); }
        }
        output.getFD().sync();
      }
      // hex produces lowercase digits, which matches the [a-f0-9] format that validate requires.
      if (received != expected || !hex(digest.digest()).equals(value.getString("sha256")))
        throw new IOException("安装包校验失败，请重新下载。");
      synchronized (LOCK) {
        if (!active(current)) return; phase = "verifying";
      }
      // The archive is parsed outside the lock, since it can be slow.
      validateArchive(context, temp, value);
      synchronized (LOCK) {
        if (!active(current)) return;
        // The move and the metadata write happen under LOCK after the generation check, so a
        // cancelled run never leaves a ready record.
        Files.move(temp.toPath(), ready(context, value).toPath(), StandardCopyOption.REPLACE_EXISTING);
        try (FileOutputStream output = new FileOutputStream(metadata(context))) {
          output.write(value.toString().getBytes(StandardCharsets.UTF_8));
          output.getFD().sync();
        }
        phase = "ready"; percent = 100; message = "";
      }
    } catch (Exception e) {
      synchronized (LOCK) {
        if (active(current)) {
          phase = "failed";
          String text = e.getMessage();
          // Only messages from the storage and package checks, which start with those prefixes,
          // are shown; others, including the null message of a bare IOException, become the
          // network message.
          message = text == null || (!text.startsWith("安装包") && !text.startsWith("手机存储"))
            ? "下载未完成，请检查网络后重试。" : text;
        }
      }
    } finally {
      if (client != null) client.disconnect();
      // Clears the shared connection only if it still belongs to this run; deleting temp does
      // nothing after a successful move.
      synchronized (LOCK) { if (connection == client) connection = null; }
      temp.delete();
    }
  }

  private static String hex(byte[] bytes) {
    StringBuilder text = new StringBuilder();
    // Masking with 255 stops sign extension, so a byte of -1 becomes "ff".
    for (byte value : bytes) text.append(String.format("%02x", value & 255));
    return text.toString();
  }

  private static String sha256(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[64 * 1024]; int read;
      while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
    }
    return hex(digest.digest());
  }

  private static Set<String> signatures(PackageInfo info) {
    Set<String> values = new HashSet<>();
    // Set comparison ignores the order and count of certificates.
    if (info.signatures != null) for (Signature signature : info.signatures) values.add(signature.toCharsString());
    return values;
  }

  private static void validateArchive(Context context, File file, JSONObject value) throws Exception {
    PackageInfo installed = own(context), archive = context.getPackageManager()
      .getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
    if (archive == null || !context.getPackageName().equals(archive.packageName)
      || archive.versionCode != value.getInt("versionCode")
      || !value.getString("versionName").equals(archive.versionName)
      || signatures(installed).isEmpty() || !signatures(installed).equals(signatures(archive))) {
      throw new IOException("安装包身份不一致，请重新检查更新。");
    }
  }

  static void cancel() {
    synchronized (LOCK) {
      // ready and failed phases are left unchanged, so a downloaded file stays installable after a
      // cancel.
      generation++;
      HttpURLConnection old = connection; connection = null;
      if (old != null) old.disconnect();
      if ("downloading".equals(phase) || "verifying".equals(phase) || "installing".equals(phase)) {
        phase = "idle"; message = ""; percent = 0;
      }
    }
  }

  static void resumed(Activity activity) {
    boolean launch = false;
    synchronized (LOCK) {
      // Acts only when open left the phase at installing, and returns it to ready in either case.
      if (!"installing".equals(phase)) return;
      phase = "ready";
      if (askedPermission) {
        askedPermission = false;
        if (activity.getPackageManager().canRequestPackageInstalls()) { launch = true; message = ""; }
        else message = "还没有允许安装，点“安装更新”再试一次。";
      }
    }
    // install is called after the lock is released.
    if (launch) install(activity);
  }

  static void install(Activity activity) {
    JSONObject value; int current;
    synchronized (LOCK) {
      if (!"ready".equals(phase) || release == null) return;
      // The verifying phase stops a second install or download during the re-checks, and the new
      // generation invalidates any earlier install job.
      value = release; current = ++generation; phase = "verifying"; message = "";
    }
    Context app = activity.getApplicationContext();
    IO.execute(() -> {
      try {
        validate(app, value); File file = ready(app, value);
        // Recomputes the hash from disk, because the cached file may have changed since it was
        // downloaded.
        if (file.length() != value.getLong("bytes") || !sha256(file).equals(value.getString("sha256"))) throw new IOException();
        validateArchive(app, file, value);
      } catch (Exception e) {
        synchronized (LOCK) { if (active(current)) { phase = "failed"; message = "安装包校验失败，请重新下载。"; } }
        return;
      }
      activity.runOnUiThread(() -> open(activity, value, current));
    });
  }

  private static void open(Activity activity, JSONObject value, int current) {
    synchronized (LOCK) {
      // A finishing activity returns the phase to ready so the user can try again.
      if (!active(current)) return; if (activity.isDestroyed() || activity.isFinishing()) { phase = "ready"; return; }
      try {
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
          phase = "installing"; askedPermission = true; message = "请在打开的页面里允许安装，返回后会接着安装。";
          activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
          return;
        }
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(activity.getPackageName() + ".update")
          .appendPath(value.optString("sha256") + ".apk").build();
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, APK_MIME).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The ClipData carries the URI so the read grant from the flag applies to it.
        intent.setClipData(ClipData.newRawUri("示例应用更新", uri));
        phase = "installing"; activity.startActivity(intent);
      } catch (Exception e) { phase = "ready"; message = "无法打开安装页面，请稍后重试。"; }
    }
  }
}
