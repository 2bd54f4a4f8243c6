/*
 * Drives a whole move between two phones in one process. The launcher activity is clicked through
 * to the QR screen and then the transfer screen. A NewPhone client connects over the loopback
 * address to the hotspot the SDK reports. It names itself, asks for the manifest and then selects,
 * pauses, cancels or drops. Each test seeds external storage and content providers in setUp. Each
 * then checks which fragment the transfer screen ends on and the bytes the NewPhone received. The
 * SDK singletons are rebuilt before each test and released after it.
 */
package com.mitara.mover.e2e;

import static com.brivanix.sdk.SdkTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.brivanix.sdk.SdkTestSupport;
import com.brivanix.sdk.SdkTestSupport.ShadowApWifiManager;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.transfer.api.DmTransferManager;
import com.mitara.mover.OldPhoneService;
import com.mitara.mover.R;
import com.mitara.mover.ServiceBinder;
import com.mitara.mover.transfer2.TransferInitializer;
import com.mitara.mover.ui.ConnectionBrokenFragment;
import com.mitara.mover.ui.OldPhoneActivity;
import com.mitara.mover.ui.OldPhoneQRCodeActivity;
import com.mitara.mover.ui.OldPhoneTransferActivity;
import com.mitara.mover.ui.TransferredFragment;
import com.mitara.mover.ui.WaitForItemSelectionFragment;
import com.mitara.newphone.NewPhone;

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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The whole move through the app as it is joined: launcher, Start, the service, the SDK and the
 * transfer layer on this side, the stand-in new phone (stubs/) on the other.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowApWifiManager.class)
public class MoveEndToEndTest {
    /**
     * Gives each test its own folder for the NewPhone's received files, removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every file written by put, so the tests can compare each one byte for byte with what
     * arrived.
     */
    private final List<File> sources = new ArrayList<>();
    private OldPhoneService service;
    /**
     * Null until join creates it, so tearDown must check for null before dropping it.
     */
    private NewPhone phone;

    /** A provider answering every query with the same rows, as the phone's contacts, call log and messages. */
    public static class Rows extends ContentProvider {
        /**
         * Column names, in the order that each row array lists its values.
         */
        private final String[] columns;
        private final Object[][] rows;

        /**
         * Each row must list one value per entry of columns, in the same order, because query
         * indexes rows by column position.
         */
        Rows(String[] columns, Object[]... rows) {
            this.columns = columns;
            this.rows = rows;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A null projection means all columns. Otherwise the cursor gets exactly the requested
            // names in the requested order.
            String[] names = projection == null ? columns : projection;
            List<String> known = Arrays.asList(columns);
            MatrixCursor cursor = new MatrixCursor(names);
            for (Object[] row : rows) {
                Object[] values = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    // A requested column that this provider does not know is answered with null
                    // rather than failing. For example, projection {"display_name", "photo"} on
                    // the contacts rows gives {"Ada…", null}.
                    int column = known.indexOf(names[i]);
                    values[i] = column < 0 ? null : row[column];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Writes size pseudo-random bytes under external storage. The Random is seeded with the path's
     * hashCode, so the same path gets the same content on every run. The file is also recorded in
     * sources.
     */
    private void put(String path, int size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        new Random(path.hashCode()).nextBytes(data);
        Files.write(file.toPath(), data);
        sources.add(file);
    }

    @Before
    public void setUp() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // Registers large free and available block counts for storage. These are the same stats
        // OldPhoneActivityTest uses before the start goes on to the QR screen.
        ShadowStatFs.registerStats(storage, 100000, 100000, 100000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Four source files, so sources.size() is 4 in every test.
        put("DCIM/Camera/IMG_0001.jpg", 150000);
        put("DCIM/Camera/IMG_0002.png", 20000);
        put("DCIM/Camera/VID_0001.mp4", 400000);
        put("Download/manual.pdf", 30000);
        // Contacts, call log and messages are answered by fixed Rows providers. The move's CSV
        // files therefore have known contents to search for.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new Rows(
                new String[] {"_id", "display_name", "data1"}, new Object[] {1, "Ada Lovelace", "5550101"},
                new Object[] {2, "Alan Turing", "5550102"}));
        ShadowContentResolver.registerProviderInternal("call_log", new Rows(
                new String[] {"_id", "number", "date", "duration", "type"}, new Object[] {1, "5550101", 1700000000000L, 61, 1}));
        ShadowContentResolver.registerProviderInternal("sms", new Rows(
                new String[] {"_id", "address", "date", "read", "body", "type"},
                new Object[] {1, "5550102", 1700000000001L, 1, "See you at noon", 1}));
        // Only an _id column and no rows, so every query returns an empty cursor.
        ShadowContentResolver.registerProviderInternal("mms", new Rows(new String[] {"_id"}));

        // The app's start again, on layers of its own: an earlier test's SDK may still be running.
        Field manager = DmTransferManager.class.getDeclaredField("instance");
        // The manager singleton is stopped before its field is nulled. Clearing it first would
        // leave the old instance running with no reference to stop it.
        manager.setAccessible(true);
        if (manager.get(null) != null) {
            ((DmTransferManager) manager.get(null)).stop();
            manager.set(null, null);
        }
        // A fresh SDK comes first, and then the transfer layer is initialised against the
        // application.
        SdkTestSupport.freshSdk();
        TransferInitializer.init(app);

        service = Robolectric.buildService(OldPhoneService.class).create().get();
        // Any bindService call for OldPhoneService gets this service's binder. The activities and
        // the test therefore share one service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OldPhoneService.class),
                new ServiceBinder(service));
    }

