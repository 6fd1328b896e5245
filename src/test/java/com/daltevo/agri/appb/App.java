/*
 * Test helper that builds MainActivity with Robolectric from the launch intent the package manager
 * reports, runs its setup and drains the main looper, then takes the page's WebView out of the
 * view tree. Tests drive the page through the WebView's shadow: call invokes a registered bridge
 * object by reflection, fetch asks the WebView's own client to answer a request, and lastJs reads
 * the script the app evaluated last. until polls the main looper so work finished on a background
 * thread can post its result before a test checks it.
 */
package com.daltevo.agri.appb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app the way Android does, from the manifest's launcher, and plays its WebView. */
final class App {
    /**
     * The same controller can be passed to recreate(), then back through started().
     */
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;

    private App(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Depends on the layout: the content view's first child is a ViewGroup whose first child
        // is the WebView, so any other arrangement fails this cast.
        web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launcher() {
        // getLaunchIntentForPackage returns null when the manifest has no launcher activity, and
        // the next line would then throw a NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        try {
            // asSubclass throws a ClassCastException if the launcher class is not a MainActivity.
            Class<? extends MainActivity> type = Class.forName(launch.getComponent().getClassName())
                    .asSubclass(MainActivity.class);
            // The wildcard cast turns the controller for the subtype into one typed for
            // MainActivity; it is unchecked, hence the suppression above.
            return (ActivityController<MainActivity>) (ActivityController<?>) Robolectric.buildActivity(type, launch);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static App start() {
        return started(launcher());
    }

    static App started(ActivityController<MainActivity> controller) {
        // setup() takes the activity through create, start, postCreate, resume and visible.
        controller.setup();
        // Runs whatever the activity posted while starting, such as its first page load.
        idle();
        return new App(controller);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    ShadowWebView shadow() {
        return shadowOf(web);
    }

    /** Calls a bridge method the way the page would: by the interface's name. */
    Object call(String bridge, String method, Object... args) {
        // Null when no interface is registered under that name, which fails at getClass() below.
        Object target = shadow().getJavascriptInterface(bridge);
        for (Method m : target.getClass().getDeclaredMethods()) {
            // Matches by name and argument count only, and the first match wins;
            // getDeclaredMethods also finds methods of private bridge classes.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    // Needed because the bridge classes are private.
                    m.setAccessible(true);
                    // Boxed arguments are unboxed by invoke, so a call like begin(name, mime, 40)
                    // reaches an int parameter.
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // No method with that name takes that many arguments.
        throw new AssertionError(bridge + "." + method);
    }

    /** The page's request for a URL, answered by the WebView's own client. */
    WebResourceResponse fetch(String method, String url) {
        // Only the request hook runs, not shouldOverrideUrlLoading.
        return shadow().getWebViewClient().shouldInterceptRequest(web, request(method, url));
    }

    static WebResourceRequest request(String method, String url) {
        // A fixed main-frame request with a user gesture, no redirect and no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Lets the main looper run until a background thread's work has arrived. */
    static boolean until(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms sleep, so roughly five seconds before giving up.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a caller can assert on the outcome.
        return done.getAsBoolean();
    }

    /**
     * Null until the app has evaluated any script, which is why callers wrap it in String.valueOf.
     */
    String lastJs() {
        return shadow().getLastEvaluatedJavascript();
    }
}
