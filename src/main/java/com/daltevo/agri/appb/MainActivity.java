/*
 * Hosts one WebView that runs the field-work pages, answering GET requests under the app path from
 * bundled assets and cancelling navigation to any other URL. onCreate sets up the window, the
 * inset padding, a cold-start cover, the WebView settings and the JavaScript bridges. Bridge
 * methods run off the main thread, so UI work is posted with runOnUiThread, and replies reach the
 * page through evaluateJavascript calls on window hooks. Pending work waits in fields until an
 * activity callback answers it: the chooser callback, the camera file, the geolocation callback
 * and the album bridge's parked file. pageOrigin and pageUrl are reset at every page start and
 * decide whether the session and outbox bridges act at all.
 */
package com.daltevo.agri.appb;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.SplashScreenView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Single-activity shell for the field workbench.
 *
 * <p>Pages under the app path are served from the APK's assets by request
 * interception; other requests go to the network, and navigation outside
 * the app path is blocked.
 */
public class MainActivity extends Activity {

  /** Origin the app pages are served under. */
  static final String ORIGIN = "https://app.fieldwork.example";
  /** Path prefix to strip when mapping an app path to an asset file. */
  static final String PREFIX = "/app";
  /** Field-work entry page. */
  static final String START = ORIGIN + "/app/web/index.html";

  /**
   * Request codes keep the callbacks apart: REQ_FILE and REQ_CAMERA come back through
   * onActivityResult, REQ_GEO and REQ_ALBUM through onRequestPermissionsResult.
   */
  static final int REQ_FILE = 41;
  static final int REQ_GEO = 42;
  static final int REQ_ALBUM = 43;
  static final int REQ_CAMERA = 44;

  private WebView web;
  private FrameLayout container;
  private SplashView splash;
  private SplashScreenView sysSplash;
  /**
   * Written by onPageStarted on the UI thread and read by bridge methods on another thread, hence
   * volatile. An empty value means the current page is not an app URL, and then the session bridge
   * refuses both reads and writes.
   */
  private volatile String pageOrigin = "";
  /**
   * Current app page URL with the bgsend flag removed, or empty off the app; scheduleOutbox stores
   * it for the background job and does nothing while it is empty.
   */
  private volatile String pageUrl = "";
  /**
   * Last source string passed to tellPosture by the fold watcher.
   */
  private String foldSource = "none";
  /**
   * True until endSplash first runs; that run clears it, so the 4 s timeout and the page's
   * splashDone report cannot both end the splash.
   */
  private boolean splashing = true;
  /**
   * While true, applyBars paints the bars in the splash color with light icons; the exit animation
   * clears it near its end and onGone clears it again.
   */
  private boolean splashBars = true;

  /**
   * The one chooser callback the WebView is waiting on. Every path answers it once and then nulls
   * it, so a second answer is never sent.
   */
  private ValueCallback<Uri[]> files;
  private VoiceRecorder voice;
  /**
   * Content URI handed to the camera app; captureFile is the cache file behind it, and
   * pendingCapture holds a finished photo when the chooser callback was lost to a recreation.
   */
  private Uri captureUri;
  private File captureFile;
  private File pendingCapture;
  private AlbumBridge album;
  /**
   * Location callback kept while the runtime permission dialog is up; geoOrigin is the origin it
   * must be answered with.
   */
  private GeolocationPermissions.Callback geoCallback;
  private String geoOrigin;

  @Override
  @SuppressLint("SetJavaScriptEnabled")
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Installed before anything else, so an uncaught exception thrown during the rest of onCreate
    // is recorded as well.
    installCrashLog();
    WebView.setWebContentsDebuggingEnabled(false);

    // The container sits between window and WebView so the insets listener can pad the page while
    // the container's own background fills the area behind the bars.
    container = new FrameLayout(this);
    web = new WebView(this);
    container.addView(web, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(container);

    // Draw into the display cutout area (API 28+).
    if (Build.VERSION.SDK_INT >= 28) {
      // Short-edges mode lets the window extend into a display cutout on the short edges; the
      // listener below then pads the content back out of it.
      WindowManager.LayoutParams wp = getWindow().getAttributes();
      wp.layoutInDisplayCutoutMode =
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      getWindow().setAttributes(wp);
    }

    // Edge-to-edge on API 30+: the page paints behind the system bars, and
    // padding follows the bars, the IME and the display cutout through one
    // insets listener.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().setDecorFitsSystemWindows(false);
      // One listener covers system bars, the cutout and the keyboard at once. Returning CONSUMED
      // stops the insets at the container, so the WebView receives none and the container's
      // padding alone keeps the page clear of the bars and the IME.
      container.setOnApplyWindowInsetsListener((v, insetsIn) -> {
        Insets in = insetsIn.getInsets(WindowInsets.Type.systemBars()
            | WindowInsets.Type.displayCutout()
            | WindowInsets.Type.ime());
        v.setPadding(in.left, in.top, in.right, in.bottom);
        return WindowInsets.CONSUMED;
      });
    }

    // Fold/tabletop posture watcher, started and paused with the activity.
    lastNight = systemNight();
    fold = new FoldWatcher(this, (posture, refPx, src) -> tellPosture(posture, refPx, src));

