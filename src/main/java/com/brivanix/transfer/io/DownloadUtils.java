/*
 * Helpers for preparing and checking downloads. They cover a network gate that returns a state
 * code, choosing a destination name and an unused path from the URL and response headers, storage
 * and free-space checks, rewriting a host through the SDK's user lookup, and small string helpers.
 * resolveDownloadPath is the main path: guessFileName picks a name, the extension is split off or
 * guessed from the MIME type, the directory comes from originFilename, and generateUniqueFileName
 * finds a free path. Lookups by IMEI or IP go through the SDK's weak instance and yield null when
 * it is not available.
 */
package com.brivanix.transfer.io;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.webkit.MimeTypeMap;

import com.brivanix.sdk.connection.PortConfig;
import com.brivanix.sdk.api.DmUserHandle;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.transfer.api.DmCompatibleFile;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadUtils {
    private static final Pattern contentDispositionPattern = Pattern.compile("attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"");
    /**
     * Seeded from uptime; generateUniqueFileName draws its random steps between candidate suffixes
     * from it.
     */
    public static Random random = new Random(SystemClock.uptimeMillis());

    // Positive values mean the transfer may proceed, negative values mean it is blocked.
    public static int checkNetworkState(int networkAllowed, String imei, Context context) {
        // With networkAllowed 0, the result is -3 when an IMEI is given but no user has it, 3 when
        // the active network is missing or not Wi-Fi, and 1 otherwise. For other values, no active
        // network gives -2 for 1 and -1 for the rest. A value of 1 gives 1 only on Wi-Fi outside
        // the SDK network and -2 otherwise, and any other value with a network gives 2.
        int state = 1;
        if (isZapyaNetwork(networkAllowed)) {
            if (imei != null && !hasUserByImei(imei)) {
                state = -3;
            } else {
                Integer type = getActiveNetworkType(context);
                if (type == null || type.intValue() != ConnectivityManager.TYPE_WIFI) {
                    state = 3;
                }
            }
        } else {
            Integer type = getActiveNetworkType(context);
            if (type == null) {
                state = networkAllowed == 1 ? -2 : -1;
            } else if (networkAllowed == 1) {
                if (type.intValue() != ConnectivityManager.TYPE_WIFI || isInZapyaNetwork()) {
                    state = -2;
                }
            } else {
                state = 2;
            }
        }
        return state;
    }

    public static Integer getActiveNetworkType(Context context) {
        Integer type;
        try {
            // "connectivity" is the connectivity service name. The method returns null when there
            // is no service, no active network, or any exception, so callers treat null as
            // offline.
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService("connectivity");
            if (conn == null) {
                type = null;
            } else {
                NetworkInfo info = conn.getActiveNetworkInfo();
                type = info == null ? null : Integer.valueOf(info.getType());
            }
        } catch (Exception e) {
            type = null;
        }
        return type;
    }

    public static String getDeviceTag() {
        return "id=" + DmZapyaSDK.getDeviceId() + " ";
    }

    // Appends "-<number>" with growing random steps until a free name is found.
    private static String generateUniqueFileName(Context context, String dirname, String baseFileName, String extension) throws DownloadException {
        int fileNamePriority = 1;
        // Keeps the path under 255 characters, leaving room for the directory, separator,
        // extension, the ".dm" suffix and 5 characters for a numeric suffix. E.g., a 20-character
        // directory with ".mp4" gives 255-20-3-4-1-5 = 222, and a longer base name is cut to 221
        // characters.
        int maxFileSegmentLength = 255 - dirname.length() - ".dm".length() - extension.length() - File.separator.length() - 5;
        if (baseFileName.length() > maxFileSegmentLength && maxFileSegmentLength > 0) {
            baseFileName = baseFileName.substring(0, maxFileSegmentLength - 1);
        }
        String fullFilename = dirname + File.separator + baseFileName + extension;
        // A name counts as taken if either the file itself or its ".dm" variant exists.
        if (!DmCompatibleFile.fromPath(fullFilename).exists() && !DmCompatibleFile.fromPath(fullFilename + ".dm").exists()) {
            return dirname + File.separator + baseFileName + extension;
        }
        fullFilename = baseFileName + "-";
        // The outer loop takes fileCount 1, 10, 100 and so on up to 10^8, which is 9 rounds, and
        // each round tries 9 numbers. The next number is found by adding a random step from 1 to
        // fileCount. The first round therefore tries -1 to -9, and later rounds take steps of up
        // to 10, 100 and beyond. If all 81 candidates are taken, a DownloadException with status 3
        // is thrown.
        for (int fileCount = 1; fileCount < 1000000000; fileCount *= 10) {
            for (int iteration = 0; iteration < 9; iteration++) {
                String tempFilename = dirname + File.separator + fullFilename + fileNamePriority + extension;
                if (!DmCompatibleFile.fromPath(tempFilename).exists() && !DmCompatibleFile.fromPath(tempFilename + ".dm").exists()) {
                    return dirname + File.separator + fullFilename + fileNamePriority + extension;
                }
                fileNamePriority += random.nextInt(fileCount) + 1;
            }
        }
        throw new DownloadException(3, "failed to generate an unused filename on internal download storage");
    }

    public static String sanitizeFileName(String filename) {
        return filename.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
    }

    public static String resolveDownloadPath(Context context, String url, String originFilename, String contentDisposition, String contentLocation, String mimeType, String category) throws DownloadException {
        String filename = guessFileName(url, originFilename, contentDisposition, contentLocation);
        String directory = null;
        String dotSeparatedExtension = null;
        // A name without a dot gets an extension from guessExtension with mustHaveExtension true,
        // so it always ends up with one. Otherwise the text from the last dot on becomes the
        // extension; e.g., "clip.tar.gz" gives base "clip.tar" and extension ".gz".
        int lastDotIndex = filename.lastIndexOf('.');
        if (lastDotIndex < 0) {
            dotSeparatedExtension = guessExtension(mimeType, true);
        } else {
            dotSeparatedExtension = suffixFrom(mimeType, filename, lastDotIndex);
            filename = filename.substring(0, lastDotIndex);
        }
        // The directory is everything before the last slash of originFilename; e.g.,
        // "/sdcard/a/b.txt" gives "/sdcard/a". With no slash, the whole of originFilename is used.
        // Without originFilename the directory is empty, so the path starts with the separator.
        if (originFilename != null) {
            lastDotIndex = originFilename.lastIndexOf('/');
            if (lastDotIndex >= 0) {
                directory = originFilename.substring(0, lastDotIndex);
            } else {
                directory = originFilename;
            }
        }
        if (directory == null) {
            directory = "";
        }
        return generateUniqueFileName(context, directory, filename, dotSeparatedExtension);
    }

    private static String suffixFrom(String mimeType, String filename, int lastDotPosition) {
        String extra = null;
        if (null == null) {
            extra = filename.substring(lastDotPosition);
        }
        return extra;
    }

    /**
     * Sources are tried in order. First comes the last segment of originFilename unless it ends
     * with a slash, then the quoted filename in an attachment Content-Disposition, then the
     * decoded Content-Location, and finally the decoded URL. The last two are skipped if they end
     * with '/' or contain '?' (character 63), and a URL with no slash yields nothing. The result
     * is sanitized, with "downloadfile" used when no source applies.
     */
    private static String guessFileName(String url, String originFilename, String contentDisposition, String contentLocation) {
        int index;
        String filename = null;
        if (null == null && originFilename != null && !originFilename.endsWith("/")) {
            index = originFilename.lastIndexOf('/') + 1;
            if (index > 0) {
                filename = originFilename.substring(index);
            } else {
                filename = originFilename;
            }
        }
        if (filename == null && contentDisposition != null) {
            filename = extractDispositionName(contentDisposition);
            if (filename != null) {
                index = filename.lastIndexOf('/') + 1;
                if (index > 0) {
                    filename = filename.substring(index);
                }
            }
        }
        if (filename == null && contentLocation != null) {
            contentLocation = Uri.decode(contentLocation);
            if (contentLocation != null && !contentLocation.endsWith("/") && contentLocation.indexOf(63) < 0) {
                index = contentLocation.lastIndexOf('/') + 1;
                if (index > 0) {
                    contentLocation = contentLocation.substring(index);
                }
                filename = contentLocation;
            }
        }
        if (filename == null) {
            contentLocation = Uri.decode(url);
            if (contentLocation != null && !contentLocation.endsWith("/") && contentLocation.indexOf(63) < 0) {
                index = contentLocation.lastIndexOf('/') + 1;
                if (index > 0) {
                    filename = contentLocation.substring(index);
                }
            }
        }
        return sanitizeFileName(filename == null ? "downloadfile" : filename);
    }

    /**
     * Maps the MIME type through Android's MimeTypeMap. When the type is unknown, text/html gives
     * ".html", other text types give ".txt" and anything else gives ".bin". The last two apply
     * only when mustHaveExtension is set; otherwise the result is null.
     */
    private static String guessExtension(String mimeType, boolean mustHaveExtension) {
        String extLoader = null;
        if (mimeType != null) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (extension != null) {
                extLoader = "." + extension;
            }
        }
        if (extLoader == null) {
            if (mimeType == null || !mimeType.toLowerCase().startsWith("text/")) {
                if (mustHaveExtension) {
                    extLoader = ".bin";
                }
            } else if (mimeType.equalsIgnoreCase("text/html")) {
                extLoader = ".html";
            } else if (mustHaveExtension) {
                extLoader = ".txt";
            }
        }
        return extLoader;
    }

    public static void checkStorageMounted(long fileSize, String destination) throws DownloadException {
        if (!isStorageAvailable(destination)) {
            throw new DownloadException(1, "sd unmounted");
        }
    }

    public static boolean isZapyaNetwork(int network) {
        return network == 0;
    }

    public static boolean isStorageAvailable(String destination) {
        // True for destinations that do not begin with the external storage directory path; for
        // those that do, true only when its state is "mounted".
        return destination.indexOf(Environment.getExternalStorageDirectory().toString()) != 0 || Environment.getExternalStorageState().equals("mounted");
    }

    /**
     * Joins values into strings of at most itemPerChunk items separated by ", ", wrapping String
     * values in single quotes. E.g., ["a", 2, "b"] with 2 per chunk gives "'a', 2" and "'b'". An
     * empty collection yields null, not an empty array.
     */
    public static String[] chunkQuotedValues(Collection<?> values, int itemPerChunk) {
        String[] chunked = null;
        if (!values.isEmpty()) {
            List<String> chunks = new ArrayList<>();
            Iterator<?> iterator = values.iterator();
            StringBuilder chunkBuilder = null;
            int index = 0;
            while (iterator.hasNext()) {
                if (chunkBuilder == null) {
                    chunkBuilder = new StringBuilder();
                }
                Object next = iterator.next();
                if (next instanceof String) {
                    chunkBuilder.append("'").append(next).append("'");
                } else {
                    chunkBuilder.append(next);
                }
                index++;
                if (index >= itemPerChunk) {
                    chunks.add(chunkBuilder.toString());
                    chunkBuilder = null;
                    index = 0;
                } else if (iterator.hasNext()) {
                    chunkBuilder.append(", ");
                } else {
                    chunks.add(chunkBuilder.toString());
                }
            }
            chunked = chunks.toArray(new String[chunks.size()]);
        }
        return chunked;
    }

    /**
     * Measures free bytes on the filesystem holding the destination's parent directory, returning
     * 0 when the last slash is at position 0 or absent, or when StatFs fails. The block-count
     * fallback is used before API 18 or if getAvailableBytes throws, and it holds back 4 blocks.
     * E.g., 1000 free blocks of 4096 bytes gives 996 × 4096 = 4079616.
     */
    public static long getAvailableSpace(String destination) {
        long freeSpace = 0;
        int index = destination.lastIndexOf("/");
        if (index > 0) {
            try {
                StatFs stats = new StatFs(destination.substring(0, index));
                if (Build.VERSION.SDK_INT >= 18) {
                    try {
                        freeSpace = stats.getAvailableBytes();
                    } catch (Exception e) {
                        freeSpace = (((long) stats.getAvailableBlocks()) - 4) * ((long) stats.getBlockSize());
                    }
                } else {
                    freeSpace = (((long) stats.getAvailableBlocks()) - 4) * ((long) stats.getBlockSize());
                }
            } catch (Exception e) {
            }
        }
        return freeSpace;
    }

    public static boolean isFeatureDisabled() {
        return false;
    }

    /**
     * Replaces the URL's host with the IP address of the user found under that host string. When
     * that user's HTTP port is non-zero, every ":" plus default port is swapped for ":" plus that
     * port. A malformed URL, or no user or address, leaves the URL unchanged.
     */
    public static String resolveHostUrl(String url) {
        String processedUrl = url;
        try {
            String host = new URL(url).getHost();
            DmUserHandle user = findUserByImei(host);
            if (!(user == null || user.getIpAddr() == null)) {
                String newUrl = url.replaceFirst(host, user.getIpAddr());
                if (user.getHttpPort() != 0) {
                    newUrl = newUrl.replaceAll(":" + PortConfig.getDefaultPort(), ":" + user.getHttpPort());
                }
                processedUrl = newUrl;
            }
        } catch (MalformedURLException e) {
        }
        return processedUrl;
    }

    public static boolean isInZapyaNetwork() {
        return DmZapyaSDK.isZapyaNetwork();
    }

    public static boolean isDeviceModelMatch() {
        return Build.MODEL.contains("");
    }

    public static boolean hasUserByImei(String imei) {
        return findUserByImei(imei) != null;
    }

    public static String getUrlFileName(String url) {
        String fileName = "";
        try {
            String encodedName;
            String urlFile = new URL(url).getFile();
            int lastSeparatorIndex = urlFile.lastIndexOf("/");
            if (lastSeparatorIndex >= 0) {
                encodedName = urlFile.substring(lastSeparatorIndex + 1);
            } else {
                encodedName = urlFile;
            }
            fileName = URLDecoder.decode(encodedName, "UTF-8");
        } catch (Exception e) {
        }
        return fileName;
    }

    public static String getUrlHost(String url) {
        String host = "";
        try {
            return new URL(url).getHost();
        } catch (Exception e) {
            return host;
        }
    }

    public static DmUserHandle findUserByImei(String imei) {
        DmZapyaSDK service = DmZapyaSDK.getWeakInstance();
        if (service != null) {
            return service.findUserByImei(imei);
        }
        return null;
    }

    public static DmUserHandle findUserByIp(String ip) {
        DmZapyaSDK service = DmZapyaSDK.getWeakInstance();
        if (service != null) {
            return service.findUserByIpAddress(ip);
        }
        return null;
    }

    public static boolean isApkFile(String fileName) {
        return fileName != null && fileName.toLowerCase().endsWith(".apk");
    }

    /**
     * Matches only the attachment form with a double-quoted filename; e.g., attachment;
     * filename="report.pdf" gives report.pdf, and other forms give null.
     */
    private static String extractDispositionName(String header) {
        try {
            Matcher m = contentDispositionPattern.matcher(header);
            if (m.find()) {
                return m.group(1);
            }
        } catch (IllegalStateException e) {
        }
        return null;
    }

    /**
     * mStatus holds the thrower's code: 1 when checkStorageMounted finds storage unmounted, and 3
     * when no unused file name is found. mMessage is kept in its own field and is not passed to
     * Exception.
     */
    public static class DownloadException extends Exception {
        public String mMessage;
        public int mStatus;

        public DownloadException(int status, String message) {
            this.mStatus = status;
            this.mMessage = message;
        }
    }
}
