package com.mitara.mover.ui;

import static com.brivanix.sdk.SdkTestSupport.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import com.mitara.mover.MoverTestSupport;
import com.mitara.mover.OldPhoneService;
import com.mitara.mover.R;
import com.mitara.mover.backup.ManifestBuilder;
import com.mitara.mover.manifest.BackupManifest;
import com.mitara.mover.manifest.CompositeManifestItem;
import com.mitara.mover.manifest.ManifestItemGroup;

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

    private static BackupManifest manifestWithMedia() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        for (String path : new String[] {"DCIM/Camera/a.jpg", "DCIM/Camera/b.mp4", "Download/c.pdf"}) {
            File file = new File(root, path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[100]);
        }
        return new ManifestBuilder().buildManifest(true);
    }

    private static boolean allTransferred(BackupManifest manifest) {
        for (ManifestItemGroup group : manifest.getItemGroups().values()) {
            for (CompositeManifestItem item : group.getItems()) {
                if (!item.getTransferred()) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The peer's pause holds the move until the transferring screen shows; its resume goes on to the end. */
    @Test
    public void selectionMovesEachItemWithProgressToTransferred() throws Exception {
        BackupManifest manifest = manifestWithMedia();
        service.onPause();
        service.onManifest(manifest);
        assertTrue(await(() -> shownFragment() instanceof OldPhoneTransferringFragment, 5000));
        Thread.sleep(200);
        assertFalse(allTransferred(manifest));
        service.onResume();
        assertTrue(await(() -> shownFragment() instanceof TransferredFragment, 10000));
        assertTrue(service.isTransferFinished());
        assertTrue(allTransferred(manifest));
    }

    @Test
    public void userPauseResumeAndCancel() {
        transfer.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        service.onResume(); // the peer's resume doesn't end the user's pause
        assertFalse(transfer.isAvailable());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MoverTestSupport.idle();
        assertTrue(transfer.isAvailable());

        transfer.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MoverTestSupport.idle();
        assertTrue(transfer.isFinishing());
    }

    @Test
    public void peerPauseHoldsTheMoveAndCancelStopsIt() throws Exception {
        BackupManifest manifest = manifestWithMedia();
        service.onPause();
        service.onManifest(manifest);
        Thread.sleep(300);
        MoverTestSupport.idle();
        assertFalse(allTransferred(manifest));
        service.onCancel();
        Thread.sleep(300);
        MoverTestSupport.idle();
        assertFalse(service.isTransferFinished());
        assertFalse(shownFragment() instanceof TransferredFragment);
    }

    @Test
    public void peerLeavingShowsConnectionBroken() {
        service.onUserConnected(false);
        MoverTestSupport.idle();
        assertTrue(shownFragment() instanceof ConnectionBrokenFragment);
    }
}
