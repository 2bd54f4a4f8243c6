/*
 * Describes one thumbnail to fetch, with its source url, its local destination and the download
 * items waiting on it. ThumbnailQueue uses equals to merge duplicate requests, and ThumbnailTask
 * calls resolveUrl to pick the address it fetches.
 */
package com.brivanix.transfer.download;

import com.brivanix.transfer.io.DownloadUtils;

import java.util.LinkedList;
import java.util.List;

public class ThumbItem {
    public String url;
    public String localPath;
    public int network = 0;
    /**
     * Collects the download items that asked for this thumbnail; ThumbnailQueue merges the tasks
     * of duplicate requests into this list.
     */
    public List<DownloadItem> tasks = new LinkedList<DownloadItem>();

    /**
     * A network passing DownloadUtils.isZapyaNetwork has its url resolved through
     * DownloadUtils.resolveHostUrl. Other networks use the url as given.
     */
    public String resolveUrl() {
        if (DownloadUtils.isZapyaNetwork(network)) {
            return DownloadUtils.resolveHostUrl(url);
        } else {
            return url;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;
        ThumbItem other = (ThumbItem) o;
        // Equality needs both url and localPath to be non-null and equal, so two items with a null
        // url are equal only when they are the same object.
        if (url == null) {
            return false;
        } else if (!url.equals(other.url))
            return false;
        else if (localPath == null) {
            return false;
        } else if (!localPath.equals(other.localPath))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes url alone, which stays consistent with equals because equal items always share a
        // url.
        return 31 + ((url == null) ? 0 : url.hashCode());
    }
}
