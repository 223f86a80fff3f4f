package com.taobao.downloader.inner;

/**
 * Names the file a url is saved as when the request gives no name.
 */
public interface IFileNameGenerator {
    /**
     * FileNameUtil.fromUrl gives one such name: the hex MD5 of the url.
     */
    String generate(String url);
}
