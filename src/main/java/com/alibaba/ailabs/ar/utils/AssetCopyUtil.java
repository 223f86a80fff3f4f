/*
 * Copies a file from the app's assets to a path on disk, skipping the copy when the destination
 * already exists. The Context is held only through a weak reference, so the caller must keep it
 * alive while copyFile runs.
 */
package com.alibaba.ailabs.ar.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class AssetCopyUtil {
    private static final String TAG = AssetCopyUtil.class.getSimpleName();

    private WeakReference<Context> contextWeakReference = null;

    public AssetCopyUtil(Context context) {
        contextWeakReference = new WeakReference<>(context);
    }

    // file 要复制的文件，newPath 新文件路径
    public void copyFile(String file, String newPath) {
        File destFile = new File(newPath);
        // Any existing file at newPath is kept as it is, so a changed asset is not copied again.
        if (!destFile.exists()) {
            // try-with-resources closes both streams before the catch block runs, which lets the
            // delete below remove the file.
            try (InputStream is = contextWeakReference.get().getAssets().open(file);
                 OutputStream os = new FileOutputStream(destFile)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    // A zero-length read could repeat forever. Reading a single byte instead
                    // either ends the copy on -1 or writes that byte and continues.
                    if ( length == 0 ) {
                        // abnormal case
                        int c = is.read();
                        if (c < 0) break;
                        os.write(c);
                    } else {
                        os.write(buffer, 0, length);
                    }
                }
                ArLog.d(TAG, "copyFile: file write success");
            } catch (IOException e) {
                e.printStackTrace();
                // A partial copy is removed, so the next call copies the file again.
                destFile.delete();
            }
        } else {
            ArLog.d(TAG, "copyFile: file exist");
        }
    }
}
