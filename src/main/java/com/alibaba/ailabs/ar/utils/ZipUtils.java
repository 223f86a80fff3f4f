/*
 * Extracts a zip archive into a folder, entry by entry, and reports success as a boolean instead
 * of throwing. The path overload only wraps its strings in File objects for the File overload.
 */
package com.alibaba.ailabs.ar.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    private static final String TAG = "ZipUtils";

    public static final boolean unZipFile(String zipFilePath, String extractedFolderPath) {
        File zipFile = new File(zipFilePath);
        File extractedFolder = new File(extractedFolderPath);
        return unZipFile(zipFile, extractedFolder);
    }

    public static final boolean unZipFile(File zipFile, File extractedFolder) {
        try (ZipInputStream mZipInputStream = new ZipInputStream(new FileInputStream(zipFile))) {

            // One 2 KB buffer is reused to copy every file entry.
            byte mByte[] = new byte[2048];
            BufferedInputStream mBufferedInputStream = new BufferedInputStream(mZipInputStream);

            String Parent = extractedFolder.getAbsolutePath();
            // Each getNextEntry positions the stream at the next entry, and reads then return -1
            // at that entry's end, which ends the copy loop below.
            for (ZipEntry mEntrie = null; (mEntrie = mZipInputStream.getNextEntry()) != null; ) {
                String entryName = mEntrie.getName();
                // Entries whose names contain "../" or macOS metadata markers are skipped and
                // never written.
                if (entryName.contains("../") || entryName.contains(".DS_Store")
                        || entryName.contains("__MACOSX/")) {
                    continue;
                }
                ArLog.d("now unzip file [ " + entryName + " ]");
                File output = new File(Parent, entryName);
                if (mEntrie.isDirectory()) {
                    output.mkdirs();
                } else {
                    // make sure the parent directory exists
                    File parentFile = new File(output.getParent());
                    parentFile.mkdirs();

                    int Len = 0;
                    try (BufferedOutputStream mBufferedOutputStream = new BufferedOutputStream(new FileOutputStream(output))) {
                        while ((Len = mBufferedInputStream.read(mByte)) != -1) {
                            mBufferedOutputStream.write(mByte, 0, Len);
                        }
                    }
                }
            }
            mBufferedInputStream.close();
            extractedFolder.delete();

        } catch (Throwable e) {
            ArLog.d("ZipUtilsunzip file error. zip path = " + zipFile.getPath() +
                    e);
            extractedFolder.delete();
            return false;
        }
        return true;
    }
}
