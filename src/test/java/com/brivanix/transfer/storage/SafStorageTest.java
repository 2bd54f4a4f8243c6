/*
 * Checks how DmCompatibleFile chooses a file type: a plain File for ordinary paths, and a SafFile
 * for paths under a removable volume listed in SdcardInfo once the SAF workaround flag is set. The
 * test sets SdcardInfo's static state (needsSafWorkaround, scanned, sdcards) by hand and restores
 * it in finally, because those statics outlive the test.
 */
package com.brivanix.transfer.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brivanix.transfer.api.DmCompatibleFile;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SafStorageTest {

    @Test
    public void plainFilesOnThisMachineAndSafFilesOnAKnownRemovableVolume() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        assertTrue(SdcardInfo.isWritablePath(cache.getAbsolutePath()));
        // API 35 needs no workaround: every path is a plain, writable File
        File plain = DmCompatibleFile.fromPath(cache.getAbsolutePath(), "a.bin");
        assertSame(File.class, plain.getClass());
        // No card in sdcards contains the cache path, so findByFile finds none.
        assertNull(SdcardInfo.findByFile(plain));

        // an API 21-22 device with a volume that plain writes cannot reach
        File volume = new File(cache, "sdcard1");
        volume.mkdirs();
        SdcardInfo card = new SdcardInfo();
        card.path = SdcardInfo.canonicalPathOf(volume);
        card.uuid = "1A2B-3C4D";
        // The old scanned value is saved so finally can restore it. needsSafWorkaround is simply
        // reset to false there.
        boolean wasScanned = SdcardInfo.scanned;
        SdcardInfo.needsSafWorkaround = true;
        SdcardInfo.scanned = true;
        SdcardInfo.sdcards.add(card);
        try {
            File onCard = DmCompatibleFile.fromParent(volume, "Music");
            assertTrue(onCard instanceof SafFile);
            // The tree part holds the card uuid with its colon encoded as %3A, and the document id
            // adds the path below the volume, here Music.
            assertEquals("content://com.android.externalstorage.documents/tree/1A2B-3C4D%3A/document/1A2B-3C4D%3AMusic",
                    SafFile.treeUriOf(card, onCard).toString());
            // no tree was granted, so nothing can be written through it
            assertFalse(onCard.canWrite());
            // the primary storage keeps plain files
            assertSame(File.class, DmCompatibleFile.fromPath(SdcardInfo.externalStorageRoot + "/x").getClass());
        } finally {
            // Removing the card and clearing the flags puts the statics back, so later tests again
            // see plain files.
            SdcardInfo.sdcards.remove(card);
            SdcardInfo.needsSafWorkaround = false;
            SdcardInfo.scanned = wasScanned;
        }
    }
}
