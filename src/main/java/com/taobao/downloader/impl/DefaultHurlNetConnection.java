/*
 * Implements INetConnection over HttpURLConnection. openConnection() must come first, since every
 * other method except disconnect() uses the connection it makes; headers and setBody() go before
 * reading, and disconnect() closes the stream and the connection.
 */
package com.taobao.downloader.impl;

import android.text.TextUtils;

import com.taobao.downloader.inner.INetConnection;
import com.taobao.downloader.loader.LoaderEngine;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultHurlNetConnection implements INetConnection {

    private HttpURLConnection connection;
    private InputStream inputStream;

    @Override
    public void openConnection(String method, String url, int connTimeout, int readTimeout, boolean followRedirects) throws IOException {
        final URL storeUrl = new URL(url);
        connection = (HttpURLConnection) storeUrl.openConnection();
        connection.setRequestMethod(method);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setConnectTimeout(connTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // The input stream is opened on the first read only, then buffered with
        // LoaderEngine.bufferSize; read returns -1 at the end of the body, as InputStream does.
        if (inputStream == null) {
            final InputStream target = connection.getInputStream();
            if (target == null) throw new IOException("getInputStream is null");

            inputStream = new BufferedInputStream(target, LoaderEngine.bufferSize);
        }
        return inputStream.read(buffer);
    }

    @Override
    public void setBody(String postContentType, byte[] body) throws IOException {
        if (!TextUtils.isEmpty(postContentType)) {
            connection.addRequestProperty("Content-Type", postContentType);
        }

        // A null or empty body writes nothing and leaves output off.
        if (body != null && body.length > 0) {
            connection.setDoOutput(true);
            // try-with-resources closes the output stream once the body is written and flushed.
            try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
                out.write(body);
                out.flush();
            }
        }
    }

    @Override
    public void addRequestProperty(String key, String value) {
        connection.addRequestProperty(key, value);
    }

    @Override
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    @Override
    public String getHeaderField(String name) {
        return connection.getHeaderField(name);
    }

    @Override
    public void connect() throws IOException {
        connection.connect();
    }

    @Override
    public void disconnect() {
        // Close errors are ignored so that connection.disconnect() is always reached.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Throwable t) {
            }
        }

        // The connection is still null if openConnection() was never called or failed while
        // parsing the url.
        if (connection != null) {
            connection.disconnect();
        }
    }
}
