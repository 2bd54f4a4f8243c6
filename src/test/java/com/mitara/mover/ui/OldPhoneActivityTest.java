/*
 * Tests the launcher activity with the real service bound and ShadowApWifiManager in place. They
 * cover the intro screen and the title button that opens MoreInfoActivity. They also cover the
 * start button, which either shows a low-storage alert or creates a hotspot and opens the QR
 * screen with a JSON profile.
 */
package com.mitara.mover.ui;

import static com.brivanix.sdk.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.sdk.SdkTestSupport;
import com.brivanix.sdk.SdkTestSupport.ShadowApWifiManager;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.mitara.mover.MoverTestSupport;
import com.mitara.mover.OldPhoneService;
import com.mitara.mover.R;
import com.mitara.widget.Title;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowApWifiManager.class)
public class OldPhoneActivityTest {
    private OldPhoneService service;

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.stopGroup(DmZapyaSDK.getInstance()); // frees the SDK's port for the next test
        MoverTestSupport.release(service);
    }

    private OldPhoneActivity launch() throws Exception {
        // The service is bound before the activity is built, so the activity's bindService gets
        // it.
        service = MoverTestSupport.bindService();
        OldPhoneActivity activity = Robolectric.buildActivity(OldPhoneActivity.class).setup().get();
        MoverTestSupport.idle();
        return activity;
    }

    @Test
    public void launchShowsIntroWithStartAndSettings() throws Exception {
        OldPhoneActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.operation_btn).getVisibility());
        Title title = (Title) activity.findViewById(R.id.view_title);
        // The title's OK button opens the settings screen.
        title.getOkButton().performClick();
        assertEquals(MoreInfoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startWithLowStorageShowsAlert() throws Exception {
        OldPhoneActivity activity = launch();
        // Only 10 free blocks out of 100 must trigger the low-storage alert instead of starting
        // the hotspot.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        activity.findViewById(R.id.operation_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The alert shows the low_storage_for_manifest text, filled with 52428800 bytes formatted
        // for display.
        assertEquals(activity.getString(R.string.low_storage_for_manifest, Formatter.formatFileSize(activity, 52428800L)),
                shadowOf(dialog).getMessage().toString());
        // No activity is started while the alert is shown.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startCreatesHotspotAndOpensQrCode() throws Exception {
        OldPhoneActivity activity = launch();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        activity.findViewById(R.id.operation_btn).performClick();
        Intent[] next = new Intent[1];
        // Hotspot creation is asynchronous, so this polls for up to 20 s. Each call to
        // getNextStartedActivity removes an intent, which is why the result is kept in next[0].
        assertTrue(await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 20000));
        assertEquals(OldPhoneQRCodeActivity.class.getName(), next[0].getComponent().getClassName());
        String profile = next[0].getStringExtra("QRCode_content");
        // The QR content is a JSON profile whose bssid must be at least 10000.
        assertTrue(new JSONObject(profile).getInt("bssid") >= 10000);

        OldPhoneQRCodeActivity qr = Robolectric.buildActivity(OldPhoneQRCodeActivity.class, next[0]).setup().get();
        MoverTestSupport.idle();
        assertNotNull(((ImageView) qr.findViewById(R.id.qr_code)).getDrawable());
        // The QR screen shows a device name that contains Build.PRODUCT.
        assertTrue(((TextView) qr.findViewById(R.id.tv_device_name)).getText().toString().contains(Build.PRODUCT));
    }
}
