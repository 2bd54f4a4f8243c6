package com.mitara.mover;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.brivanix.sdk.SdkTestSupport;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.broadcast.BroadcastDispatcher;
import com.brivanix.sdk.broadcast.LocalPrefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Test helpers for the app's screens. */
public final class MoverTestSupport {
    private MoverTestSupport() {
    }

    /**
     * Builds the real service on an SDK of this test's application and hands its binder to
     * Robolectric, as Android's binding would.
     */
    public static OldPhoneService bindService() throws Exception {
        SdkTestSupport.freshSdk();
        OldPhoneService service = Robolectric.buildService(OldPhoneService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), OldPhoneService.class), service.onBind(null));
        return service;
    }

    /**
     * Stops the service and drops the SDK's singletons: the stop ends on the SDK's own thread after
     * this test, so the next test must not inherit that SDK.
     */
    public static void release(OldPhoneService service) throws Exception {
        service.stopHotspot();
        for (Class<?> c : new Class<?>[] {DmZapyaSDK.class, LocalPrefs.class, BroadcastDispatcher.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
