/*
 * A File whose write operations go through Storage Access Framework document URIs on the volume an
 * SdcardInfo describes, while reads such as exists, list and isDirectory stay with the plain File
 * methods. The constructor derives the document URI from the full path once. Creation, deletion,
 * renaming and writability checks all act on that URI through DocumentOps or SafAccess, and a
 * SecurityException from them becomes false. Every child or parent handed out is a new SafFile
 * sharing the same SdcardInfo.
 */
package com.brivanix.transfer.storage;

import android.net.Uri;
import android.provider.DocumentsContract;

import com.brivanix.sdk.api.DmZapyaSDK;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SafFile extends File {
    private String mFullPath;
    private SdcardInfo mSdcardInfo;
    private Uri mTreeUri;

    public SafFile(String path, SdcardInfo sdcardInfo) {
        super(path);
        this.mFullPath = path;
        this.mSdcardInfo = sdcardInfo;
        this.mTreeUri = treeUriOf(this.mSdcardInfo, this.mFullPath);
    }

    public static Uri treeUriOf(SdcardInfo sdcardInfo, File file) {
        String path = null;
        try {
            // Prefers the canonical path so that symlinked locations still start with the volume
            // path. An IOException falls back to the absolute path.
            path = file.getCanonicalPath();
        } catch (IOException e) {
        }
        if (path == null) {
            path = file.getAbsolutePath();
        }
        return (sdcardInfo == null || path == null) ? null : treeUriOf(sdcardInfo, path);
    }

    public static Uri treeUriOf(SdcardInfo sdcardInfo, String path) {
        if (sdcardInfo == null || path == null) {
            return null;
        }
        String volumePath = sdcardInfo.path;
        // Assumes path starts with the volume path. Volume "/v" and path "/v/Music/a.mp3" give
        // "Music/a.mp3" and document id "uuid:Music/a.mp3"; the root itself gives "uuid:".
        String relativePath = path.length() > volumePath.length() ? path.substring(volumePath.length() + 1) : "";
        // The tree URI names the volume root, with %3A as the encoded colon after the uuid. The
        // document id names the target inside that tree.
        return DocumentsContract.buildDocumentUriUsingTree(Uri.parse("content://com.android.externalstorage.documents/tree/" + sdcardInfo.uuid + "%3A"), sdcardInfo.uuid + ":" + relativePath);
    }

    private boolean createDocument() {
        String parent = getParent();
        if (parent == null || parent.length() < this.mSdcardInfo.path.length()) {
            return false;
        }
        // The new document is requested under the parent's document URI with this file's name and
        // the MIME type "binary". Success means the provider returned a URI.
        return DocumentOps.createDocument(DmZapyaSDK.getContext(), treeUriOf(this.mSdcardInfo, parent), "binary", getName()) != null;
    }

    // Creates each missing path segment below the volume root as a document directory
    private boolean createDirectoriesViaSaf(String path) {
        String current = this.mSdcardInfo.path;
        // Splits the part below the volume root. Volume "/v" and path "/v/a/b" give segments "a"
        // and "b": a missing "/v/a" is created under the URI of "/v", then "/v/a/b" under the URI
        // of "/v/a". It stops with false at the first segment the provider refuses.
        String[] segments = (path.length() > this.mSdcardInfo.path.length() ? path.substring(this.mSdcardInfo.path.length() + 1) : "").split("\\/");
        for (int i = 0; i < segments.length; i++) {
            if (!new File(current, segments[i]).exists()) {
                Uri uri = treeUriOf(this.mSdcardInfo, current);
                if (DocumentOps.createDocumentInDirectory(DmZapyaSDK.getContext(), uri, segments[i]) == null) {
                    return false;
                }
            }
            current = current + File.separator + segments[i];
        }
        return true;
    }

    @Override
    public boolean canWrite() {
        try {
            return SafAccess.canWrite(DmZapyaSDK.getContext(), this.mTreeUri);
        } catch (SecurityException e) {
            return false;
        }
    }

    @Override
    public boolean createNewFile() {
        if (exists()) {
            return false;
        }
        try {
            return createDocument();
        } catch (SecurityException e) {
            return false;
        }
    }

    @Override
    public boolean delete() {
        try {
            return SafAccess.delete(DmZapyaSDK.getContext(), this.mTreeUri);
        } catch (SecurityException e) {
            return false;
        }
    }

    @Override
    public String getParent() {
        int separatorIndex = this.mFullPath.lastIndexOf(File.separatorChar);
        // For example, "/a/b" gives "/a", and "/a" gives "/" because its separator sits at index
        // 0. The path "/" gives null.
        return separatorIndex < 1 ? this.mFullPath.length() > 1 ? File.separator : null : this.mFullPath.substring(0, separatorIndex);
    }

    @Override
    public File getParentFile() {
        String parent = getParent();
        return parent == null ? null : new SafFile(parent, this.mSdcardInfo);
    }

    @Override
    public File[] listFiles() {
        String[] list = super.list();
        if (list == null) {
            return null;
        }
        int length = list.length;
        File[] files = new File[length];
        for (int i = 0; i < length; i++) {
            // Each child path is mFullPath plus the listed name, wrapped in a SafFile on the same
            // volume, so writes on children also go through documents.
            files[i] = new SafFile(this.mFullPath + File.separator + list[i], this.mSdcardInfo);
        }
        return files;
    }

    @Override
    public File[] listFiles(FileFilter fileFilter) {
        String[] list = list();
        if (list == null) {
            return null;
        }
        List<File> files = new ArrayList<>();
        for (String name : list) {
            File safFile = new SafFile(this.mFullPath + File.separator + name, this.mSdcardInfo);
            if (fileFilter == null || fileFilter.accept(safFile)) {
                files.add(safFile);
            }
        }
        return files.toArray(new File[files.size()]);
    }

    @Override
    public File[] listFiles(FilenameFilter filenameFilter) {
        String[] list = list();
        if (list == null) {
            return null;
        }
        List<File> files = new ArrayList<>();
        for (String name : list) {
            // The filter sees this directory and the bare name, before any child SafFile is built.
            if (filenameFilter == null || filenameFilter.accept(this, name)) {
                files.add(new SafFile(this.mFullPath + File.separator + name, this.mSdcardInfo));
            }
        }
        return files.toArray(new File[files.size()]);
    }

    @Override
    public boolean mkdir() {
        boolean created = false;
        // An existing path counts as success only if it is a directory, so an existing regular
        // file makes this false.
        if (exists()) {
            return isDirectory();
        }
        try {
            created = createDirectoriesViaSaf(this.mFullPath);
        } catch (SecurityException e) {
        }
        return created;
    }

    @Override
    public boolean mkdirs() {
        boolean created = false;
        if (exists()) {
            return isDirectory();
        }
        try {
            created = createDirectoriesViaSaf(this.mFullPath);
        } catch (SecurityException e) {
        }
        return created;
    }

    @Override
    public boolean renameTo(File file) {
        // A document is renamed in place and never moved, so a target in another directory fails.
        if (!getParentFile().equals(file.getParentFile())) {
            return false;
        }
        // File.equals compares path strings, so a plain File target in the same directory passes
        // too, and only the target's name is sent. This object keeps its old path and URI
        // afterwards.
        try {
            return DocumentOps.renameDocument(DmZapyaSDK.getContext(), this.mTreeUri, file.getName()) != null;
        } catch (SecurityException e) {
            return false;
        }
    }
}
