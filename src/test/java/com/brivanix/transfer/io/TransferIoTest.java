/*
 * Checks io helpers in Robolectric: MD5 file and thumbnail-name hashing, packing of apk info,
 * download file-name sanitising and collision handling, and how PushTaskFactory turns a push
 * message for a file, folder or APK into a PushTaskInfo. Each test writes its fixtures under the
 * application cache directory.
 */
package com.brivanix.transfer.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivanix.transfer.api.DmPushMessage;
import com.brivanix.transfer.api.DmTransferUtils;
import com.brivanix.transfer.io.PushTaskFactory.PushTaskInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransferIoTest {

    @Test
    public void fileHashIsUpperCaseMd5AndThumbNamesAreLowerCaseMd5() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "abc.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("abc".getBytes("US-ASCII"));
        }
        // getFileHash reads the whole three-byte file and returns its MD5 digest as upper-case
        // hex.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", FileHasher.getFileHash(file.getPath(), true));
        // a length limit stops before the chunk that passes it
        assertEquals("D41D8CD98F00B204E9800998ECF8427E", FileHasher.computeFileHash(file.getPath(), 2));
        // genThumbnailCacheName hashes the name string, not a file, so the string "abc" gives the
        // same digest as the file above, but in lower case and joined to the directory with
        // File.separator.
        assertEquals("/t" + File.separator + "900150983cd24fb0d6963f7d28e17f72",
                DmTransferUtils.genThumbnailCacheName("abc", "/t"));
        // A round trip: each getter must read back the field that makeApkInfo packed into the one
        // string.
        String apkInfo = DmTransferUtils.makeApkInfo(12, "1.2", "com.x");
        assertEquals(12, DmTransferUtils.getVersionCodeFromApkInfo(apkInfo));
        assertEquals("1.2", DmTransferUtils.getVersionNameFromApkInfo(apkInfo));
        assertEquals("com.x", DmTransferUtils.getPkgNameFromApkInfo(apkInfo));
    }

    @Test
    public void downloadNamesLoseIllegalCharactersAndAvoidPartialFiles() throws Exception {
        assertEquals("a.apk", DownloadUtils.sanitizeFileName("a.apk"));
        // Each of ':', '/' and '?' becomes '_', while the dot before the extension is kept.
        assertEquals("a_b_c_.txt", DownloadUtils.sanitizeFileName("a:b/c?.txt"));
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl");
        dir.mkdirs();
        // With only the target path given and nothing at that path, the path comes back unchanged.
        String first = DownloadUtils.resolveDownloadPath(RuntimeEnvironment.getApplication(), null,
                dir.getPath() + "/x.bin", null, null, null, null);
        assertEquals(dir.getPath() + "/x.bin", first);
        // a download still in progress holds the name through its .dm file
        new File(first + ".dm").createNewFile();
        String second = DownloadUtils.resolveDownloadPath(RuntimeEnvironment.getApplication(), null,
                dir.getPath() + "/x.bin", null, null, null, null);
        // Only the shape of the new name is pinned: an "x-" prefix and the ".bin" extension, with
        // whatever the resolver puts between them.
        assertTrue(second, second.startsWith(dir.getPath() + "/x-") && second.endsWith(".bin"));
    }

    @Test
    public void pushTaskInfoDescribesFilesFoldersAndApks() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "push");
        File file = new File(dir, "a.txt");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[3]);
        }
        // For a plain file the id is its path, the title is its name and the size is its byte
        // length, even though the message type is "folder".
        PushTaskInfo info = PushTaskFactory.createTaskInfo(RuntimeEnvironment.getApplication(),
                new DmPushMessage("folder", file.getPath(), null));
        assertEquals(file.getPath(), info.id);
        assertEquals("a.txt", info.title);
        assertEquals(3, info.size);
        assertFalse(info.isDirectory());
        // The four-argument message also carries a display name, and a directory path gives a
        // directory task.
        assertTrue(PushTaskFactory.createTaskInfo(RuntimeEnvironment.getApplication(),
                new DmPushMessage("folder", dir.getPath(), null, "Photos")).isDirectory());
        // A path that does not exist gives null instead of a task.
        assertNull(PushTaskFactory.createTaskInfo(RuntimeEnvironment.getApplication(),
                new DmPushMessage("folder", dir.getPath() + "/missing", null)));

        // an APK is offered as an app, fetched by its package name
        Properties config = new Properties();
        // The APK path is read from the test config properties on the classpath, so the test reads
        // the build's own resource APK.
        try (InputStream in = getClass().getClassLoader()
                .getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        info = PushTaskFactory.createTaskInfo(RuntimeEnvironment.getApplication(),
                new DmPushMessage("apk", config.getProperty("android_resource_apk"), null));
        // An APK switches the category to "app", uses the package name as the id in place of the
        // path, and reads the version code from the package.
        assertEquals("app", info.category);
        assertEquals("com.mitara.mover", info.id);
        assertEquals(2120419, info.versionCode);
    }
}
