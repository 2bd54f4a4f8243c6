/*
 * Downloads one thumbnail on a background thread that starts as soon as the task is built. run
 * holds a partial wake lock while downloadThumbnail fetches the image into a temporary file,
 * checks that it decodes as an image and renames it into place. The result is then passed to the
 * listener.
 */
package com.brivanix.transfer.download;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.brivanix.transfer.api.DmCompatibleFile;
import com.brivanix.transfer.api.DmFileOutputStreamHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ThumbnailTask implements Runnable {
    private Context context;
    private ThumbItem item;
    private TransferListener listener;
    private Thread thread;

    public ThumbnailTask(Context app, ThumbItem item, TransferListener listener) {
        this.item = item;
        this.listener = listener;
        context = app;
        thread = new Thread(this, "thumbThread");
        thread.start();
    }

    /**
     * Returns true when the destination already exists, without fetching again, and false on any
     * network, write, decode or rename failure.
     */
    public boolean downloadThumbnail(ThumbItem item) {
        File destFile = DmCompatibleFile.fromPath(item.localPath);
        if (destFile.exists())
            return true;
        String url = item.resolveUrl();

        try {
            URL url_ = new URL(url.trim());
            HttpURLConnection connection = (HttpURLConnection) url_.openConnection();

            connection.setDoInput(true);

            // The connect timeout is 30 seconds and the read timeout between bytes is 10 seconds.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(10000);

            connection.connect();
            InputStream input = connection.getInputStream();

            if (input != null) {
                // The download goes to "<localPath>.dm", so a partial file never sits at the
                // destination path; for example "/t/a.jpg" is written first to "/t/a.jpg.dm".
                String path = item.localPath + ".dm";
                BufferedOutputStream outstream = null;
                File tmpFile = DmCompatibleFile.fromPath(path);
                try {
                    outstream = new BufferedOutputStream(DmFileOutputStreamHelper.fromFile(tmpFile));
                    byte[] buffer = new byte[2048];
                    int len;

                    while ((len = input.read(buffer)) != -1) {
                        outstream.write(buffer, 0, len);
                    }
                } catch (Exception ex) {
                    // When a write fails, the partial temporary file is removed; the finally block
                    // still runs and closes both streams before false is returned.
                    tmpFile.delete();
                    return false;
                } finally {
                    try {
                        if (outstream != null) {
                            outstream.flush();
                            outstream.close();
                        }

                        if (input != null) {
                            input.close();
                        }
                    } catch (IOException e) {
                    }
                }

                // Only keep the download if it decodes as an image
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = 1;
                // Decoding only the bounds reads the image header without building a bitmap, and
                // an undecodable file leaves outWidth and outHeight at -1.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(tmpFile.getAbsolutePath(), opts);

                if (opts.mCancel || opts.outWidth == -1 || opts.outHeight == -1) {
                    tmpFile.delete();
                    return false;
                }

                // The rename is the only step that creates the destination, so a file found there
                // later always passed the image check.
                if (!tmpFile.renameTo(destFile)) {
                    tmpFile.delete();
                    return false;
                }
                return true;
            }
        } catch (Exception ex) {
            // Any failure outside the copy block is printed and falls through to return false.
            ex.printStackTrace();
        }

        return false;
    }

    @Override
    public void run() {
        android.os.PowerManager.WakeLock wakeLock = null;
        android.os.PowerManager pm = (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
        try {
            wakeLock = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "DmThumbThread");
            wakeLock.acquire();
            boolean res = downloadThumbnail(item);
            // The listener is told the outcome while the wake lock is still held, and the finally
            // block releases the lock even if the download or the listener throws.
            listener.notifyTask(item, res);
        } finally {
            if (wakeLock != null) {
                wakeLock.release();
            }
        }
    }

}
