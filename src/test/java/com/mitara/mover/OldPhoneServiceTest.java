/*
 * Robolectric tests of the old phone's service, which share one bound service that tearDown
 * releases after each test. The first test seeds external storage and one installed package, asks
 * for a full manifest, and reads back the manifest.txt that the service writes. The second test
 * checks that a DCIM that cannot be listed counts zero photos and videos. The third feeds the
 * service a built manifest and records its progress callbacks until it reports the transfer
 * finished.
 */
package com.mitara.mover;

import static com.brivanix.sdk.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.mitara.mover.backup.ManifestBuilder;
import com.mitara.mover.backup.MoverUtils;
import com.mitara.mover.manifest.BackupManifest;
import com.mitara.mover.manifest.DrawableValueSerializer;
import com.mitara.mover.manifest.ManifestDelivery;
import com.mitara.mover.manifest.SerializeDrawable;
import com.mitara.mover.transfer.ProgressListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class OldPhoneServiceTest {
    /**
     * Set only by tests that bind the service; tearDown skips the release when it stays null.
     */
    private OldPhoneService service;

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            MoverTestSupport.release(service);
        }
    }

    /**
     * Writes a zero-filled file of size bytes under external storage, creating its parent folders
     * first, so that only the length is meaningful.
     */
    private static void write(String path, int size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
    }

    @Test
    public void manifestAskedHoldsTheItemsOfThisPhone() throws Exception {
        write("DCIM/Camera/a.jpg", 1000);
        // The expected Photos:1000 below shows that these 50 bytes under the hidden folder are not
        // counted.
        write("DCIM/Camera/.hidden/b.jpg", 50);
        write("DCIM/Camera/c.mp4", 2000);
        write("Download/d.pdf", 300);
        PackageInfo app = new PackageInfo();
        app.packageName = "org.example.notes";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.uid = 10100;
        // This single installed package matches the check at the end that group "2" holds exactly
        // one item.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);

        service = MoverTestSupport.bindService();
        // Sets the private peerIp of serverManager by reflection so that there is a peer address
        // before the manifest is requested.
        Field peerIp = service.serverManager.getClass().getDeclaredField("peerIp");
        peerIp.setAccessible(true);
        peerIp.set(service.serverManager, "127.0.0.2");
        File file = new File(ManifestDelivery.MANIFEST_FILE_PATH, "manifest.txt");
        service.onBackupManifestType(BackupManifest.MANIFEST_TYPE_FULL);
        // Waits up to 10000 ms for the file to appear; the extra 200 ms sleep is there because the
        // file can exist before its writing ends.
        await(file::exists, 10000);
        Thread.sleep(200);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);

        JSONObject groups = JSON.parseObject(text).getJSONObject("itemGroups");
        List<String> items = new ArrayList<>();
        // Each composite item of group "1" becomes label:size of its first child, for example
        // Photos:1000 from a.jpg alone, and Videos:2000 from c.mp4.
        for (Object o : groups.getJSONObject("1").getJSONArray("items")) {
            JSONObject item = (JSONObject) o;
            JSONArray children = item.getJSONArray("items");
            items.add(item.getString("label") + ":" + children.getJSONObject(0).getLongValue("size"));
        }
        assertEquals("[Contacts:0, Call log:0, Messages:0, Photos:1000, Videos:2000, Downloaded files:300]",
                items.toString());
        assertEquals(1, groups.getJSONObject("2").getJSONArray("items").size());

        // A selection read back as ManifestReader reads it: an icon is skipped, the fields after it stay.
        ParserConfig.getGlobalInstance().putDeserializer(SerializeDrawable.class, new DrawableValueSerializer(""));
        BackupManifest back = JSON.parseObject("{\"itemGroups\":{1:{\"items\":[{\"icon\":\"iVBORw0KGgo=\",\"label\":\"Contacts\"}]}}}",
                BackupManifest.class);
        assertEquals("Contacts", back.getItemGroups().get(1).getItems().get(0).getLabel());
    }

    @Test
    public void aDcimThatCannotBeListedHoldsNoPhotosOrVideos() throws Exception {
        write("DCIM", 10); // a file: it exists but cannot be listed
        assertEquals(0, MoverUtils.getDcimPhotoSize() + MoverUtils.getDcimVideoSize());
    }

    @Test
    public void progressCountsEveryItemOfTheSelection() throws Exception {
        service = MoverTestSupport.bindService();
        // Copy-on-write, since the listener adds from the service's thread while await polls from
        // this one.
        List<String> done = new CopyOnWriteArrayList<>();
        service.setProgressListener(new ProgressListener() {
            @Override
            public void onProgress(long progress, long total, String label, int percentage, long timeLeft) {
                done.add(progress + "/" + total);
            }

            @Override
            public void onTransferStarted() {
            }

            @Override
            public void onTransferFinished() {
                done.add("finished");
            }
        });
        // The six progress steps expected below match the six items that group "1" lists in the
        // first test; finished comes only after the last of them.
        service.onManifest(new ManifestBuilder().buildManifest(true));
        await(() -> done.contains("finished"), 10000);
        assertEquals("[1/6, 2/6, 3/6, 4/6, 5/6, 6/6, finished]", done.toString());
    }
}
