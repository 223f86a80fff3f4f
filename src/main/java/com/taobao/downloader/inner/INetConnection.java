package com.taobao.downloader.inner;

import java.io.IOException;

/**
 * One http exchange: opened, given its headers and body, connected, then read to the end.
 */
public interface INetConnection {
    /**
     * Comes first. Request properties and the body are set after it, and before connect.
     */
    void openConnection(String method, String url, int connTimeout, int readTimeout, boolean followRedirects) throws IOException;

    int read(byte[] buffer) throws IOException;

    void setBody(String postContentType, byte[] body) throws IOException;

    void addRequestProperty(String key, String value);

    int getResponseCode() throws IOException;

    String getHeaderField(String name);

    /**
     * Runs once headers and body are in place. getResponseCode, getHeaderField and read come after
     * it.
     */
    void connect() throws IOException;

    void disconnect();
}
