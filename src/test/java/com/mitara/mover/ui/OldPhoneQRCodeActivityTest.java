/*
 * Tests the QR screen against the real bound service. It is opened with a minimal JSON profile.
 * The tests cover leaving it by back and confirming, the move to the transfer screen once the peer
 * connects and names itself, and the version dialog shown after that move.
 */
package com.mitara.mover.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.mitara.mover.MoverTestSupport;
import com.mitara.mover.OldPhoneService;
import com.mitara.mover.R;
import com.mitara.mover.backup.MoverUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OldPhoneQRCodeActivityTest {
    private OldPhoneService service;
    private OldPhoneQRCodeActivity qr;

    @Before
    public void setUp() throws Exception {
        service = MoverTestSupport.bindService();
        // createIntent carries the profile that the screen turns into a QR code. Only a bssid is
        // given here.
        qr = Robolectric.buildActivity(OldPhoneQRCodeActivity.class,
                OldPhoneQRCodeActivity.createIntent(RuntimeEnvironment.getApplication(), "{\"bssid\":12345}"))
                .setup().get();
        MoverTestSupport.idle();
    }

    @After
    public void tearDown() throws Exception {
        MoverTestSupport.release(service);
    }

    @Test
    public void backAsksToStopWaiting() {
        qr.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains(qr.getString(R.string.do_cancelation)));
        // Confirming the dialog stops the wait and finishes the QR screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MoverTestSupport.idle();
        assertTrue(qr.isFinishing());
    }

    @Test
    public void newPhoneNamingItselfOpensTransferScreen() {
        // The peer connecting and then sending its name together open the transfer screen and
        // finish the QR screen. The service keeps the name.
        service.onUserConnected(true);
        service.onDeviceName("Pixel 9");
        MoverTestSupport.idle();
        assertEquals(OldPhoneTransferActivity.class.getName(),
                shadowOf(qr).getNextStartedActivity().getComponent().getClassName());
        assertTrue(qr.isFinishing());
        assertEquals("Pixel 9", service.getPeerName());
    }

    @Test
    public void incompatibleVersionShowsDialog() {
        // The peer answers the handshake after the QR screen has left for the transfer screen.
        service.onDeviceName("Pixel 9");
        MoverTestSupport.idle();
        // Sends a raw handshake message of type 20 with an Android version code of 21.
        service.onRawMessage("{\"json_msg_type\":20,\"android_version_code\":21}");
        MoverTestSupport.idle();
        // The intent the QR screen started is used to build the transfer screen, which must show
        // the incompatibility dialog.
        Robolectric.buildActivity(OldPhoneTransferActivity.class, shadowOf(qr).getNextStartedActivity()).setup();
        MoverTestSupport.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog names this phone's own Android version.
        assertEquals(qr.getString(R.string.old_phone_incompatible_android_version_desc, MoverUtils.getAndroidVersion()),
                shadowOf(dialog).getMessage().toString());
    }
}
