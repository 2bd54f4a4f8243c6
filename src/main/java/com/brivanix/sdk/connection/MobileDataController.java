/*
 * Switches mobile data off for the duration of a suspend and back on at resume, using hidden
 * framework methods reached by reflection. suspendMobileData and resumeMobileData act only below
 * API 21 and when DmZapyaSDK.disableMobileData is set. Suspend records whether data was on; resume
 * re-enables it only if it was on then and is off now. Writes try ConnectivityManager first, then
 * two TelephonyManager routes, and failed reflective invocations are caught and turned into a
 * false result or a fallback.
 */
package com.brivanix.sdk.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.brivanix.sdk.api.DmZapyaSDK;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MobileDataController {
    /**
     * Data state read at the last suspend; resume turns data back on only when this is true.
     */
    boolean wasMobileDataEnabled;
    /**
     * Set by every suspend call, even when nothing was switched, and cleared by every resume;
     * resume changes nothing unless it is set.
     */
    private boolean suspended;

    private void applyMobileData(boolean enable) {
        setMobileData(DmZapyaSDK.getContext(), enable);
    }

    public static boolean isMobileDataEnabled(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Boolean enabled;
        try {
            // Any failure here, such as the hidden method being absent, falls back to the
            // TelephonyManager getter.
            enabled = (Boolean) cm.getClass().getMethod("getMobileDataEnabled").invoke(cm);
        } catch (Exception e) {
            return isDataEnabledViaTelephony(context);
        }
        return enabled;
    }

    public static boolean setDataEnabledViaTelephony(Context context, boolean enabled) {
        boolean result = false;
        TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Method getITelephonyMethod = telephonyService.getClass().getDeclaredMethod("getITelephony");
            getITelephonyMethod.setAccessible(true);
            Object iTelephonyObj = getITelephonyMethod.invoke(telephonyService);
            // Picks enableDataConnectivity or disableDataConnectivity on the object returned by
            // the hidden getITelephony, and returns whatever Boolean that call gives.
            Method method = iTelephonyObj.getClass().getDeclaredMethod(new StringBuilder(String.valueOf(enabled ? "en" : "dis")).append("ableDataConnectivity").toString());
            if (method != null) {
                method.setAccessible(true);
                result = (Boolean) method.invoke(iTelephonyObj);
            } else {
                result = false;
            }
            return result;
        } catch (Exception e) {
            result = false;
            return false;
        }
    }

    public static boolean isDataEnabledViaTelephony(Context context) {

        try {
            TelephonyManager telephonyService = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            Method method = telephonyService.getClass().getDeclaredMethod("getDataEnabled");
            if (method != null) {
                Boolean obj = (Boolean) method.invoke(telephonyService);
                return obj.booleanValue();
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public static boolean setMobileData(Context context, boolean enable) {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Method[] methods = cm.getClass().getDeclaredMethods();
        // Calls the first declared method whose name starts with setMobileDataEnabled and invokes
        // without throwing; a failing candidate leaves result false and the scan goes on.
        for (Method method : methods) {
            if (method.getName().startsWith("setMobileDataEnabled")) {
                try {
                    method.setAccessible(true);
                    method.invoke(cm, new Object[]{Boolean.valueOf(enable)});
                    result = true;
                    break;
                } catch (IllegalArgumentException e) {
                    result = false;
                } catch (IllegalAccessException e) {
                    result = false;
                } catch (InvocationTargetException e) {
                    result = false;
                } catch (Exception e) {
                    result = false;
                }
            }
        }
        // Falls back in order to the ITelephony toggle and then the TelephonyManager setter, each
        // tried only when the step before reported false.
        if (!result) {
            result = setDataEnabledViaTelephony(context, enable);
        }
        if (!result) {
            return setDataEnabledViaSetter(context, enable);
        }
        return result;
    }

    public static boolean setDataEnabledViaSetter(Context context, boolean enable) {
        try {
            TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Method method = telephonyService.getClass().getDeclaredMethod("setDataEnabled", Boolean.TYPE);
            if (method != null) {
                method.invoke(telephonyService, enable);
            }
            // Counts as success whenever the invocation does not throw; there is no return value
            // to check.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void suspendMobileData() {
        // Below API 21 only; on newer systems nothing is switched but the suspended flag is still
        // set.
        if (Build.VERSION.SDK_INT < 21 && DmZapyaSDK.disableMobileData) {
            this.wasMobileDataEnabled = isMobileDataEnabled(DmZapyaSDK.getContext());
            if (this.wasMobileDataEnabled) {
                applyMobileData(false);
            }
        }
        this.suspended = true;
    }

    public void resumeMobileData() {
        if (Build.VERSION.SDK_INT < 21 && DmZapyaSDK.disableMobileData && this.suspended) {
            // Restores data only if it was on at suspend and is now off, so data that is already
            // back on is not switched again.
            if (!isMobileDataEnabled(DmZapyaSDK.getContext()) && this.wasMobileDataEnabled) {
                applyMobileData(true);
            }
        }
        this.suspended = false;
    }
}