    @After
    public void tearDown() throws Exception {
        // join may fail before the NewPhone exists, leaving phone null.
        if (phone != null) {
            phone.drop();
        }
        // The hotspot is stopped before the SDK is released.
        service.stopHotspot();
        SdkTestSupport.release();
    }

    /**
     * Polls for up to 30 s for an activity of the given class to be started, then builds and sets
     * it up with that intent. getNextStartedActivity removes each intent it returns, so intents
     * for other classes are dropped while polling. Once a match is stored in started[0], it is
     * kept.
     */
    private <T extends Activity> T next(Class<T> type) {
        Intent[] started = new Intent[1];
        assertTrue("started " + type.getSimpleName(), await(() -> {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent().getClassName().equals(type.getName())) {
                started[0] = intent;
            }
            return started[0] != null;
        }, 30000));
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /**
     * Launcher, Start, QR screen; the new phone joins and names itself; the transfer screen opens
     * and the new phone gets the manifest.
     */
    private OldPhoneTransferActivity join() throws Exception {
        // Resolves the manifest's launcher activity, as the home screen would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        OldPhoneActivity launcher = Robolectric.buildActivity(OldPhoneActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The start button leads to the QR screen once the hotspot is up.
        launcher.findViewById(R.id.operation_btn).performClick();
        next(OldPhoneQRCodeActivity.class);

        phone = new NewPhone("127.0.0.1", "127.0.0.2", "newphone-e2e-0001", "New Phone", 35, tmp.newFolder("received"));
        // The port comes from the SSID of the hotspot the SDK is currently advertising.
        phone.connect(NewPhone.portOf(DmZapyaSDK.getWeakInstance().getHotspotInfo().mSSID));
        // The old phone must accept the connection before the NewPhone sends its name.
        assertTrue(await(() -> Boolean.TRUE.equals(phone.granted), 10000));
        phone.sendDeviceName();
        // The transfer screen opens only after the name exchange, so this waits for the old
        // phone's name and Android version first.
        assertTrue(await(() -> phone.peerName != null && phone.peerAndroidVersion > 0, 10000));
        OldPhoneTransferActivity transfer = next(OldPhoneTransferActivity.class);
        phone.requestManifest(1);
        // requestManifest sends a request. The manifest arrives asynchronously, so this polls for
        // up to 20 s.
        assertTrue(await(() -> phone.manifest != null, 20000));
        return transfer;
    }

