/*
 * Checks the SDK singleton's lifecycle under Robolectric. start moves the connection state to IDLE
 * and stop moves it back to INIT, and the in-process BroadcastDispatcher carries the matching
 * sdk_state values 0 then 1, with a receiver registered later getting only the last value. It also
 * checks that a device key is still built when the telephony shadow denies the phone-state
 * permission. Each test starts from SdkTestSupport.freshSdk, and tearDown releases the singletons,
 * so no SDK state carries over into the next test.
 */
package com.brivanix.sdk;

import static com.brivanix.sdk.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.brivanix.sdk.api.DmConnectionState;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.broadcast.BroadcastDispatcher;
import com.brivanix.sdk.broadcast.DeviceInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkLifecycleTest {

    @After
    public void tearDown() throws Exception {
        // Stops any group and SDK this test started and nulls the singletons by reflection, so the
        // next test in any class builds them on its own application with port 31637 free.
        SdkTestSupport.release();
    }

    @Test
    public void startAndStopMoveBetweenInitAndIdle() throws Exception {
        DmZapyaSDK sdk = SdkTestSupport.freshSdk();
        // The await condition reads this list while the receiver adds to it; a copy-on-write list
        // lets subList and equals run during adds without a ConcurrentModificationException.
        List<Integer> sdkStates = new CopyOnWriteArrayList<>();
        BroadcastDispatcher.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent without the extra is recorded as -1, which would make the final pair
                // check fail.
                sdkStates.add(intent.getIntExtra("sdk_state", -1));
            }
        }, new IntentFilter("sdk_state_changed"));
        sdk.start();
        // await runs the main looper between polls, so state changes posted there are processed
        // before each check.
        assertTrue(await(() -> DmZapyaSDK.getConnectState() == DmConnectionState.STATE_IDLE, 10000));
        sdk.stop();
        assertTrue(await(() -> DmZapyaSDK.getConnectState() == DmConnectionState.STATE_INIT, 10000));
        // the bus is sticky: an earlier test's last state may come first
        assertTrue(await(() -> sdkStates.size() >= 2
                && sdkStates.subList(sdkStates.size() - 2, sdkStates.size()).equals(List.of(0, 1)), 5000));
        // a later receiver gets the sticky state alone: the first one hears it no more
        int heard = sdkStates.size();
        List<Integer> late = new CopyOnWriteArrayList<>();
        BroadcastDispatcher.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                late.add(intent.getIntExtra("sdk_state", -1));
            }
        }, new IntentFilter("sdk_state_changed"));
        // Idling the main looper lets the dispatcher deliver the sticky intent to the new receiver
        // before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1), late);
        // An unchanged count shows that registering a second receiver did not replay the sticky
        // intent to the first one.
        assertEquals(heard, sdkStates.size());
    }

    @Test
    public void deviceKeyIsMadeWithoutPhoneIdentity() throws Exception {
        SdkTestSupport.freshSdk();
        // the app holds no phone identity right, so the device gives no id
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        String key = DeviceInfo.getDeviceKey(app);
        // The key is the failure message, so a failing run shows it; a leading "null" is what
        // string concatenation of a missing id would produce.
        assertFalse(key, key.startsWith("null"));
    }
}
