/*
 * Checks that DmMD5 can resume from a saved state: after a split run, its digest equals the JDK's
 * one-pass MD5, and after safeReset a single full update matches again.
 */
package com.brivanix.sdk.jni;

import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;

import org.junit.Test;

public class DmMD5Test {

    @Test
    public void resumedFromSavedStateGivesOnePassDigest() throws Exception {
        byte[] data = new byte[200000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31 + 7);
        }
        DmMD5 first = new DmMD5();
        first.safeInit(null);
        // 70001 is not a multiple of MD5's 64-byte block (1093 × 64 + 49), so the saved state must
        // carry a partly filled block.
        byte[] saved = first.safeUpdate(data, 0, 70001);

        DmMD5 resumed = new DmMD5();
        resumed.safeInit(saved);
        resumed.safeUpdate(data, 70001, data.length - 70001);

        String expected = DmMD5.byteHEX(MessageDigest.getInstance("MD5").digest(data));
        assertEquals(expected, DmMD5.byteHEX(resumed.safeDigest()));
        resumed.safeReset();
        resumed.safeUpdate(data, 0, data.length);
        assertEquals(expected, DmMD5.byteHEX(resumed.safeDigest()));
    }
}
