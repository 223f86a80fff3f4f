/*
 * Builds a file name for a url from FileNameUtil.fromUrl, adding the url's trailing short suffix
 * as an extension when it has one.
 */
package com.taobao.downloader.impl;

import android.text.TextUtils;

import com.taobao.downloader.inner.IFileNameGenerator;
import com.taobao.downloader.util.FileNameUtil;

public class DefaultFileNameGenerator implements IFileNameGenerator {

    @Override
    public String generate(String url) {
        String extension = extractExtension(url);

        // base file name derived from the url
        String name = FileNameUtil.fromUrl(url);
        name = TextUtils.isEmpty(extension) ? name : name + "." + extension;
        return name;
    }

    private String extractExtension(String url) {
        int pointIndex = url.lastIndexOf('.');
        int lastDiagonalIndex = url.lastIndexOf('/');
        String extension = "";

        if (pointIndex != -1) {
            if (pointIndex > lastDiagonalIndex) {
                // Only up to 4 characters after the point count: in "/a/app.apk" the point is at 6
                // and the length is 10, 6 + 6 > 10 gives "apk", while a 5-character suffix fails.
                int extensionMaxLength = 2 + 4;
                if (pointIndex + extensionMaxLength > url.length()) { // only a short part after the last point counts as suffix
                    extension = url.substring(pointIndex + 1, url.length());
                }
            }
        }
        return extension;
    }
}
