package com.taobao.downloader.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class FileNameUtil {
    /**
     * A flat file name for a url: the hex MD5 of the url, so '/' and ':' never reach the name.
     */
    public static String fromUrl(String url) {
        // Same as toFileName: the url is hashed as UTF-8 text.
        return toFileName(url);
    }

    /**
     * A flat file name for any text (a url or a request's unique key).
     */
    public static String toFileName(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return hex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Reached only when MD5 cannot be had. Each character outside letters, digits and
            // "._-" becomes '_', e.g. "a/b:c" gives "a_b_c".
            return text.replaceAll("[^A-Za-z0-9._-]", "_");
        }
    }

    /**
     * The hex MD5 of a file's bytes, or null when it cannot be read.
     */
    public static String getFileMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            // The loop ends when read returns -1 at the end of the file.
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            return hex(digest.digest());
        } catch (Exception e) {
            DLog.w("FileNameUtil", "getFileMd5", null, "file", file, "error", e);
            return null;
        } finally {
            // Runs on success and failure alike. close skips a null stream.
            LoaderUtil.close(in);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Two lowercase hex digits per byte, so an MD5 gives 32 characters. The & 0xff keeps a
            // negative byte from sign-extending to "ffffff..".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
