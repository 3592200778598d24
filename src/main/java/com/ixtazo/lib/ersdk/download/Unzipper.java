/*
 * Unpacks every entry of a zip file into a target folder, creating folders as needed. unzip reads
 * the archive one entry at a time and writes each file through copy, reusing one buffer. Any I/O
 * error, and any entry that would land outside the folder, ends the run with ErSdkException.
 */
package com.ixtazo.lib.ersdk.download;

import com.ixtazo.lib.ersdk.ErSdkException;
import com.ixtazo.lib.ersdk.helper.DreLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip file into a folder.
 */
public class Unzipper {

    private static final String TAG = "ErSDK.Unzipper";

    private final String mZipFile;
    private final String mLocation;

    /**
     * @param zipFile
     *         The path of the zip file.
     * @param location
     *         The folder the entries are written to.
     */
    public Unzipper(String zipFile, String location) {
        mZipFile = zipFile;
        mLocation = location;
    }

    public void unzip() throws ErSdkException {
        DreLogger.d(TAG, "unzip(): " + mZipFile + " to " + mLocation);
        ZipInputStream zin = null;
        try {
            // The canonical form resolves "..", ".", and links, so the per-entry check below
            // compares real paths and not raw strings.
            File target = new File(mLocation).getCanonicalFile();
            zin = new ZipInputStream(new FileInputStream(mZipFile));
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                // Joining and canonicalizing makes an entry such as ../x resolve to the folder
                // above target, which the next check rejects. Entries written before the rejected
                // one stay on disk.
                File file = new File(target, entry.getName()).getCanonicalFile();
                // an entry may not leave the target folder
                if (!file.getPath().startsWith(target.getPath() + File.separator)) {
                    throw new ErSdkException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // An archive may list a file without, or before, its folder entry, so the
                    // parent folders are created here.
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        // copy stops at -1, which ZipInputStream returns at the end of the current
                        // entry, not at the end of the archive.
                        copy(zin, out, buffer);
                    } finally {
                        out.close();
                    }
                }
                // Skips any unread rest of the entry so the next getNextEntry starts cleanly.
                zin.closeEntry();
            }
        } catch (IOException e) {
            throw new ErSdkException("Unzip failed: " + mZipFile, e);
        } finally {
            if (zin != null) {
                try {
                    // A failed close is only logged, so it never replaces an exception already
                    // thrown from the try block.
                    zin.close();
                } catch (IOException e) {
                    DreLogger.w(TAG, "close failed: " + e.getMessage());
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

}
