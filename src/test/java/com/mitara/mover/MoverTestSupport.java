package com.mitara.mover;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helpers for the app's screens. */
public final class MoverTestSupport {
    private MoverTestSupport() {
    }

    /** Builds the real service and hands its binder to Robolectric, as Android's binding would. */
    public static OldPhoneService bindService() {
        OldPhoneService service = Robolectric.buildService(OldPhoneService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), OldPhoneService.class), service.onBind(null));
        return service;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
