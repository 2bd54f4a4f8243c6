package com.draberen.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.mitara.mover.UpdateChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import standin.server.UpdateFeedbackServer;

/** The update check as the app starts it (UpdateChecker), against the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateCheckTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UpdateFeedbackServer server;
    private String updateUrl;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new UpdateFeedbackServer(folder.getRoot(), 0);
        updateUrl = System.getProperty("mover.update_url");
        System.setProperty("mover.update_url", server.url("/app/update_info"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        if (updateUrl == null) {
            System.clearProperty("mover.update_url");
        } else {
            System.setProperty("mover.update_url", updateUrl);
        }
        Field instance = UpdatePrefs.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void serve(long versionCode, boolean force) throws Exception {
        byte[] apk = "a newer package".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(folder.getRoot(), "mover.apk").toPath(), apk);
        String md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        Files.write(new File(folder.getRoot(), "update_info").toPath(), ("{\"versionCode\":" + versionCode + ",\"forceUpdate\":" + force
                + ",\"url\":\"" + server.url("/app/mover.apk") + "\",\"md5\":\"" + md5 + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private AlertDialog awaitDialog() throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionIsDownloadedThenInstalled() throws Exception {
        serve(2120420L, false);
        UpdateChecker.showUpdateDialog(activity, false);
        AlertDialog dialog = awaitDialog();
        assertTrue(activity.getSharedPreferences("version_update", Context.MODE_PRIVATE).getBoolean("need_update", false));
        assertEquals("A new version is available.", shadowOf(dialog).getMessage().toString());
        assertEquals("Download", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        String packageUrl = shadowOf(shadowOf(dm).getRequest(UpdatePrefs.getInstance(activity).getDownloadId())).getUri().toString();
        assertEquals(server.url("/app/mover.apk"), packageUrl);
        // the system downloader's part: fetch the package where the request puts it
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "mover.apk");
        try (InputStream in = new URL(packageUrl).openStream()) {
            Files.write(apk.toPath(), in.readAllBytes());
        }

        ShadowAlertDialog.reset();
        UpdateChecker.showUpdateDialog(activity, false);
        dialog = awaitDialog();
        assertEquals("Install", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
    }

    @Test
    public void sameVersionIsTold() throws Exception {
        serve(2120419L, false);
        UpdateChecker.showUpdateDialog(activity, true);
        await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("This is the latest version.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void laterMutesTheLaunchCheckButNotAForcedUpdateOrTheUsersOwn() throws Exception {
        serve(2120420L, false);
        UpdateChecker.showUpdateDialog(activity, false);
        AlertDialog dialog = awaitDialog();
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = activity.getSharedPreferences("version_update", Context.MODE_PRIVATE);
        ShadowAlertDialog.reset();
        prefs.edit().remove("update_time").commit();
        UpdateChecker.showUpdateDialog(activity, false);
        await(() -> prefs.contains("update_time"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        UpdateChecker.showUpdateDialog(activity, true);
        assertEquals("Later", awaitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        ShadowAlertDialog.reset();
        serve(2120420L, true);
        UpdateChecker.showUpdateDialog(activity, false);
        assertEquals("Exit", awaitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void failedCheckIsTold() throws Exception {
        UpdateChecker.showUpdateDialog(activity, true);
        await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("The update check failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNetworkIsTold() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        UpdateChecker.showUpdateDialog(activity, true);
        assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());
    }
}