    private static Object shown(Activity activity) {
        // The fragment currently in the transfer screen's container, or null if none is there.
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void newPhoneSelectsEverythingAndEachFileArrivesWhole() throws Exception {
        OldPhoneTransferActivity transfer = join();
        phone.select();
        // TransferredFragment is shown once every selected item has been sent.
        assertTrue(await(() -> shown(transfer) instanceof TransferredFragment, 60000));

        // Keyed by file name. The source files all have different names, so no entry is
        // overwritten.
        Map<String, byte[]> received = new HashMap<>();
        for (File file : phone.files) {
            received.put(file.getName(), Files.readAllBytes(file.toPath()));
        }
        for (File source : sources) {
            // Each source must arrive with identical bytes. A missing file gives null here and
            // fails the assertion.
            assertArrayEquals(source.getName(), Files.readAllBytes(source.toPath()), received.get(source.getName()));
        }
        assertTrue(new String(received.get("contacts.csv")).contains("Alan Turing"));
        assertTrue(new String(received.get("calllog.csv")).contains("5550101"));
        assertTrue(new String(received.get("message.csv")).contains("\"5550102\",\"1700000000001\",\"1\",\"See you at noon\",\"1\""));
        // Four source files plus the contacts, call log and message CSV files make 7.
        assertEquals(sources.size() + 3, received.size());
        // A collected file is sent with its own path as destination.
        assertTrue(phone.files.stream().anyMatch(f -> f.getPath().endsWith("/acme/backup/collect/contacts.csv")));
    }

    @Test
    public void newPhonePausingHoldsTheMoveUntilItResumes() throws Exception {
        OldPhoneTransferActivity transfer = join();
        phone.pause();
        phone.select();
        // Waits for the NewPhone to receive a message with json_msg_type 5 after selecting while
        // paused.
        assertTrue(await(() -> phone.messages.stream().anyMatch(m -> m.getIntValue("json_msg_type") == 5), 20000));
        // Blocks for a full second, since the condition is never true, to give any wrongly sent
        // file time to arrive.
        await(() -> false, 1000);
        assertEquals(0, phone.files.size());
        phone.resume();
        assertTrue(await(() -> shown(transfer) instanceof TransferredFragment, 60000));
        // After resuming, every item of the selection arrives: 4 + 3 = 7.
        assertEquals(sources.size() + 3, phone.files.size());
    }

    @Test
    public void newPhoneCancellingHalfWayGetsTheRestWithItsNextSelection() throws Exception {
        OldPhoneTransferActivity transfer = join();
        // The NewPhone cancels after its second file. The old phone then returns to waiting for a
        // selection instead of finishing.
        phone.cancelAfter(2);
        phone.select();
        assertTrue(await(() -> phone.files.size() == 2 && shown(transfer) instanceof WaitForItemSelectionFragment, 60000));
        assertFalse(service.isTransferFinished());
        // Cleared so the next await sees the new manifest rather than the old one.
        phone.manifest = null;
        phone.requestManifest(2);
        assertTrue(await(() -> phone.manifest != null, 20000));
        phone.select();
        assertTrue(await(() -> shown(transfer) instanceof TransferredFragment, 60000));
        List<String> received = new ArrayList<>();
        phone.files.forEach(file -> received.add(file.getName()));
        assertTrue(received.contains("message.csv"));
        // After the second selection, each source file and the message CSV must have arrived
        // across the two rounds.
        sources.forEach(source -> assertTrue(source.getName(), received.contains(source.getName())));
    }

    @Test
    public void newPhoneLeavingHalfWayEndsOnConnectionBroken() throws Exception {
        OldPhoneTransferActivity transfer = join();
        // The NewPhone disconnects after its second file. The screen must show
        // ConnectionBrokenFragment, with exactly those 2 files received.
        phone.dropAfter(2);
        phone.select();
        assertTrue(await(() -> shown(transfer) instanceof ConnectionBrokenFragment, 60000));
        assertEquals(2, phone.files.size());
    }
}