    // Cold-start cover over the whole window; on Android 12+ it takes over
    // from the system splash, and the page reveals itself under it once the
    // web mark reports its rect.
    splash = new SplashView(this);
    ((ViewGroup) getWindow().getDecorView()).addView(splash, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    // Only Android 12 and later have a system splash view to take over from.
    if (Build.VERSION.SDK_INT >= 31) watchSystemSplash();
    // The cover's intro starts after 900 ms, but only if the cover is still there; onGone sets
    // splash to null once the cover has left.
    container.postDelayed(() -> {
      if (splash != null) splash.intro();
    }, 900L);
    // An empty rect makes the cover exit with no target. If the page already ended the splash, the
    // splashing guard makes this call a no-op.
    container.postDelayed(() -> endSplash(""), 4000L); // never trap the user

    // Runs early, so the bars carry the splash color and light icons from the first frame.
    applyBars();

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setGeolocationEnabled(true);
    // File and content URLs are turned off; all app pages and assets come through the request
    // interception below.
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // Honour the user's Android font-size setting by mapping the system
    // fontScale onto the page text zoom; applied at load and again on
    // configuration changes.
    s.setTextZoom(Math.round(getResources().getConfiguration().fontScale * 100f));
    // Never warp the web workbench's own palette.
    if (Build.VERSION.SDK_INT >= 29) s.setForceDark(WebSettings.FORCE_DARK_OFF);
    if (Build.VERSION.SDK_INT >= 33) {
      // The page must never darken itself; its night view is the page's own.
      s.setAlgorithmicDarkeningAllowed(false);
    }
    // Same test as systemNight. The user agent then reads, for example, "<default UA>
    // AppBShell/<versionName> AppBDark/1 AppBRel/1" on a dark-mode device that is not low-memory.
    boolean dark = (getResources().getConfiguration().uiMode
        & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
    s.setUserAgentString(s.getUserAgentString() + " AppBShell/" + AppUpdates.versionName(this)
        + (dark ? " AppBDark/1" : "") + (lowPerf() ? " AppBLow/1" : "")
        + " AppBRel/1");

    // Held in a field because onRequestPermissionsResult forwards the REQ_ALBUM answer to this
    // same instance.
    album = new AlbumBridge();
    web.addJavascriptInterface(album, "AppBNative");
    web.addJavascriptInterface(new UpdateBridge(), "AppBUpdate");
    web.addJavascriptInterface(new SessionBridge(), "ZHNative");
    PushHooks.attach(this, web, getIntent());
    web.addJavascriptInterface(new ShellBridge(), "AppBShell");
    // The recorder's result is pasted raw into a call on window.__appbVoice. The call runs on the
    // UI thread and is skipped once onDestroy has nulled the WebView.
    voice = new VoiceRecorder(this, send -> runOnUiThread(() -> {
      if (web != null) web.evaluateJavascript(
          "window.__appbVoice&&window.__appbVoice(" + send + ")", null);
    }));
    web.addJavascriptInterface(new VoiceBridge(), "AppBVoice");
    AppUpdates.tidy(this);

    web.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView v, String url, Bitmap icon) {
        // The origin the session bridge binds to; empty for anything outside
        // the app URLs. Reset at every load start.
        Uri u = url == null ? null : Uri.parse(url);
        pageOrigin = allowed(u) ? originOf(u) : "";
        // The deferred-sync host URL (bgsend flag stripped) for the background job.
        pageUrl = allowed(u)
            ? url.replaceFirst("\\?bgsend=1&", "?").replaceAll("[?&]bgsend=1", "") : "";
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        // tel:/mailto: start the matching app only after strict validation.
        Uri u = req.getUrl();
        // Returning true cancels the WebView load. tel: and mailto: links are always cancelled,
        // and an external app is started only when the value passes its pattern.
        if (u != null && "tel".equals(u.getScheme())) {
          openDialer(u);
          return true;
        }
        if (u != null && "mailto".equals(u.getScheme())) {
          String addr = u.getSchemeSpecificPart();
          if (addr != null && addr.matches("[^\\s@?]+@[^\\s@?]+\\.[^\\s@?]+")) {
            try {
              startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + addr)));
            } catch (Exception ignored) {}
          }
          return true;
        }
        // Only app URLs load in the WebView. Every other http(s) link is cancelled and no browser
        // is launched for it.
        return !allowed(u); // anything outside the app is not loaded
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
        Uri u = req.getUrl();
        // Returning null lets the WebView fetch non-app URLs normally; only app-path requests are
        // answered locally.
        if (!isAppUrl(u)) return null; // everything else goes to the real network
        // App paths are asset-backed and read-only, so any method other than GET gets a 405 and
        // never reaches the assets or the network.
        if (!"GET".equals(req.getMethod())) return plain(405, "Method Not Allowed");
        return serve(u);
      }
    });

    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onGeolocationPermissionsShowPrompt(String origin,
          GeolocationPermissions.Callback callback) {
        Uri u = origin == null ? null : Uri.parse(origin);
        // originAllowed compares only scheme, host and port, so any path on the app origin may ask
        // for location.
        if (origin != null && originAllowed(u)) {
          if (hasLocation()) {
            // The second argument grants the request; false for retain means the WebView does not
            // remember the decision and asks again next time.
            callback.invoke(origin, true, false);
          } else {
            // Supersede: never leave an earlier pending callback unanswered.
            if (geoCallback != null) {
              // A newer prompt replaces the stored one, so the older callback is denied first and
              // never left hanging.
              geoCallback.invoke(geoOrigin, false, false);
            }
            geoCallback = callback;
            geoOrigin = origin;
            // The answer arrives in onRequestPermissionsResult under REQ_GEO, which answers the
            // stored callback.
            requestPermissions(new String[] {
              Manifest.permission.ACCESS_COARSE_LOCATION,
              Manifest.permission.ACCESS_FINE_LOCATION }, REQ_GEO);
          }
        } else {
          // Any origin outside the app is denied at once, without a system dialog.
          callback.invoke(origin, false, false);
        }
      }

      @Override
      public void onGeolocationPermissionsHidePrompt() {
        // The web view reported the request dead: drop the pending callback.
        geoCallback = null;
        geoOrigin = null;
      }

      @Override
      public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // An earlier chooser callback is answered with null before the new one takes the slot, so
        // the page's previous file input is released.
        if (files != null) files.onReceiveValue(null);
        files = cb;
        if (p != null && p.isCaptureEnabled()) {
          try {
            File dir = new File(getCacheDir(), "camera");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            // Files older than 30 minutes are pruned before each new capture, so abandoned shots
            // do not pile up in the cache.
            tidyCamera(dir);
            captureFile = File.createTempFile("field-", ".jpg", dir);
            captureUri = new Uri.Builder().scheme("content")
                .authority(getPackageName() + ".camera")
                .appendPath(captureFile.getName()).build();
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The URI is also set as ClipData, so the read and write grant flags on the intent
            // cover it.
            capture.setClipData(ClipData.newRawUri(
                "现场照片", captureUri));
            startActivityForResult(capture, REQ_CAMERA);
          } catch (Exception e) {
            // Capture is an enhancement over the picker, never a dead end.
            if (captureFile != null) captureFile.delete();
            files = null;
            captureUri = null;
            captureFile = null;
            cb.onReceiveValue(null);
            Toast.makeText(MainActivity.this, "打不开相机，请从相册选",
                Toast.LENGTH_SHORT).show();
          }
          // True tells the WebView the app owns this chooser; the result is delivered later in
          // onActivityResult.
          return true;
        }
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        String[] acs = p == null ? null : p.getAcceptTypes();
        boolean wantsDocs = false;
        if (acs != null) {
          for (String a : acs) {
            if (a != null && (a.contains("pdf") || a.contains("doc") || a.contains("xls"))) {
              wantsDocs = true;
            }
          }
        }
        if (wantsDocs) {
          i.setType("*/*");
          i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
            "application/pdf", "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "image/png", "image/jpeg", "image/webp" });
        } else {
          i.setType("image/*");
          // Multiple selection is requested only in the image branch; the document branch always
          // picks a single file.
          if (p != null && p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
          }
        }
        try {
          startActivityForResult(Intent.createChooser(i,
              wantsDocs ? "选择文件" : "选择照片"), REQ_FILE);
        } catch (Exception e) {
          // No activity can handle the picker: the callback is answered with null at once so the
          // page's input is not stuck.
          files = null;
          cb.onReceiveValue(null);
        }
        return true;
      }
    });

    // Activity recreated during the in-app camera round trip: restore only a
    // capture path inside this app's camera cache dir.
    if (saved != null) {
      String cap = saved.getString("appb.capture");
      if (cap != null) {
        File cf = new File(cap);
        // A saved path is restored only when its parent is exactly cache/camera, so the rebuilt
        // content URI names a file in the camera directory.
        if (cf.getParentFile() != null
            && cf.getParentFile().equals(new File(getCacheDir(), "camera"))) {
          captureFile = cf;
          captureUri = new Uri.Builder().scheme("content")
              .authority(getPackageName() + ".camera").appendPath(cf.getName()).build();
        }
      }
    }
    // restoreState returns null when nothing can be restored; a fresh process, or a bundle without
    // state, loads the start page.
    if (saved == null || web.restoreState(saved) == null) {
      web.loadUrl(START);
    }
  }

  // Performance class: "low" means the low-RAM flag or physical RAM under
  // 3 GiB. Reported to the page through the user agent.
  private boolean lowPerf() {
    // Any failure while querying memory counts as not low, so the AppBLow token is left out.
    try {
      ActivityManager am =
          (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
      if (am == null) return false;
      if (am.isLowRamDevice()) return true;
      ActivityManager.MemoryInfo mi =
          new ActivityManager.MemoryInfo();
      am.getMemoryInfo(mi);
      // 3 GiB is 3,221,225,472 bytes. Example: 2.8 GiB total is low and 4 GiB is not; a totalMem
      // of 0 is treated as unknown and gives false.
      return mi.totalMem > 0 && mi.totalMem < 3L * 1024 * 1024 * 1024;
    } catch (Exception e) {
      return false;
    }
  }

  // The fold/tabletop posture watcher, with the last system night state for
  // the configuration-change check below.
  private FoldWatcher fold;
  /**
   * Updated only in onConfigurationChanged, so the page is told about a night switch exactly once
   * per change.
   */
  private boolean lastNight;

  // System dark mode.
  private boolean systemNight() {
    return (getResources().getConfiguration().uiMode
        & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
  }

  // The page's stored bar theme; falls back to the system scheme.
  private boolean pageDark() {
    String p = getSharedPreferences("appb-theme", MODE_PRIVATE).getString("bars", "");
    // A stored "dark" gives true and "light" gives false; anything else, including the empty
    // default before the page ever called setBars, follows the system night setting.
    return "dark".equals(p) || (!"light".equals(p) && systemNight());
  }

  /** Push the posture to the page with the fold position relative to the web view, in css px. */
  private void tellPosture(String posture, int refPx, String source) {
    // refPx is the fold position in device px. Example: refPx 1200, web top 80 px, density 2.75
    // gives round(1120 / 2.75) = 407 css px; an empty posture sends 0.
    foldSource = source;
    if (web == null) return;
    int cssY = 0;
    if (!posture.isEmpty()) {
      float den = getResources().getDisplayMetrics().density;
      int[] wl = new int[2];
      // The "ext" source is measured against the window, any other source against the screen;
      // tabletop uses the vertical offset and other postures the horizontal one.
      if ("ext".equals(source)) web.getLocationInWindow(wl);
      else web.getLocationOnScreen(wl);
      int winPos = "tabletop".equals(posture) ? wl[1] : wl[0];
      cssY = Math.round((refPx - winPos) / den);
    }
    // The && guard makes the call a no-op while the page has not defined the hook.
    web.evaluateJavascript(
        "window.__appbPosture&&window.__appbPosture('" + posture + "'," + cssY
            + ",'" + source + "')", null);
  }

  /** Catch the system splash exit so the handoff can match its exact rect. */
  private void watchSystemSplash() {
    // The system view is kept in sysSplash so the handoff can run now or later from endSplash,
    // whichever comes first.
    getSplashScreen().setOnExitAnimationListener(view -> {
      sysSplash = view;
      handOffSystemSplash();
    });
  }

  /**
   * Align the branded cover to the system splash's icon and brand views,
   * then dismiss the system splash.
   */
  private void handOffSystemSplash() {
    // The field is cleared before any work, so of the two callers only the first aligns and
    // removes the system splash.
    SplashScreenView sv = sysSplash;
    if (sv == null) return;
    sysSplash = null;
    try {
      // Alignment is skipped once the cover has started exiting; the system splash is still
      // removed below.
      if (splash != null && !splash.exiting()) {
        int[] iconPx = null, brandPx = null;
        View icon = sv.getIconView();
        if (icon != null && icon.getWidth() > 0) iconPx = box(icon);
        View brand = findBrand(sv, icon, sv.getHeight());
        if (brand != null) brandPx = box(brand);
        String note = splash.alignTo(iconPx, brandPx);
        Log.i("AppBSplash", "system splash "
            + (iconPx == null ? "icon=none"
                : "icon=" + iconPx[0] + "," + iconPx[1] + "," + iconPx[2] + "x" + iconPx[3])
            + (brandPx == null ? " brand=none"
                : " brand=" + brandPx[0] + "," + brandPx[1] + "," + brandPx[2] + "x" + brandPx[3])
            + " | " + note);
      }
    } catch (Exception e) {
      Log.w("AppBSplash", "align failed: " + e);
    }
    // Runs even when alignment threw, so the system splash is always dismissed once handed off.
    sv.remove();
  }

  /**
   * Returns left and top in screen px, then width and height, in the order alignTo receives them.
   */
  private static int[] box(View v) {
    int[] loc = new int[2];
    v.getLocationOnScreen(loc);
    return new int[] { loc[0], loc[1], v.getWidth(), v.getHeight() };
  }

  /** First visible non-container view (other than the icon) in the lower half of the splash. */
  private static View findBrand(View v, View icon, int splashH) {
    if (!(v instanceof ViewGroup)) return null;
    ViewGroup g = (ViewGroup) v;
    for (int i = 0; i < g.getChildCount(); i++) {
      View c = g.getChildAt(i);
      if (c == icon || c.getVisibility() != View.VISIBLE) continue;
      if (c.getWidth() <= 0 || c.getHeight() <= 0) continue;
      if (!(c instanceof ViewGroup) && c.getTop() > splashH / 2) return c;
      View deep = findBrand(c, icon, splashH);
      if (deep != null) return deep;
    }
    return null;
  }

  /**
   * End the cold-start splash: map the web mark's rect (css px, "x,y,w,h")
   * into the cover, let the cover exit onto it and remove it when gone.
   */
  private void endSplash(String rectList) {
    // The splashing guard makes this run once; web null means the activity is already being torn
    // down.
    if (!splashing || web == null) return;
    splashing = false;
    Log.i("AppBSplash", "exit rect=" + rectList);
    // Dismisses the system splash if it has not exited yet, then applyBars runs with splashing
    // false so the window background takes the page color.
    handOffSystemSplash();
    applyBars();
    // With no cover left, the splash bar colors are dropped immediately and the bars get the page
    // theme.
    if (splash == null) {
      splashBars = false;
      applyBars();
      return;
    }

    RectF target = null;
    // Rect from the page, in css px. Example: "120,300,96,96" at density 3 with the WebView at
    // (0,90) and the cover at (0,0) gives (360,990)-(648,1278). Fewer than four numbers or bad
    // text throws, leaving the target null so the cover exits without one.
    if (rectList != null && !rectList.isEmpty()) {
      try {
        String[] p = rectList.split(",");
        float den = getResources().getDisplayMetrics().density;
        float x = Float.parseFloat(p[0]), y = Float.parseFloat(p[1]);
        float w = Float.parseFloat(p[2]), h = Float.parseFloat(p[3]);
        if (w > 0 && h > 0) {
          int[] wl = new int[2], sl = new int[2];
          web.getLocationInWindow(wl); // CSS px → px
          splash.getLocationInWindow(sl);
          float px = x * den + wl[0] - sl[0];
          float py = y * den + wl[1] - sl[1];
          target = new RectF(px, py, px + w * den, py + h * den);
        }
      } catch (Exception ignored) {}
    }

    boolean dark = pageDark();
    // Same theme color applyBars picks, so the blend ends on exactly the color applyBars paints
    // afterwards.
    int contentBar = dark ? 0xFF0F1713 : 0xFFEEF0EA;
    // Bar color fades from the splash color to the page color over the exit.
    final int barFrom = SplashView.COLOR, barTo = contentBar;
    final ArgbEvaluator barEval = new ArgbEvaluator();
    // Below API 30 the bars are opaque: they start at the splash color and each frame moves them
    // toward the page color.
    if (Build.VERSION.SDK_INT < 30) {
      getWindow().setStatusBarColor(barFrom);
      getWindow().setNavigationBarColor(barFrom);
    }
    splash.exit(target, new SplashView.Listener() {
      @Override
      public void onFrame(float p) {
        // Switch the bar icons to the page theme near the end of the exit.
        if (splashBars && p >= 0.96f) {
          splashBars = false;
          setBarIcons(!dark);
        }
        if (Build.VERSION.SDK_INT >= 30) return; // bars are transparent there
        // ArgbEvaluator blends each color channel linearly; at p = 0.5 every channel lies halfway
        // between barFrom and barTo.
        int c = (Integer) barEval.evaluate(p, barFrom, barTo);
        getWindow().setStatusBarColor(c);
        getWindow().setNavigationBarColor(c);
      }

      @Override
      public void onGone() {
        // The cover is detached from the decor view, and applyBars reads the stored theme again so
        // a theme change made during the exit is not lost.
        SplashView s = splash;
        splash = null;
        if (s != null && s.getParent() instanceof ViewGroup) {
          ((ViewGroup) s.getParent()).removeView(s);
        }
        // Re-read the current theme so a toggle that raced the reveal wins.
        splashBars = false;
        if (web != null) applyBars();
      }
    });
  }

  /**
   * Apply the theme to the layout root, the webview, the window background
   * (once the splash is over) and the system bars.
   */
  private void applyBars() {
    boolean dark = pageDark();
    int contentBar = dark ? 0xFF0F1713 : 0xFFEEF0EA;
    container.setBackgroundColor(contentBar);
    web.setBackgroundColor(contentBar);
    // While the splash is up the window background is left alone.
    if (!splashing) getWindow().setBackgroundDrawable(new ColorDrawable(contentBar));
    // While splash bars are active the bars use the splash color with light icons; afterwards they
    // use the page color with icons that contrast with it.
    int chrome = splashBars ? SplashView.COLOR : contentBar;
    boolean icons = !splashBars && !dark;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // On API 30 and later the bars stay transparent with contrast scrims off, and the
      // container's background shows through behind them.
      getWindow().setStatusBarColor(Color.TRANSPARENT);
      getWindow().setNavigationBarColor(Color.TRANSPARENT);
      getWindow().setStatusBarContrastEnforced(false);
      getWindow().setNavigationBarContrastEnforced(false);
    } else {
      getWindow().setStatusBarColor(chrome);
      getWindow().setNavigationBarColor(chrome);
    }
    setBarIcons(icons);
  }

  // Light-bar flags for the status and navigation bars: dark icons when set.
  private void setBarIcons(boolean light) {
    // Read-modify-write: only the two light-bar flags change, and every other system UI flag is
    // kept.
    View dv = getWindow().getDecorView();
    int flags = dv.getSystemUiVisibility();
    int mask = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    flags = light ? flags | mask : flags & ~mask;
    dv.setSystemUiVisibility(flags);
  }

  // tel: opens the default dialer, only for a plain validated number.
  private void openDialer(Uri tel) {
    String num = tel.getSchemeSpecificPart();
    // Optional + followed by 5 to 20 digits. Example: "12345" opens the dialer; "123-456" or a
    // number with spaces is ignored. ACTION_DIAL only fills the number in and places no call.
    if (num != null && num.matches("\\+?[0-9]{5,20}")) {
      try {
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + num)));
      } catch (Exception ignored) {
        // No dialer on this device: nothing to dial.
      }
    }
  }

  // Crash log: the handler records the exception type and the nearest app
  // frame before passing on; the ShellBridge hands it to the page once.
  private void installCrashLog() {
    // The previous handler is chained, so normal crash handling still follows after the file is
    // written.
    Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
    File f = new File(getFilesDir(), "crash.json");
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
      try {
        String at = "";
        StackTraceElement[] st = e.getStackTrace();
        for (StackTraceElement s : st) {
          if (s.getClassName().startsWith("com.daltevo.agri.appb")) {
            at = s.getClassName().replace("com.daltevo.agri.appb.", "")
                + "." + s.getMethodName() + ":" + s.getLineNumber();
            break;
          }
        }
        JSONObject o = new JSONObject();
        o.put("msg", e.getClass().getSimpleName());
        o.put("at", at);
        FileOutputStream fo = new FileOutputStream(f);
        fo.write(o.toString().getBytes("UTF-8"));
        fo.close();
      } catch (Throwable ignored) {}
      if (prev != null) prev.uncaughtException(t, e);
    });
  }

  // ---- policy ---------------------------------------------------------

  private static String originOf(Uri u) {
    if (u == null || u.getScheme() == null || u.getHost() == null) return "";
    return u.getScheme() + "://" + u.getHost()
        + (u.getPort() > 0 ? ":" + u.getPort() : "");
  }

  private static boolean isAppUrl(Uri u) {
    if (u == null || !ORIGIN.equals(originOf(u))) return false;
    if (PREFIX.isEmpty()) return true;
    String path = u.getPath();
    // With PREFIX "/app" the path must start with "/app/": "/app/web/a.html" matches, while "/app"
    // alone and "/apps/x" do not.
    return path != null && path.startsWith(PREFIX + "/");
  }

  private static boolean allowed(Uri u) {
    // Navigation uses the same test as asset serving, so any URL the WebView may load is also one
    // it is served from assets.
    return isAppUrl(u);
  }

  /** Hardware capabilities are granted to any path of the app origin. */
  private static boolean originAllowed(Uri u) {
    return u != null && ORIGIN.equals(originOf(u));
  }

  /** localhost, 127.0.0.1 or a private IPv4 address (10/8, 172.16/12, 192.168/16). */
  static boolean isLanHost(String host) {
    if (host == null) return false;
    if (host.equals("localhost") || host.equals("127.0.0.1")) return true;
    String[] parts = host.split("\\.");
    if (parts.length != 4) return false;
    int first, second;
    try {
      first = Integer.parseInt(parts[0]);
      second = Integer.parseInt(parts[1]);
      Integer.parseInt(parts[2]);
      Integer.parseInt(parts[3]);
    } catch (NumberFormatException e) {
      return false;
    }
    return first == 10 || (first == 192 && second == 168)
        || (first == 172 && second >= 16 && second <= 31);
  }

  // ---- in-app serving from bundled assets -----------------------------

  private WebResourceResponse serve(Uri u) {
    // The work lives in the static serveAsset so other classes can serve assets from any Context.
    return serveAsset(this, u);
  }

  /**
   * Map an allowed app URL to an asset and return the response, or a 404 for
   * an unknown app path.
   *
   * <p>Only the app's own web tree and the shared asset folder are served, so
   * a bad path cannot reach other APK assets. Responses are sent no-store.
   */
  static WebResourceResponse serveAsset(Context ctx, Uri u) {
    String path = u.getPath();
    if (path == null) path = "";
    // Reject any traversal attempt outright.
    if (path.contains("..") || path.contains("//")) return plain(404, "Not Found");

    final String asset;
    // With PREFIX "/app" the else branch runs.
    if (PREFIX.isEmpty()) {
      if (path.isEmpty() || path.equals("/")) path = "/index.html";
      if (path.startsWith("/shared/")) asset = path.substring(1);
      else asset = "web" + path;
    } else {
      // Example: "/app/web/index.html" maps to asset "web/index.html" and "/app/shared/logo.png"
      // to "shared/logo.png"; "/app/other/x" gets 404.
      String rel = path.startsWith(PREFIX + "/")
          ? path.substring(PREFIX.length()) // "/web/..." or "/shared/..."
          : "";
      // Only the app tree or the shared asset folder; never other assets.
      if (!(rel.startsWith("/web/") || rel.startsWith("/shared/"))) {
        return plain(404, "Not Found");
      }
      asset = rel.substring(1); // drop leading slash
    }

    try {
      // A missing asset makes open throw IOException, which becomes the 404 below. The open stream
      // is handed to the WebView, which reads the body from it.
      InputStream in = ctx.getAssets().open(asset);
      String mime = mime(asset);
      // A charset is given only for text-like types; binary assets get null.
      boolean text = mime.startsWith("text/") || mime.equals("application/json")
          || mime.equals("image/svg+xml");
      Map<String, String> headers = new HashMap<>();
      headers.put("Cache-Control", "no-store");
      headers.put("X-Content-Type-Options", "nosniff");
      return new WebResourceResponse(mime, text ? "UTF-8" : null, 200, "OK",
          headers, in);
    } catch (IOException e) {
      return plain(404, "Not Found");
    }
  }

  // Package-visible wrappers around the private response-path helpers.
  static WebResourceResponse plainResponse(int code, String reason) {
    return plain(code, reason);
  }

  static boolean isAppAsset(Uri u) {
    return isAppUrl(u);
  }

  static boolean allowedUrl(Uri u) {
    return allowed(u);
  }

  /**
   * The response carries a status code and reason phrase but no body stream.
   */
  private static WebResourceResponse plain(int code, String msg) {
    return new WebResourceResponse("text/plain", "UTF-8", code, msg,
        new HashMap<>(), null);
  }

  /**
   * Chooses by lowercased extension, so "A.PNG" is image/png; an unknown extension gives
   * application/octet-stream, which the nosniff header keeps the WebView from reinterpreting.
   */
  private static String mime(String p) {
    String l = p.toLowerCase();
    if (l.endsWith(".html")) return "text/html";
    if (l.endsWith(".js") || l.endsWith(".mjs")) return "text/javascript";
    if (l.endsWith(".css")) return "text/css";
    if (l.endsWith(".json")) return "application/json";
    if (l.endsWith(".png")) return "image/png";
    if (l.endsWith(".webp")) return "image/webp";
    if (l.endsWith(".jpg") || l.endsWith(".jpeg")) return "image/jpeg";
    if (l.endsWith(".svg")) return "image/svg+xml";
    if (l.endsWith(".woff2")) return "font/woff2";
    if (l.endsWith(".ico")) return "image/x-icon";
    return "application/octet-stream";
  }

  // ---- file chooser ---------------------------------------------------

  // Drop camera temp files older than 30 minutes.
  private static void tidyCamera(File dir) {
    File[] old = dir.listFiles();
    // listFiles returns null when the directory is missing or unreadable, and then there is
    // nothing to prune.
    if (old == null) return;
    // 30 × 60 × 1000 = 1,800,000 ms; any file last modified before now minus that is deleted.
    long cut = System.currentTimeMillis() - 30 * 60 * 1000L;
    for (File o : old) {
      if (o.lastModified() < cut) o.delete();
    }
  }

  @Override
  protected void onActivityResult(int req, int result, Intent data) {
    super.onActivityResult(req, result, data);
    if (req == REQ_CAMERA) {
      // Success requires RESULT_OK and a capture file with content, so an empty file left by a
      // cancelled shot counts as failure and is deleted.
      boolean ok = result == RESULT_OK && captureUri != null
          && captureFile != null && captureFile.length() > 0;
      if (!ok && captureFile != null) captureFile.delete();
      // Activity-recreation recovery: the WebView lost its callback. Park the
      // capture; the page pulls it through takePendingPhoto().
      if (files == null && ok) {
        pendingCapture = captureFile;
        files = null; captureUri = null; captureFile = null;
        return;
      }
      // The page receives the content URI of the shot, or null on failure; all capture fields are
      // cleared either way.
      if (files != null) files.onReceiveValue(ok ? new Uri[] { captureUri } : null);
      files = null;
      captureUri = null;
      captureFile = null;
      return;
    }
    // Results for other request codes, or with no callback waiting, are ignored.
    if (req != REQ_FILE || files == null) return;
    Uri[] out;
    // Multi-select picks come back as ClipData; carry up to 9 items.
    if (result == Activity.RESULT_OK && data != null
        && data.getClipData() != null && data.getClipData().getItemCount() > 0) {
      int n = Math.min(9, data.getClipData().getItemCount());
      out = new Uri[n];
      for (int i = 0; i < n; i++) out[i] = data.getClipData().getItemAt(i).getUri();
    } else {
      // parseResult covers the single-pick data URI and a cancel, which yields null.
      out = WebChromeClient.FileChooserParams.parseResult(result, data);
    }
    files.onReceiveValue(out);
    files = null;
  }

  @Override
  public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
    super.onRequestPermissionsResult(req, perms, results);
    // PushHooks.REQ_NOTIFY is answered only by waking the page's push handling.
    if (req == PushHooks.REQ_NOTIFY) {
      // The push permission answer arrived: wake the page's push handling.
      pushWake();
      return;
    }
    if (req == REQ_ALBUM) {
      if (album != null) {
        // Granted only when the first result is PERMISSION_GRANTED; an empty array, as after a
        // dismissed dialog, counts as denied.
        album.onPermission(results != null && results.length > 0
            && results[0] == PackageManager.PERMISSION_GRANTED);
      }
      return;
    }
    if (req != REQ_GEO || geoCallback == null) return;
    // The answer is read from hasLocation rather than the results array, so granting only coarse
    // location is enough.
    geoCallback.invoke(geoOrigin, hasLocation(), false);
    geoCallback = null;
    geoOrigin = null;
  }

  private boolean hasLocation() {
    return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
        || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  @Override
  public void onBackPressed() {
    // Ask the page first: it owns an in-app history. Anything but a "true"
    // answer moves the task to the background.
    if (web == null) {
      moveTaskToBack(true);
      return;
    }
    // The hook's value comes back as JSON text: "true" only when it returns truthy. A missing or
    // throwing hook gives "false", and the task is moved to the background without finishing the
    // activity, so the page state is kept.
    web.evaluateJavascript(
        "(function(){try{return !!(window.__appbBack&&window.__appbBack());}"
            + "catch(e){return false;}})()",
        new ValueCallback<String>() {
          @Override
          public void onReceiveValue(String v) {
            if (!"true".equals(v)) moveTaskToBack(true);
          }
        });
  }

  /** True while the activity is resumed. */
  static volatile boolean foreground;

  @Override
  protected void onResume() {
    super.onResume();
    // The fold watcher restarts and a push wake goes to the page on every resume, not only the
    // first.
    if (fold != null) fold.start();
    foreground = true;
    AppUpdates.resumed(this);
    pushWake();
  }

  @Override
  public void onConfigurationChanged(Configuration cfg) {
    super.onConfigurationChanged(cfg);
    if (web != null) {
      // Text follows the system font scale live; re-detect the fold after the
      // change (delayed).
      web.getSettings().setTextZoom(Math.round(cfg.fontScale * 100f));
      boolean night = systemNight();
      if (night != lastNight) {
        lastNight = night;
        web.evaluateJavascript(
            "window.__appbSysTheme&&window.__appbSysTheme(" + night + ")", null);
      }
      applyBars();
      // Requests a fresh insets pass, so the listener pads the container for the new size or
      // orientation.
      container.requestApplyInsets();
      if (fold != null) {
        // Fold is checked again inside the delayed task because onDestroy may have nulled it
        // within the 300 ms.
        container.postDelayed(() -> { if (fold != null) fold.refresh(); }, 300L);
      }
    }
  }

  @Override
  protected void onPause() {
    // Cleared before the outbox check. While the pending flag armed by scheduleOutbox is set,
    // every pause schedules the job again.
    foreground = false;
    // An armed deferred-sync flag means the page still holds un-sent work;
    // hand it to the background job.
    if (OutboxJob.prefs(this).getBoolean("pending", false)) {
      OutboxJob.schedule(this);
    }
    if (fold != null) fold.pause();
    // The recorder is told the activity is leaving the foreground before the superclass pause
    // runs.
    if (voice != null) voice.background();
    super.onPause();
  }

  /** Wake events dispatched to the page: business changes and push changes. */
  void businessWake() { signalPush("zh-business-wake"); }

  void pushWake() { signalPush("zh-push-wake"); }

  /**
   * Posted to the UI thread because callers may be off it; skipped once the WebView is gone or the
   * activity is destroyed. The page receives a plain window Event of this name.
   */
  private void signalPush(String kind) {
    runOnUiThread(() -> {
      if (web != null && !isDestroyed()) {
        web.evaluateJavascript(
            "window.dispatchEvent(new Event('" + kind + "'))", null);
      }
    });
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent keeps getIntent returning the newest intent after this point.
    setIntent(intent);
    PushHooks.opened(this, intent);
  }

  @Override
  protected void onDestroy() {
    PushHooks.detach(this);
    if (fold != null) {
      fold.destroy();
      fold = null;
    }
    if (voice != null) {
      voice.cancel();
    }
    if (web != null) {
      // The WebView is detached before stopLoading and destroy; nulling the field makes every
      // later posted task that checks web skip its work.
      container.removeView(web);
      web.stopLoading();
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    // The camera file path is saved so a recreated activity can rebuild captureFile and captureUri
    // and still handle the camera result.
    if (captureFile != null) out.putString("appb.capture", captureFile.getAbsolutePath());
    if (web != null) web.saveState(out);
  }

  /**
   * Plain pass-through to AppUpdates for the page; each method runs on the bridge thread and
   * returns AppUpdates' result unchanged.
   */
  private final class UpdateBridge {
    @JavascriptInterface
    public String build() {
      return AppUpdates.build(MainActivity.this);
    }

    @JavascriptInterface
    public String state() {
      return AppUpdates.state(MainActivity.this);
    }

    @JavascriptInterface
    public String download(String json) {
      return AppUpdates.download(MainActivity.this, json);
    }

    @JavascriptInterface
    public void cancel() {
      AppUpdates.cancel();
    }

    @JavascriptInterface
    public void install() {
      AppUpdates.install(MainActivity.this);
    }
  }

  // ---- page session bridge --------------------------------------------
  // Origin-bound: each secret is stored under and handed back only to the
  // origin of the current page.

  private final class SessionBridge {
    /**
     * One store shared by all origins, keyed by the full origin string taken from pageOrigin.
     */
    private SharedPreferences prefs() {
      return getSharedPreferences("appb-session", MODE_PRIVATE);
    }

    @JavascriptInterface
    public synchronized String readSession() {
      // pageOrigin is read once, so a page change during the call cannot split the read across two
      // origins.
      String origin = pageOrigin;
      if (origin.isEmpty()) return null;
      String secret = prefs().getString(origin, null);
      // Migration from the older store: commit-then-delete, so a failed
      // commit re-presents on the next read.
      if (secret == null && origin.equals(ORIGIN)) {
        SharedPreferences legacy = getSharedPreferences("durable-session", MODE_PRIVATE);
        String s = legacy.getString(ORIGIN, null);
        // A legacy value is moved only if it is 1 to 512 URL-safe base64 characters and the commit
        // reports success; only then is the old entry removed and the push registration
        // invalidated.
        if (s != null && s.matches("[A-Za-z0-9_-]{1,512}")
            && prefs().edit().putString(origin, s).commit()) {
          PushHooks.invalidate(MainActivity.this);
          legacy.edit().remove(ORIGIN).apply();
          secret = s;
        }
      }
      return secret;
    }

    @JavascriptInterface
    public synchronized boolean writeSession(String secret) {
      String origin = pageOrigin;
      if (origin.isEmpty()) return false;
      // 0 to 512 characters of A–Z, a–z, 0–9, '_' and '-'. Example: "" is accepted and stored,
      // while a value containing '+' or '=' returns false.
      if (secret != null && secret.matches("[A-Za-z0-9_-]{0,512}")) {
        // Only a changed value invalidates the push registration.
        if (!secret.equals(prefs().getString(origin, ""))) {
          PushHooks.invalidate(MainActivity.this);
        }
        return prefs().edit().putString(origin, secret).commit();
      }
      return false;
    }
  }

  // ---- album bridge ---------------------------------------------------
  // Base64 chunks arrive from the page, accumulate in one cache temp file,
  // and leave through MediaStore, the Downloads folder or the share sheet,
  // so large files never cross the bridge as a single long string.

  private final class AlbumBridge {
    // Hard cap on decoded bytes.
    private static final long MAX_BYTES = 40L * 1024 * 1024;

    /**
     * One upload in progress (tmp, out, token, name, mime, written) plus one finished file parked
     * while the storage permission is asked (the wait fields).
     */
    private File tmp, waitFile;
    private OutputStream out;
    private String token = "", name = "", mime = "",
        waitName = "", waitMime = "", waitToken = "";
    private long written, waitSize;

    @JavascriptInterface
    public synchronized String begin(String fileName, String mimeType, int byteLen) {
      // A new begin discards any upload still in progress along with its temp file.
      reset();
      if (!"image/jpeg".equals(mimeType)
          && !"image/png".equals(mimeType)
          && !"image/webp".equals(mimeType)
          && !"text/csv".equals(mimeType)) {
        return "";
      }
      // MAX_BYTES is 40 × 1024 × 1024 = 41,943,040. The declared length must lie between 1 and
      // that value.
      if (byteLen <= 0 || byteLen > MAX_BYTES) return "";
      // Path separators, reserved characters and control characters are removed. Example:
      // "a/b:c.jpg" becomes "abc.jpg"; an empty result or one over 80 characters becomes
      // "fieldwork-<millis>".
      String safe = fileName == null ? "" : fileName.replaceAll(
          "[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
      if (safe.isEmpty() || safe.length() > 80) safe = "fieldwork-" + System.currentTimeMillis();
      try {
        tmp = File.createTempFile("album-", ".part", getCacheDir());
        out = new FileOutputStream(tmp);
      } catch (IOException e) {
        reset();
        return "";
      }
      name = safe;
      mime = mimeType;
      written = 0;
      // The token is two hex numbers run together; chunk, end, endShare and cancel act only for
      // the caller that presents it.
      token = Long.toHexString(System.nanoTime())
          + Long.toHexString(Double.doubleToLongBits(Math.random()));
      return token;
    }

    @JavascriptInterface
    public synchronized boolean chunk(String handle, String b64) {
      if (out == null || handle == null || !handle.equals(token) || b64 == null) {
        return false;
      }
      try {
        // Decoded bytes are counted before they are written, so the cap holds. Example: 30 MiB
        // already written plus a 12 MiB chunk is 42 MiB, over the cap, so the upload is dropped
        // and false returned. Malformed base64 throws and also resets.
        byte[] b = Base64.decode(b64, Base64.DEFAULT);
        written += b.length;
        if (written > MAX_BYTES) {
          reset();
          return false;
        }
        out.write(b);
        return true;
      } catch (Exception e) {
        reset();
        return false;
      }
    }

    @JavascriptInterface
    public synchronized void end(String handle) {
      if (out == null || handle == null || !handle.equals(token)) {
        // Without a matching open upload the page is told the save failed, using the handle it
        // sent.
        tell(handle, false, "保存没有完成，请再试一次");
        return;
      }
      File f = tmp;
      String nm = name, mm = mime, tk = token;
      long total = written;
      try { out.close(); } catch (IOException ignored) {}
      // The upload slot is freed before saving, so the page can begin another file while this one
      // is stored.
      out = null; tmp = null; token = "";
      // Below API 29 writing shared storage needs WRITE_EXTERNAL_STORAGE; without it the finished
      // file is parked and onPermission resumes the save.
      if (Build.VERSION.SDK_INT < 29
          && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {
        // Park the finished file and ask for the storage permission.
        dropWaiting("保存没有完成，请再试一次");
        waitFile = f; waitName = nm; waitMime = mm; waitToken = tk; waitSize = total;
        runOnUiThread(() -> requestPermissions(
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQ_ALBUM));
        return;
      }
      store(f, nm, mm, tk, total);
    }

    // Hands the page a capture parked after an activity recreation, as
    // base64 (up to 10 MB); the file is deleted either way.
    @JavascriptInterface
    public synchronized String takePendingPhoto() {
      File f = pendingCapture;
      pendingCapture = null;
      // MAX_BYTES / 4 is 10,485,760 bytes; a missing, empty or larger file returns "" and is
      // deleted.
      if (f == null || !f.isFile() || f.length() <= 0 || f.length() > MAX_BYTES / 4) {
        if (f != null) f.delete();
        return "";
      }
      try (FileInputStream in = new FileInputStream(f)) {
        byte[] buf = new byte[(int) f.length()];
        int n = 0, r;
        while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) n += r;
        return Base64.encodeToString(buf, 0, n, Base64.NO_WRAP);
      } catch (IOException e) {
        return "";
      } finally {
        f.delete();
      }
    }

    // Share: same bounded chunk path, then the OS share sheet with a content:// file
    // staged in the cache share/ dir under its own type, pruned to the last day.
    @JavascriptInterface
    public synchronized void endShare(String handle) {
      if (out == null || handle == null || !handle.equals(token)) {
        tell(handle, false, "分享没有完成，请再试一次");
        return;
      }
      File f = tmp;
      String mm = mime, tk = token;
      long total = written;
      try { out.close(); } catch (IOException ignored) {}
      out = null; tmp = null; token = "";
      File dir = new File(getCacheDir(), "share");
      //noinspection ResultOfMethodCallIgnored
      dir.mkdirs();
      File[] old = dir.listFiles();
      if (old != null) {
        // 86,400,000 ms is one day; older staged shares are deleted before each new one.
        for (File o : old) if (System.currentTimeMillis() - o.lastModified() > 86400000L) o.delete();
      }
      File dst = new File(dir, "share-" + System.currentTimeMillis()
          + ("image/png".equals(mm) ? ".png" : "image/webp".equals(mm) ? ".webp"
          : "text/csv".equals(mm) ? ".csv" : ".jpg"));
      // An empty upload, or a rename that fails, deletes the temp file and reports failure to the
      // page.
      if (total <= 0 || !f.renameTo(dst)) {
        f.delete();
        tell(tk, false, "分享没有完成，请再试一次");
        return;
      }
      runOnUiThread(() -> {
        try {
          Uri u = Uri.parse("content://" + getPackageName() + ".share/" + dst.getName());
          Intent send = new Intent(Intent.ACTION_SEND)
              .setType(mm)
              .putExtra(Intent.EXTRA_STREAM, u)
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          Intent chooser = Intent.createChooser(send, "分享到");
          chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          startActivity(chooser);
          tell(tk, true, "已打开分享");
        } catch (Exception e) {
          tell(tk, false, "这台手机暂时不能分享");
        }
      });
    }

    private void store(File f, String nm, String mm, String tk, long total) {
      // Copying runs on a new thread so the bridge call returns at once; the temp file is deleted
      // whether or not the save worked, and the page is told the result.
      new Thread(() -> {
        boolean csv = "text/csv".equals(mm);
        boolean ok = total > 0
            && (csv ? saveToDownloads(f, nm, mm) : saveToAlbum(f, nm, mm));
        f.delete();
        tell(tk, ok, ok
            ? (csv ? "已存进手机的“下载”文件夹" : "已保存到手机相册")
            : "保存没有完成，请再试一次");
      }).start();
    }

    /**
     * Fails and deletes the parked file and clears every wait field, so a later permission answer
     * finds nothing to resume.
     */
    private void dropWaiting(String msg) {
      if (waitFile == null) return;
      waitFile.delete(); // discard the parked file
      tell(waitToken, false, msg);
      waitFile = null; waitName = ""; waitMime = ""; waitToken = ""; waitSize = 0;
    }

    // Activity callback for the legacy (< API 29) storage permission ask.
    synchronized void onPermission(boolean granted) {
      if (waitFile == null) return;
      if (!granted) {
        // When the OS no longer shows the prompt, point the page at settings.
        boolean dead = !shouldShowRequestPermissionRationale(
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dropWaiting(dead ? "SETTINGS:存储权限已关闭，请在手机设置里打开后再保存"
            : "需要存储权限才能保存，请再点一次保存并选择允许");
        return;
      }
      File f = waitFile;
      String nm = waitName, mm = waitMime, tk = waitToken;
      long total = waitSize;
      // The wait fields are cleared before store starts, so a repeated permission answer cannot
      // save the file twice.
      waitFile = null; waitName = ""; waitMime = ""; waitToken = ""; waitSize = 0;
      store(f, nm, mm, tk, total);
    }

    @JavascriptInterface
    public synchronized void cancel(String handle) {
      // Only the holder of the current token can cancel; anything else leaves the upload alone.
      if (handle == null || !handle.equals(token)) return;
      reset();
    }

    private void reset() {
      if (out != null) {
        try { out.close(); } catch (IOException ignored) {}
      }
      // Closes the stream before deleting the temp file and clears every upload field, leaving the
      // slot ready for a new begin.
      if (tmp != null) tmp.delete();
      out = null; tmp = null; token = ""; name = ""; mime = ""; written = 0;
    }

    // Pre-Q: shared-storage write through an explicit file plus a
    // media-store registration, so the image shows up in gallery apps.
    private boolean saveLegacy(File src, String nm, String mm) {
      File dir = new File(Environment.getExternalStoragePublicDirectory(
          Environment.DIRECTORY_PICTURES), "Fieldwork");
      if (!dir.isDirectory() && !dir.mkdirs()) return false;
      String base = nm, ext = "";
      int dot = nm.lastIndexOf('.');
      // dot > 0 keeps a leading-dot name whole as the base. Example: "a.jpg" becomes "a-1.jpg",
      // then "a-2.jpg", up to "a-999.jpg" before giving up.
      if (dot > 0) { base = nm.substring(0, dot); ext = nm.substring(dot); }
      File dst = new File(dir, nm);
      for (int i = 1; dst.exists() && i < 1000; i++) {
        dst = new File(dir, base + "-" + i + ext); // never overwrite an existing file
      }
      if (dst.exists()) return false;
      try (FileInputStream in = new FileInputStream(src);
           FileOutputStream copy = new FileOutputStream(dst)) {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) copy.write(buf, 0, n);
      } catch (Exception e) {
        dst.delete();
        return false;
      }
      try {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, dst.getName());
        v.put(MediaStore.MediaColumns.MIME_TYPE, mm);
        // The row points the media index at the copied file's path, so gallery apps list it.
        v.put(MediaStore.MediaColumns.DATA, dst.getAbsolutePath());
        v.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
        if (getContentResolver().insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v) == null) {
          throw new IOException("album register failed");
        }
      } catch (Exception e) {
        // The file is real even if the gallery index is slow to learn it.
        MediaScannerConnection.scanFile(MainActivity.this,
            new String[] { dst.getAbsolutePath() }, new String[] { mm }, null);
      }
      return true;
    }

    // CSV exports go into the shared Downloads collection, where the file
    // manager can reach them.
    private boolean saveToDownloads(File src, String nm, String mm) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        // Pre-Q: plain file write into the public Download folder.
        try {
          File dir = new File(Environment.getExternalStoragePublicDirectory(
              Environment.DIRECTORY_DOWNLOADS), "田野助手");
          //noinspection ResultOfMethodCallIgnored
          dir.mkdirs();
          File dst = new File(dir, nm);
          try (FileOutputStream fo = new FileOutputStream(dst);
               FileInputStream in = new FileInputStream(src)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) fo.write(buf, 0, n);
          }
          return true;
        } catch (Exception e) {
          return false;
        }
      }
      try {
        ContentResolver cr = getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, nm);
        v.put(MediaStore.MediaColumns.MIME_TYPE, mm);
        v.put(MediaStore.MediaColumns.RELATIVE_PATH,
            Environment.DIRECTORY_DOWNLOADS + "/田野助手");
        // IS_PENDING 1 hides the new row until the bytes are written; setting it to 0 afterwards
        // publishes the file.
        v.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri item = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
        if (item == null) return false;
        try (OutputStream o = cr.openOutputStream(item);
             FileInputStream in = new FileInputStream(src)) {
          // With no output stream the empty row is deleted so no blank entry is left in Downloads.
          if (o == null) {
            cr.delete(item, null, null);
            return false;
          }
          byte[] buf = new byte[65536];
          int n;
          while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
        }
        ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        cr.update(item, done, null, null);
        return true;
      } catch (Exception e) {
        return false;
      }
    }

    private boolean saveToAlbum(File src, String nm, String mm) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        return saveLegacy(src, nm, mm);
      }
      ContentResolver cr = getContentResolver();
      ContentValues v = new ContentValues();
      v.put(MediaStore.MediaColumns.DISPLAY_NAME, nm);
      v.put(MediaStore.MediaColumns.MIME_TYPE, mm);
      v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES
          + "/Fieldwork");
      v.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
      // Pending while bytes are copied; any failure after the insert deletes the row, so the album
      // never shows a half-written image.
      v.put(MediaStore.MediaColumns.IS_PENDING, 1);
      Uri item = null;
      try {
        item = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        if (item == null) return false;
        try (OutputStream o = cr.openOutputStream(item);
             FileInputStream in = new FileInputStream(src)) {
          if (o == null) throw new IOException("album unavailable");
          byte[] buf = new byte[65536];
          int n;
          while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
        }
        ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        cr.update(item, done, null, null);
        return true;
      } catch (Exception e) {
        if (item != null) try { cr.delete(item, null, null); } catch (Exception ignored) {}
        return false;
      }
    }

    private void tell(String handle, boolean ok, String msg) {
      runOnUiThread(() -> {
        if (web == null) return;
        // Only hex characters are kept, so the handle cannot leave its quoted string; real tokens
        // are hex already and pass through unchanged.
        String h = handle == null ? "" : handle.replaceAll("[^0-9a-fA-F]", "");
        web.evaluateJavascript("(function(){try{window.__appbSaved&&window.__appbSaved('"
            + h + "'," + ok + ",'" + msg + "');}catch(e){}})()", null);
      });
    }
  }

  // ---- voice draft bridge ---------------------------------------------

  private final class VoiceBridge {
    @JavascriptInterface
    public void start(String id) {
      // Each call is posted to the UI thread, where the recorder is used; nothing happens once the
      // recorder field is null.
      runOnUiThread(() -> {
        if (voice != null) voice.start(id);
      });
    }

    @JavascriptInterface
    public void finish(String id) {
      runOnUiThread(() -> {
        if (voice != null) voice.finish(id);
      });
    }

    @JavascriptInterface
    public void cancel() {
      runOnUiThread(() -> {
        if (voice != null) voice.cancel();
      });
    }
  }

  // ---- shell bridge ---------------------------------------------------

  private final class ShellBridge {
    /**
     * The page asks the shell for the fold source; a refresh is queued on the
     * UI thread and the current source is answered right away.
     */
    @JavascriptInterface
    public String foldSource() {
      // The refresh is posted, so the value returned is the source from before that refresh runs.
      runOnUiThread(() -> {
        if (fold != null) fold.refresh();
      });
      return fold == null ? "none" : fold.source();
    }

    /** Arm (or refresh) the OS-deferred sync for the page the user is on. */
    @JavascriptInterface
    public void scheduleOutbox() {
      String url = pageUrl;
      // Nothing is armed while the user is off the app pages. The URL and the pending flag are
      // stored together, and onPause reschedules while the flag stays set.
      if (url.isEmpty()) return;
      OutboxJob.prefs(MainActivity.this).edit()
          .putString("url", url)
          .putBoolean("pending", true)
          .apply();
      OutboxJob.schedule(MainActivity.this);
    }

    /** The page drained its outbox: retire the deferral. */
    @JavascriptInterface
    public void cancelOutbox() {
      // Clearing the flag stops onPause from rescheduling, and the job already scheduled is
      // cancelled.
      OutboxJob.prefs(MainActivity.this).edit()
          .putBoolean("pending", false)
          .apply();
      OutboxJob.cancel(MainActivity.this);
    }

    /** The page reports the web mark rect (css px) to end the splash on. */
    @JavascriptInterface
    public void splashDone(String rectList) {
      // Hops to the UI thread; endSplash's own guard makes every report after the first do
      // nothing.
      runOnUiThread(() -> endSplash(rectList));
    }

    /** Crash log of the last process, handed over once. */
    @JavascriptInterface
    public String takeCrash() {
      File f = new File(MainActivity.this.getFilesDir(), "crash.json");
      // Anything over 4096 bytes, or a missing file, returns "" and is deleted, so the page
      // receives a record at most once.
      if (!f.isFile() || f.length() > 4096) {
        f.delete();
        return "";
      }
      try {
        byte[] b = Files.readAllBytes(f.toPath());
        f.delete();
        return new String(b, "UTF-8");
      } catch (Exception e) {
        f.delete();
        return "";
      }
    }

    /** System night state, for the page's system-mode resolver. */
    @JavascriptInterface
    public boolean systemDark() {
      return systemNight();
    }

    /** The page's resolved theme drives the bar colors and icons. */
    @JavascriptInterface
    public void setBars(boolean dark) {
      // Persisted so the next cold start uses it from the first frame.
      getSharedPreferences("appb-theme", MODE_PRIVATE).edit()
          .putString("bars", dark ? "dark" : "light").apply();
      runOnUiThread(() -> {
        if (web != null) applyBars();
      });
    }

    /** Open this app's system settings page. */
    @JavascriptInterface
    public void openAppSettings() {
      runOnUiThread(() -> {
        try {
          Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.fromParts("package", getPackageName(), null));
          // NEW_TASK opens the settings screen as its own task.
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(i);
        } catch (Exception ignored) {}
      });
    }

    /** Haptic feedback for a user press. */
    @JavascriptInterface
    public void haptic() {
      runOnUiThread(() -> {
        if (web == null) return;
        // API 30 and later use the CONFIRM effect; older versions fall back to VIRTUAL_KEY.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.VIRTUAL_KEY;
        web.performHapticFeedback(type);
      });
    }
  }
}
