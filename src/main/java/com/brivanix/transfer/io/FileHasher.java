/*
 * Computes MD5 digests of files as uppercase hexadecimal strings. Results are cached in
 * QueryLookup.map under the absolute path plus the last-modified time, so a changed modification
 * time leads to a new key. getCachedFileHash reads the cache and stores non-empty results there.
 * getFileHash does the same only when its flag is set, and it also requires a regular file. Both
 * return null for a null path, a missing file, or a failed hash.
 */
package com.brivanix.transfer.io;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileHasher {
    private static char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    public static String getCachedFileHash(String path) {
        String hash = null;
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                // E.g., "/sdcard/a.bin_12345"; entries under older times remain in the map.
                String cacheKey = file.getAbsolutePath() + "_" + file.lastModified();
                if (QueryLookup.map.containsKey(cacheKey)) {
                    hash = QueryLookup.map.get(cacheKey);
                } else {
                    hash = computeFileHash(path, -1);
                    if (!TextUtils.isEmpty(hash)) {
                        QueryLookup.map.put(cacheKey, hash);
                    }
                }
            }
        }
        return hash;
    }

    // Hashes the file; with a non-negative length, stops before the chunk that would exceed it.
    public static String computeFileHash(String filename, long length) {
        String result = null;
        InputStream is = null;
        try {
            is = new FileInputStream(filename);
            byte[] buffer = new byte[4096];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // offset counts the bytes read so far, and a read that takes it past length is dropped
            // whole. With length 10000 and full 4096-byte reads, only 8192 bytes are hashed;
            // length 0 hashes nothing.
            int offset = 0;
            while (true) {
                int numRead = is.read(buffer);
                if (numRead <= 0) {
                    break;
                }
                offset += numRead;
                if (length >= 0 && offset > length) {
                    break;
                }
                digest.update(buffer, 0, numRead);
            }
            // Each failure is printed and leaves result null, so callers get null rather than an
            // exception; once opened, the stream is closed in every case.
            result = toHexString(digest.digest());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static String getFileHash(String path, boolean cache) {
        String hash = null;
        if (path != null) {
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                String cacheKey = file.getAbsolutePath() + "_" + file.lastModified();
                // With cache false the map is neither read nor written, which forces a fresh hash.
                if (QueryLookup.map.containsKey(cacheKey) && cache) {
                    hash = QueryLookup.map.get(cacheKey);
                } else {
                    hash = computeFileHash(path, -1);
                    if (!(TextUtils.isEmpty(hash) || !cache)) {
                        QueryLookup.map.put(cacheKey, hash);
                    }
                }
            }
        }
        return hash;
    }

    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            // The high nibble comes first, and masking avoids sign extension, so the byte 0xFF
            // gives "FF" and 0x3F gives "3F".
            sb.append(hexDigits[(data[i] & 240) >>> 4]);
            sb.append(hexDigits[data[i] & 15]);
        }
        return sb.toString();
    }
}
