package com.draberen.feedbackhelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mitara.mover.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.server.UpdateFeedbackServer;

/** The feedback screen as More info opens it, reporting to the stand-in feedback endpoint. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeedbackActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UpdateFeedbackServer server;
    private String feedbackUrl;

    @Before
    public void setUp() throws Exception {
        server = new UpdateFeedbackServer(folder.newFolder(), 0);
        feedbackUrl = System.getProperty("mover.feedback_url");
        System.setProperty("mover.feedback_url", server.url("/app/feedback"));
    }

    @After
    public void tearDown() {
        server.stop();
        if (feedbackUrl == null) {
            System.clearProperty("mover.feedback_url");
        } else {
            System.setProperty("mover.feedback_url", feedbackUrl);
        }
    }

    private FeedbackActivity open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), FeedbackActivity.class);
        intent.putExtra("theme_style", "light");
        intent.putExtra("app_name", "Mover");
        intent.putExtra("package_name", "com.mitara.mover");
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void reportWithAScreenshotIsSent() throws Exception {
        File png = folder.newFile("screen.png");
        Files.write(png.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png));
        FeedbackActivity activity = open(share);
        // The add cell after the shared screenshot starts the picker; the picked image joins too.
        GridView grid = (GridView) activity.findViewById(R.id.gd_problem_screen_shots);
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File picked = folder.newFile("picked.png");
        Files.write(picked.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 2 });
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ((EditText) activity.findViewById(R.id.et_problem_description)).setText("The QR code does not show");
        ((EditText) activity.findViewById(R.id.feedback_user_info_email)).setText("me@example.com");
        activity.findViewById(R.id.feedback_submit).performClick();
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        JSONObject report = JSON.parseObject(new String(Files.readAllBytes(server.reports()[0].toPath()), "UTF-8"));
        assertEquals("The QR code does not show", report.getString("description"));
        assertEquals("me@example.com", report.getString("email"));
        assertEquals("com.mitara.mover", report.getString("package_name"));
        JSONObject screenshot = report.getJSONArray("screenshots").getJSONObject(0);
        assertEquals("screen.png", screenshot.getString("name"));
        assertArrayEquals(Files.readAllBytes(png.toPath()), Base64.decode(screenshot.getString("data"), Base64.DEFAULT));
        JSONObject second = report.getJSONArray("screenshots").getJSONObject(1);
        assertEquals("picked.png", second.getString("name"));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Base64.decode(second.getString("data"), Base64.DEFAULT));
    }

    @Test
    public void unsentReportStaysOnTheForm() throws Exception {
        FeedbackActivity activity = open(new Intent());
        server.stop();
        ((EditText) activity.findViewById(R.id.et_problem_description)).setText("The QR code does not show");
        activity.findViewById(R.id.feedback_submit).performClick();
        for (int i = 0; i < 1000 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("No network: the feedback was not sent.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals("The QR code does not show",
                ((EditText) activity.findViewById(R.id.et_problem_description)).getText().toString());
    }

    @Test
    public void blankTextKeepsSubmitDisabled() {
        FeedbackActivity activity = open(new Intent());
        TextView submit = (TextView) activity.findViewById(R.id.feedback_submit);
        ((EditText) activity.findViewById(R.id.et_problem_description)).setText("x");
        assertTrue(submit.isEnabled());
        ((EditText) activity.findViewById(R.id.et_problem_description)).setText("   ");
        assertFalse(submit.isEnabled());
    }

    @Test
    public void sharedTextEnablesSubmit() {
        FeedbackActivity activity = open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "The QR code does not show"));
        assertTrue(activity.findViewById(R.id.feedback_submit).isEnabled());
    }

    @Test
    public void backWithUnsavedTextAsksFirst() {
        FeedbackActivity activity = open(new Intent());
        ((EditText) activity.findViewById(R.id.et_problem_description)).setText("half a report");
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(0, server.reports().length);
    }
}
