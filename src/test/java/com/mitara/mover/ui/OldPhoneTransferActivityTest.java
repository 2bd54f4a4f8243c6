/*
 * Tests the transfer screen against the real bound service. The tests cover the swap to the
 * transferring fragment when a manifest arrives, the pause dialog shown on back and its resume and
 * cancel buttons, and the connection-broken fragment when the peer leaves.
 */
package com.mitara.mover.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import com.mitara.mover.MoverTestSupport;
import com.mitara.mover.OldPhoneService;
import com.mitara.mover.R;
import com.mitara.mover.backup.ManifestBuilder;
import com.mitara.mover.manifest.BackupManifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OldPhoneTransferActivityTest {
    private OldPhoneService service;
    private OldPhoneTransferActivity transfer;

    @Before
    public void setUp() throws Exception {
        service = MoverTestSupport.bindService();
        // newConnectionIntent opens the screen as it is opened for a fresh connection.
        transfer = Robolectric.buildActivity(OldPhoneTransferActivity.class,
                OldPhoneTransferActivity.newConnectionIntent()).setup().get();
        MoverTestSupport.idle();
    }

    @After
    public void tearDown() throws Exception {
        MoverTestSupport.release(service);
    }

    private Object shownFragment() {
        return transfer.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Writes three 100-byte media and document files under external storage and builds a manifest
     * from them with buildManifest(true).
     */
    private static BackupManifest manifestWithMedia() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        for (String path : new String[] {"DCIM/Camera/a.jpg", "DCIM/Camera/b.mp4", "Download/c.pdf"}) {
            File file = new File(root, path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[100]);
        }
        return new ManifestBuilder().buildManifest(true);
    }

    /** The swap to the transferring screen is done before the first item's progress comes. */
    @Test
    public void firstItemsProgressReachesTheTransferringScreen() throws Exception {
        // Handing the service a manifest starts the move.
        service.onManifest(manifestWithMedia());
        // Polls the service for up to 10 s of wall-clock time without running main-looper tasks,
        // so the screen updates pile up in the queue.
        long end = System.currentTimeMillis() + 10000;
        while (!service.isTransferFinished() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Every screen update of the move is queued now: the swap first, then the first progress.
        for (int i = 0; i < 20 && !(shownFragment() instanceof OldPhoneTransferringFragment); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The task right after the swap must be the first item's progress.
        shadowOf(Looper.getMainLooper()).runOneTask();
        String shown = ((OldPhoneTransferringFragment) shownFragment()).percentageTimeView.getText().toString();
        // The percentage text must begin with "1 ", the first item's progress.
        assertTrue(shown, shown.startsWith("1 "));
    }

    @Test
    public void userPauseResumeAndCancel() {
        // Back shows the pause dialog, and the screen counts as unavailable while it is open.
        transfer.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        service.onResume(); // the peer's resume doesn't end the user's pause
        assertFalse(transfer.isAvailable());
        // The negative button ends the user's pause and makes the screen available again.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MoverTestSupport.idle();
        assertTrue(transfer.isAvailable());

        transfer.onBackPressed();
        // The positive button cancels the move and finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MoverTestSupport.idle();
        assertTrue(transfer.isFinishing());
    }

    @Test
    public void peerLeavingShowsConnectionBroken() {
        // The peer disconnecting replaces the container's fragment with ConnectionBrokenFragment.
        service.onUserConnected(false);
        MoverTestSupport.idle();
        assertTrue(shownFragment() instanceof ConnectionBrokenFragment);
    }
}
