/*
 * Reads the resource APK path from the test config on the classpath, parses that APK with
 * DmPackageUtils, and checks the package name, version code, version name and minimum SDK it
 * reports.
 */
package com.brivanix.transfer.api;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DmPackageUtilsApkTest {

    @Test
    public void readsPackageNameAndVersionFromTheBuiltApk() throws Exception {
        // the resource APK that the build makes from this app's manifest
        Properties config = new Properties();
        try (InputStream in = getClass().getClassLoader()
                .getResourceAsStream("com/android/tools/test_config.properties")) {
            // If the properties resource is absent, getResourceAsStream gives null and load
            // throws, failing the test before any parsing.
            config.load(in);
        }
        DmPackageUtils.DmPackageInfo info = DmPackageUtils.getInstance()
                .getPackageInfo(config.getProperty("android_resource_apk"));
        assertEquals("com.mitara.mover", info.packageName);
        assertEquals(2120419, info.versionCode);
        assertEquals("3.1.0", info.versionName);
        assertEquals(21, info.minSdkVersion);
    }
}
