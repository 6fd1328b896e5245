/*
 * Tests the page's file paths end to end through MainActivity's WebView: the file chooser for
 * images, documents and the camera, a camera result that lands on a recreated activity,
 * CacheFileProvider's URI checks and write modes, and the chunked upload bridge that saves to the
 * album or Downloads or opens the share sheet. Each test starts the app from its launcher and
 * plays the system's part by hand, delivering activity results and registering output streams on
 * the shadow content resolver. Results that are finished off the main thread are waited for with
 * App.until before any assertion.
 */
package com.daltevo.agri.appb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Picking files, taking photos, saving and sharing. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * Small fixed payloads; each test compares them byte for byte after a round trip.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1};

    /**
     * Title, filename hint and createIntent are all null, so the activity has to build its picker
     * intent itself.
     */
    private static WebChromeClient.FileChooserParams params(int mode, boolean capture, String... accept) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /**
     * Records the last value handed to the chooser callback; stays null until the activity
     * answers.
     */
    private static final class Chosen implements ValueCallback<Uri[]> {
        Uri[] value;

        @Override public void onReceiveValue(Uri[] uris) {
            value = uris;
        }
    }

    private static byte[] read(ContentResolver resolver, Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /**
     * Opens the chooser in multiple mode without capture; the intent returned is the chooser
     * wrapper, with the real picker in its EXTRA_INTENT.
     */
    private static ShadowActivity.IntentForResult pick(App app, Chosen chosen, String accept) {
        app.shadow().getWebChromeClient().onShowFileChooser(app.web, chosen,
                params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, false, accept));
        return shadowOf(app.activity).getNextStartedActivityForResult();
    }

    @Test
    public void imagePickerHandsThePageAtMostNinePicks() {
        App app = App.start();
        Chosen chosen = new Chosen();
        ShadowActivity.IntentForResult picker = pick(app, chosen, "image/*");
        Intent inner = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/*", inner.getType());
        assertTrue(inner.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData picks = ClipData.newRawUri("", Uri.parse("content://media/1"));
        // i runs from 2 to 12, so together with the first item the result carries 12 picks.
        for (int i = 2; i <= 12; i++) picks.addItem(new ClipData.Item(Uri.parse("content://media/" + i)));
        Intent result = new Intent();
        result.setClipData(picks);
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        // Of the 12 picks, only the first nine reach the page, in their original order, so the
        // ninth is media/9.
        assertEquals(9, chosen.value.length);
        assertEquals(Uri.parse("content://media/9"), chosen.value[8]);
    }

    /**
     * Even in multiple mode, a document pick adds no EXTRA_ALLOW_MULTIPLE.
     */
    @Test
    public void documentPickerOffersOfficeTypesForOneFile() {
        App app = App.start();
        Chosen chosen = new Chosen();
        ShadowActivity.IntentForResult picker = pick(app, chosen, ".pdf,.xlsx");
        Intent inner = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("*/*", inner.getType());
        assertFalse(inner.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        assertEquals(8, inner.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).length);
        Intent result = new Intent();
        result.setClipData(ClipData.newRawUri("", Uri.parse("content://docs/7")));
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[]{Uri.parse("content://docs/7")}, chosen.value);
    }

    /**
     * One image with capture goes straight to the camera; the shot is then written to its output
     * URI with "w", as a camera app would, through the provider's camera write path.
     */
    private static Intent capture(App app, Chosen chosen) throws Exception {
        app.shadow().getWebChromeClient().onShowFileChooser(app.web, chosen,
                params(WebChromeClient.FileChooserParams.MODE_OPEN, true, "image/*"));
        Intent camera = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream shot = app.activity.getContentResolver().openOutputStream(out, "w")) {
            shot.write(JPEG);
        }
        return camera;
    }

    @Test
    public void cameraShotReachesThePage() throws Exception {
        App app = App.start();
        Chosen chosen = new Chosen();
        Intent camera = capture(app, chosen);
        // The result carries no data, so the photo has to come from the output URI.
        shadowOf(app.activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class), chosen.value[0]);
        assertEquals("content", chosen.value[0].getScheme());
        assertEquals(app.activity.getPackageName() + ".camera", chosen.value[0].getAuthority());
        assertArrayEquals(JPEG, read(app.activity.getContentResolver(), chosen.value[0]));
    }

    @Test
    public void cameraShotAfterARecreationIsParkedForThePage() throws Exception {
        App app = App.start();
        Intent camera = capture(app, new Chosen());
        // The chooser callback belonged to the old activity, so the new one must keep the photo
        // until the page asks for it.
        ActivityController<MainActivity> again = app.controller.recreate();
        shadowOf(again.get()).receiveResult(camera, Activity.RESULT_OK, null);
        App next = App.started(again);
        // The photo comes back once as Base64 without line breaks; a second call finds nothing
        // left and returns "".
        assertEquals(Base64.encodeToString(JPEG, Base64.NO_WRAP), next.call("AppBNative", "takePendingPhoto"));
        assertEquals("", next.call("AppBNative", "takePendingPhoto"));
    }

    @Test
    public void cacheUrisNameOnlyDirectFilesAndShareIsReadOnly() throws Exception {
        App app = App.start();
        Intent camera = capture(app, new Chosen());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        ContentResolver resolver = app.activity.getContentResolver();
        String base = "content://" + app.activity.getPackageName();
        // The type comes from the name's extension, so the camera file is named .jpg or .jpeg.
        assertEquals("image/jpeg", resolver.getType(out));
        // "w" replaces the old shot; "rw" keeps the rest of it.
        try (OutputStream shot = resolver.openOutputStream(out, "w")) {
            shot.write(PNG, 0, 3);
        }
        try (OutputStream keep = resolver.openOutputStream(out, "rw")) {
            keep.write('x');
        }
        // "w" truncates the file to the first three PNG bytes, and "rw" overwrites only offset 0
        // with 'x', leaving {'x','P','N'}.
        assertArrayEquals(new byte[]{'x', 'P', 'N'}, read(resolver, out));
        // Every one of these paths is refused: an extra "camera" segment gives two segments,
        // "%2E%2E" decodes to ".." and still gives two, "?x=1" adds a query, and nothing.jpg is
        // not an existing file.
        for (String bad : new String[]{"/camera/" + out.getLastPathSegment(), "/%2E%2E/camera/"
                + out.getLastPathSegment(), "/" + out.getLastPathSegment() + "?x=1", "/nothing.jpg"}) {
            try {
                read(resolver, Uri.parse(base + ".camera" + bad));
                fail(bad);
            } catch (FileNotFoundException expected) { }
        }
        // The file really exists directly in cache/share, so only the write mode can make the open
        // below fail.
        File staged = new File(app.activity.getCacheDir(), "share/s.png");
        staged.getParentFile().mkdirs();
        Files.write(staged.toPath(), PNG);
        try {
            resolver.openOutputStream(Uri.parse(base + ".share/s.png"), "w");
            fail("share is read-only");
        } catch (FileNotFoundException expected) { }
    }

    /**
     * begin returns a token, or "" when refused, and one Base64 chunk carries the whole payload;
     * end or endShare then acts on the token.
     */
    private static String upload(App app, String name, String mime, byte[] bytes) {
        String token = (String) app.call("AppBNative", "begin", name, mime, bytes.length);
        assertTrue((Boolean) app.call("AppBNative", "chunk", token, Base64.encodeToString(bytes, Base64.NO_WRAP)));
        return token;
    }

    @Test
    public void savingWritesTheImageIntoTheAlbumAndTellsThePage() throws Exception {
        App app = App.start();
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // The test expects the album insert to come back as row 1, and collects whatever is
        // written there.
        shadowOf(app.activity.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), album);
        String token = upload(app, "plot/3.jpg", "image/jpeg", JPEG);
        app.call("AppBNative", "end", token);
        // The save finishes off the main thread, so the looper is polled until the page's
        // __appbSaved call arrives.
        assertTrue(App.until(() -> String.valueOf(app.lastJs()).contains("__appbSaved")));
        assertTrue(app.lastJs().contains("'" + token + "',true,'已保存到手机相册'"));
        assertArrayEquals(JPEG, album.toByteArray());
        // The slash in "plot/3.jpg" is dropped from the display name, giving "plot3.jpg".
        assertEquals("plot3.jpg", shadowOf(app.activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Test
    public void csvGoesIntoDownloads() throws Exception {
        App app = App.start();
        ByteArrayOutputStream downloads = new ByteArrayOutputStream();
        shadowOf(app.activity.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), downloads);
        byte[] csv = "plot,kg\n3,12\n".getBytes("UTF-8");
        app.call("AppBNative", "end", upload(app, "harvest.csv", "text/csv", csv));
        assertTrue(App.until(() -> String.valueOf(app.lastJs()).contains("已存进手机的“下载”文件夹")));
        assertArrayEquals(csv, downloads.toByteArray());
    }

    @Test
    public void uploadsKeepToTheCapTheTypesAndTheToken() {
        App app = App.start();
        // A GIF is refused, and so is a declared size one byte over 40 MiB (41943041); exactly
        // 41943040 is accepted.
        assertEquals("", app.call("AppBNative", "begin", "a.gif", "image/gif", 10));
        assertEquals("", app.call("AppBNative", "begin", "a.jpg", "image/jpeg", 40 * 1024 * 1024 + 1));
        String token = (String) app.call("AppBNative", "begin", "a.jpg", "image/jpeg", 40 * 1024 * 1024);
        // A chunk under a token that was never issued is refused.
        assertFalse((Boolean) app.call("AppBNative", "chunk", "other", "AAAA"));
        assertTrue((Boolean) app.call("AppBNative", "chunk", token,
                Base64.encodeToString(new byte[30 * 1024 * 1024], Base64.NO_WRAP)));
        // 30 MiB is already in, and 12 MiB more would make 42 MiB, over the 40 MiB cap, so this
        // chunk fails and the upload is dropped.
        assertFalse((Boolean) app.call("AppBNative", "chunk", token,
                Base64.encodeToString(new byte[12 * 1024 * 1024], Base64.NO_WRAP)));
        // The upload was dropped at the cap: its token no longer saves.
        app.call("AppBNative", "end", token);
        // The refusal is reported without any background work, so one idle is enough.
        App.idle();
        assertTrue(app.lastJs().contains(",false,'保存没有完成，请再试一次'"));
    }

    @Test
    public void sharedImageReachesTheShareSheet() throws Exception {
        App app = App.start();
        // endShare stages the upload in the share folder and opens a chooser around an ACTION_SEND
        // intent.
        app.call("AppBNative", "endShare", upload(app, "map.png", "image/png", PNG));
        App.idle();
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The stream is served by the read-only share authority, and reading it back returns the
        // uploaded bytes.
        assertEquals(app.activity.getPackageName() + ".share", stream.getAuthority());
        assertArrayEquals(PNG, read(app.activity.getContentResolver(), stream));
        assertTrue(app.lastJs().contains(",true,'已打开分享'"));
    }
}
