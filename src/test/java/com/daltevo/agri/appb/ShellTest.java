/*
 * Tests the activity shell. It loads the start page with six named bridges attached and covers it
 * with a SplashView. The cover leaves on splashDone or by itself after a delay. Page requests and
 * the system theme set the bar and background colours, and night mode and font scale reach the
 * page. An uncaught exception is saved for the page to take once. Back goes to the page first, and
 * the shell can open app settings and play haptics.
 */
package com.daltevo.agri.appb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** Start, splash, theme and bars, crash log, back, settings and haptics. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Finds the splash among the decor view's direct children, or returns null once it has been
     * removed.
     */
    private static SplashView cover(App app) {
        ViewGroup decor = (ViewGroup) app.activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof SplashView) return (SplashView) decor.getChildAt(i);
        }
        return null;
    }

    @Test
    public void launcherStartsTheShellOnTheStartPageUnderTheCover() {
        App app = App.start();
        assertEquals("https://app.fieldwork.example/app/web/index.html", app.shadow().getLastLoadedUrl());
        for (String bridge : new String[]{"AppBNative", "AppBUpdate", "ZHNative", "AppBShell", "AppBVoice", "ZHPush"}) {
            assertTrue(bridge, app.shadow().getJavascriptInterface(bridge) != null);
        }
        SplashView cover = cover(app);
        Canvas canvas = new Canvas();
        // The cover is laid out at 200 by 400 so its first drawn rect can be checked for the cover
        // colour and the full 400 px height.
        cover.layout(0, 0, 200, 400);
        cover.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        assertEquals(0xFF11241A, drawn.getDrawnRect(0).paint.getColor());
        assertEquals(400, drawn.getDrawnRect(0).rect.height(), 0);
    }

    @Test
    public void splashExitsOntoTheMarkOnceAndTheBarsTakeThePageColours() {
        App app = App.start();
        SplashView cover = cover(app);
        // The argument gives the mark's bounds as comma-separated "x,y,w,h", and the cover exits
        // onto that mark.
        app.call("AppBShell", "splashDone", "120,300,96,96");
        App.idle();
        assertTrue(cover.exiting());
        // One second of looper time lets the exit finish and detach the view.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(cover(app));
        assertNull(cover.getParent());
        // After the splash, the decor takes the page's light colour, and the light-status-bar flag
        // gives dark status icons.
        assertEquals(0xFFEEF0EA, ((ColorDrawable) app.activity.getWindow().getDecorView().getBackground()).getColor());
        int flags = app.activity.getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        // A second splashDone finds no cover and adds none back.
        app.call("AppBShell", "splashDone", "1,1,1,1");
        App.idle();
        assertNull(cover(app));
    }

    @Test
    public void splashLeavesByItselfAfterFourSeconds() {
        App app = App.start();
        // With no splashDone at all, five seconds of looper time are enough for the cover to
        // remove itself.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(cover(app));
    }

    @Test
    public void barsFollowThePageThemeAndNightAndFontScaleReachThePage() {
        App app = App.start();
        // setBars(true) gives the WebView's parent the dark background colour.
        app.call("AppBShell", "setBars", true);
        App.idle();
        assertEquals(0xFF0F1713, ((ColorDrawable) ((View) app.web.getParent()).getBackground()).getColor());
        assertFalse((Boolean) app.call("AppBShell", "systemDark"));
        RuntimeEnvironment.setQualifiers("+night");
        RuntimeEnvironment.setFontScale(1.3f);
        Configuration night = app.activity.getResources().getConfiguration();
        // Night mode and font scale 1.3 reach the activity through configurationChange. The text
        // zoom becomes 130 (1.3 × 100), and the page is told the system theme is dark.
        app.controller.configurationChange(night);
        assertEquals(130, app.web.getSettings().getTextZoom());
        assertEquals("window.__appbSysTheme&&window.__appbSysTheme(true)", app.lastJs());
        assertTrue((Boolean) app.call("AppBShell", "systemDark"));
    }

    @Test
    public void uncaughtExceptionIsHandedToThePageOnce() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        App app = App.start();
        IllegalStateException crash = new IllegalStateException();
        // The first frame is a platform one. The expected "at" value comes from the app frame,
        // written as simple class name, method and line.
        crash.setStackTrace(new StackTraceElement[]{
                new StackTraceElement("java.lang.Thread", "run", "Thread.java", 1),
                new StackTraceElement("com.daltevo.agri.appb.MainActivity", "onCreate", "MainActivity.java", 42)});
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        } catch (RuntimeException passedOn) {
            // The previous handler runs after the file is written.
        } finally {
            // Restoring the earlier handler keeps the shell's handler from staying installed for
            // later tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        JSONObject log = new JSONObject((String) app.call("AppBShell", "takeCrash"));
        // With no exception message, "msg" holds the simple class name.
        assertEquals("IllegalStateException", log.getString("msg"));
        assertEquals("MainActivity.onCreate:42", log.getString("at"));
        // takeCrash empties itself: a second call returns "" and crash.json is deleted.
        assertEquals("", app.call("AppBShell", "takeCrash"));
        assertFalse(new File(app.activity.getFilesDir(), "crash.json").exists());
    }

    @Test
    public void backAsksThePageFirst() {
        App app = App.start();
        // Back first evaluates window.__appbBack in the page. An answer of "true" means the page
        // handled it and the task stays; "false" moves the task to the back.
        app.activity.onBackPressed();
        assertTrue(app.lastJs().contains("window.__appbBack"));
        app.shadow().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(app.activity).isTaskMovedToBack());
        app.activity.onBackPressed();
        app.shadow().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
    }

    @Test
    public void appSettingsOpenAndHapticsPlay() {
        App app = App.start();
        app.call("AppBShell", "openAppSettings");
        app.call("AppBShell", "haptic");
        // Both bridge calls post work to the main looper, so it is idled before the checks.
        App.idle();
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent opens this package's details page through a "package:" URI.
        assertEquals("package:" + app.activity.getPackageName(), settings.getDataString());
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(app.web).lastHapticFeedbackPerformed());
    }
}
