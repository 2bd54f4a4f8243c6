/*
 * Static helpers that read device facts (product, SDK level, Android release, manufacturer,
 * battery, storage low threshold), count contacts, call log and SMS/MMS rows, pick installed
 * packages eligible for backup and fetch their labels and icons, walk the DCIM and Download
 * folders to list or total files, store a locale index in shared preferences, shorten display
 * strings and render QR codes. Every member is static, and the only fields are a log tag and a
 * fixed package allow-list. Several methods without a Context parameter take one from
 * BackupApp.getInstance(). File scans and provider queries are redone on every call, so repeated
 * calls repeat the work.
 */
package com.mitara.mover.backup;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.mitara.mover.BackupApp;
import com.mitara.mover.manifest.SerializeDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MoverUtils {
    private static final String logTag = MoverUtils.class.getSimpleName();
    /**
     * System packages named here are kept by the first pass of getBackupablePackages despite
     * FLAG_SYSTEM; matching is by exact package name through arrayContains.
     */
    private static final String[] allowedSystemPackages = new String[]{ "com.qiyi.video", "com.sohu.inputmethod.sogou", "com.sankuai.meituan", "com.youku.phone",
        "com.douban.frodo", "com.mt.mtxx.mtxx", "com.tencent.mm", "com.qihoo360.mobilesafe",
        "com.qihoo.appstore", "fm.xiami.main", "com.sohu.inputmethod.sogou.chuizi", "com.ss.android.article.news",
        "com.tencent.mobileqq", "com.netease.newsreader.activity", "com.kugou.android", "com.immomo.momo",
        "com.baidu.BaiduMap", "com.zhihu.android", "com.jingdong.app.mall", "com.autonavi.minimap",
        "com.sina.weibo", "com.taobao.taobao", "com.netease.cloudmusic", "com.eg.android.AlipayGphone" };

    /**
     * Encodes url as a 420x420 QR code with no quiet-zone margin and UTF-8 text. Dark modules
     * become opaque black and the rest stay 0, which in ARGB_8888 is fully transparent. A
     * WriterException from encoding is passed on to the caller.
     */
    public static Bitmap createQrBitmap(String url) throws WriterException {
        AppLog.debugWithTag(logTag, "qrcode: " + url);

        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        hints.put(EncodeHintType.MARGIN, 0);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix bitMatrix = new MultiFormatWriter().encode(url, BarcodeFormat.QR_CODE,
                420, 420, hints);

        int w = bitMatrix.getWidth();
        int h = bitMatrix.getHeight();
        int[] pixels = new int[w * h];
        // Pixels are stored row-major, so module (x, y) goes to index y * w + x; with w = 420,
        // module (5, 2) lands at 845.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (bitMatrix.get(x, y)) pixels[y * w + x] = 0xff000000;
            }
        }

        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);

        return bmp;
    }

    public static String getProductName() {
        return Build.PRODUCT;
    }


    /**
     * Estimates display width by counting characters in U+4E00 to U+9FA5 as two and all others as
     * one, and cuts the string and appends "..." only when that width exceeds maxLength. A null or
     * empty src, or a maxLength below 2, returns src unchanged.
     */
    public static String truncateWithEllipsis(String src, int maxLength) {
        // check if need truncate at end
        if (!TextUtils.isEmpty(src) && maxLength > 1) {
            int length = 0;
            for (int i = 0; i < src.length(); i++) {
                String sub = src.substring(i, i + 1);
                if (sub.matches("[\u4E00-\u9FA5]")) {
                    AppLog.debug("cjk: " + sub);
                    length++;
                }
                length++;
            }

            AppLog.debug("omit called with source [" + src + "], maxLen [" + maxLength + "], length [" + length + "]");

            // Example: "abcdef" with maxLength 4 has width 6, so contentLength is 4 - 1 = 3 and
            // the result is "abc...". The appended dots are not counted against maxLength.
            if (length > maxLength) {
                int endLength = 1;
                // maxLength can exceed the character count here only because CJK characters count
                // double; then the cut falls one before the end. Two CJK characters plus "ab" have
                // width 6, so maxLength 5 keeps 4 - 1 = 3 characters.
                int contentLength = (maxLength > src.length()) ? src.length() - endLength :
                        maxLength - endLength;
                src = src.substring(0, contentLength);
                src += "...";
            }
        }
        return src;
    }

    /**
     * Returns packages with signatures, minus this app, minus system packages not in
     * allowedSystemPackages, minus packages below FIRST_APPLICATION_UID that declare no backup agent.
     * The list from PackageManager is changed in place.
     */
    public static List<PackageInfo> getBackupablePackages(Context context) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
        // The index advances only when nothing was removed, because remove(i) shifts the next
        // element into slot i.
        for (int i = 0; i < packages.size();) {
            PackageInfo pkg = packages.get(i);

            if (
                    (   (pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 &&
                        !arrayContains(allowedSystemPackages, pkg.packageName)
                    ) ||  pkg.applicationInfo.packageName.equals(context.getPackageName())
               ) {
                packages.remove(i);
            } else {
                i++;
            }
        }

        for (int i = 0; i < packages.size();) {
            PackageInfo pkg = packages.get(i);

            // we ignore all system package that is  without Agent
            if (pkg.applicationInfo.uid < Process.FIRST_APPLICATION_UID &&
                    pkg.applicationInfo.backupAgentName == null) {
                AppLog.warnWithTag(logTag, "... ignoring non-agent system package " + pkg.packageName);
                packages.remove(i);
            } else {
                i++;
            }
        }

        return packages;
    }

    /**
     * Depth-first list of regular files under dir, hidden ones included. Directories are descended
     * into but are not returned. A folder that cannot be listed adds nothing.
     */
    public static List<File> listFilesRecursively(File dir)
    {
        List<File> result = new ArrayList<File>();
        File[] entries = dir.listFiles();
        if (entries == null)
            return result;
        for (File entry : entries)
        {
            // Entries that are neither a regular file nor a directory are skipped.
            if (entry.isFile())
                result.add(entry);
            else if (entry.isDirectory())
                result.addAll(listFilesRecursively(entry));
        }
        return result;
    }

    /**
     * Stores index under the "locale" key in the getPrefs file. commit writes synchronously, and
     * getLocale reads the value back with 0 as its default.
     */
    public static void setLocale(Context context, int index) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("locale", index);
        editor.commit();
    }

    /**
     * Linear scan using exact, case-sensitive equals. A null string gives false, because
     * s.equals(null) is false.
     */
    private static boolean arrayContains(String[] array, String string)
    {
        boolean result = false;
        for (String s : array)
        {
            if (s.equals(string))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    public static int getBatteryLevel() {
        int level = 0;
        Context context = BackupApp.getInstance();
        // Passing a null receiver registers nothing and returns the last sticky
        // ACTION_BATTERY_CHANGED intent, or null if there is none.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (batteryIntent != null) {
            // EXTRA_LEVEL is the raw level, read here without dividing by EXTRA_SCALE. The method
            // returns 0 when the intent or the extra is missing.
            level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
        return level;
    }

    public static long getStorageLowBytes(Context context) {
        long lowBytes = 0;
        StorageManager storageManager = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);
        // getStorageLowBytes(File) is found by reflection and applied to the external storage
        // directory. Any reflective failure is printed and 0 is returned.
        try {
            lowBytes = (Long)storageManager.getClass()
                    .getMethod("getStorageLowBytes", File.class)
                    .invoke(storageManager, Environment.getExternalStorageDirectory());
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }
        return lowBytes;
    }

    /**
     * Returns the label of an installed package, or the literal "unknown" when PackageManager has
     * no such package.
     */
    public static String getAppLabel(String packageName) {
        PackageManager pm = BackupApp.getInstance().getPackageManager();
        String appLabel = null;
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
            appLabel = pm.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appLabel = "unknown";
        }

        return appLabel;
    }



    /**
     * Works like listFilesRecursively but skips names starting with '.', so the contents of hidden
     * folders are never visited. A null or missing dir, or one that cannot be listed, gives an
     * empty list.
     */
    private static List<File> listNonHiddenFilesRecursively(File dir) {
        List<File> result = new ArrayList<File>();
        if (null == dir || !dir.exists()) {
            return result;
        }
        File[] entries = dir.listFiles();
        if (entries == null) {
            return result;
        }

        for (File entry : entries) {

            // Skip hidden files and directories, and entries with an empty name.
            String name = entry.getName();
            int len = name.length();
            if (len == 0 || name.charAt(0) == '.') {
                continue;
            }

            if (entry.isFile()) {
                result.add(entry);
            } else if (entry.isDirectory()) {
                result.addAll(listNonHiddenFilesRecursively(entry));
            }
        }
        return result;
    }


    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static int getLocale(Context context) {
        return getPrefs(context).getInt("locale", 0);
    }

    /**
     * Wraps the package icon in SerializeDrawable. It returns null when the package is not found
     * (the exception is swallowed) or when no icon loads.
     */
    public static SerializeDrawable getAppIcon(String packageName) {
        PackageManager pm = BackupApp.getInstance().getPackageManager();
        Drawable icon = null;
        SerializeDrawable result = null;
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
            icon = applicationInfo.loadIcon(pm);
            if (null != icon) {
                result = new SerializeDrawable(icon);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;

    }

    /**
     * A single named preferences file opened with MODE_MULTI_PROCESS. setLocale and getLocale both
     * go through here, so they share the same "locale" key.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("com.android.movepro_language", Context.MODE_MULTI_PROCESS);
    }

    public static String getAndroidVersion() {
        StringBuilder valueBuilder = new StringBuilder();
        valueBuilder.append("Android ")
                .append(Build.VERSION.RELEASE);
        return valueBuilder.toString();
    }

    /**
     * Hard-coded string, separate from getPackageVersionName, which reads the versionName of the
     * installed package.
     */
    public static String getMoverVersion() {
        return "3.1.0";
    }

    /**
     * Returns null if the lookup throws for any reason or the package has no versionName.
     */
    public static String getPackageVersionName(Context context) {
        String versionName = null;
        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch(Exception ignored) { }
        return versionName;
    }

    public static int getContactsCount() {
        // Projects only the _ID column because only the row count is used. A null cursor counts as
        // 0, and the cursor is closed right after counting.
        Cursor cursor = BackupApp.getInstance().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ ContactsContract.Contacts._ID },
                null, null, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    public static int getCallLogCount() {
        Cursor cursor = BackupApp.getInstance().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{ CallLog.Calls._ID },
                null, null, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Sums two separate queries, SMS first and then MMS. A null cursor from either one adds 0, so
     * the result totals only the providers that returned a cursor.
     */
    public static int getSmsAndMmsCount() {
        Cursor cursor = BackupApp.getInstance().getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{ Telephony.Sms._ID },
                null, null, null);
        int count = 0;
        if (cursor != null) {
            count += cursor.getCount();
            cursor.close();
        }
        cursor = BackupApp.getInstance().getContentResolver().query(Telephony.Mms.CONTENT_URI,
                new String[]{ Telephony.Mms._ID }, null, null, null);
        if (cursor != null) {
            count += cursor.getCount();
            cursor.close();
        }
        return count;
    }

    public static ArrayList<File> getDcimPhotoFiles() {
        // Scans <external storage>/DCIM, skipping hidden files and folders, and keeps the paths
        // MediaTypes classifies as images. Every call rescans the whole tree.
        List<File> allFileList = listNonHiddenFilesRecursively(new File(Environment.getExternalStorageDirectory() + "/DCIM"));
        ArrayList<File> imageList = new ArrayList<File>();
        if (allFileList != null && allFileList.size() > 0) {
            for (File file : allFileList) {
                String path = file.getAbsolutePath();
                if (MediaTypes.isImageType(MediaTypes.getMediaType(path))) {
                    imageList.add(file);
                }
            }
        }
        return imageList;
    }

    /**
     * Total bytes of the current DCIM image files. File.length gives 0 for a file removed between
     * listing and sizing.
     */
    public static long getDcimPhotoSize() {
        long size = 0;
        for (File file : getDcimPhotoFiles()) {
            size += file.length();
        }
        return size;
    }

    public static ArrayList<File> getDcimVideoFiles() {
        // Same DCIM scan as getDcimPhotoFiles, but it keeps the files MediaTypes classifies as
        // video.
        List<File> allFileList = listNonHiddenFilesRecursively(new File(Environment.getExternalStorageDirectory() + "/DCIM"));
        ArrayList<File> videoList = new ArrayList<File>();
        if (allFileList != null && allFileList.size() > 0) {
            for (File file : allFileList) {
                String path = file.getAbsolutePath();
                if (MediaTypes.isVideoType(MediaTypes.getMediaType(path))) {
                    videoList.add(file);
                }
            }
        }
        return videoList;
    }

    public static long getDcimVideoSize() {
        long size = 0;
        for (File file : getDcimVideoFiles()) {
            size += file.length();
        }
        return size;
    }

    /**
     * Sums <external storage>/Download including hidden files, because it uses
     * listFilesRecursively instead of the non-hidden walk used for DCIM. A missing folder gives 0.
     */
    public static long getDownloadSize() {
        long size = 0;
        File downloadDir = new File(Environment.getExternalStorageDirectory() + "/Download");
        if (downloadDir.exists() && downloadDir.isDirectory()) {
            for (File file : listFilesRecursively(downloadDir)) {
                size += file.length();
            }
        }
        return size;
    }

    /**
     * Compares Build.MANUFACTURER with a fixed lowercase string using case-sensitive equals. A
     * null manufacturer gives false.
     */
    public static boolean isSmartisanDevice() {
        return "smartisan".equals(Build.MANUFACTURER);
    }
}
