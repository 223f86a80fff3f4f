/*
 * Downloads one request's resource into a temporary file in the request's cache directory, then
 * checks the file's size and md5 and renames it to the target name. performRequest runs a retry
 * loop in which each attempt prepares the directory and temp file, and getConnection opens and
 * configures the connection. That includes resuming from the temp file's length with a Range
 * header, handling the response code, checking free space and working out the total size. saveData
 * then appends the body to the temp file and reports progress. The tempFile field is shared by all
 * three methods, so overlapping requests on one instance would overwrite it.
 */
package com.taobao.downloader.loader;

import android.text.TextUtils;

import com.taobao.downloader.api.ReqQueueReceiver;
import com.taobao.downloader.api.Request;
import com.taobao.downloader.impl.DefaultHurlNetConnection;
import com.taobao.downloader.impl.Response;
import com.taobao.downloader.inner.INetConnection;
import com.taobao.downloader.util.DLog;
import com.taobao.downloader.util.FileNameUtil;
import com.taobao.downloader.util.FileUtils;
import com.taobao.downloader.util.LoaderException;
import com.taobao.downloader.util.LoaderUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Description : 实现请求/连接/下载/文件存储过程
 */
public class LoaderEngine {

    private static final String TAG = "LoaderEngine";

    /**
     * Static and public, so a change affects every engine; saveData reads it once per call to size
     * its read buffer.
     */
    public static int bufferSize = 1024 * 32;    // 读取缓冲区字节数
    /**
     * Set on each attempt by performRequest before getConnection reads or deletes it and before
     * saveData writes to it.
     */
    private File tempFile;  // 临时文件

    LoaderEngine() {
    }


    /**
     * 请求及下载
     */
    void performRequest(Request req) throws LoaderException {
        // Counts failed attempts; the loop below ends only by a return or a thrown exception.
        int retryCount = 0;
        do {
            try {
                // Checked before every attempt, including retries, so a request paused during the
                // retry sleep stops here.
                if (checkReqStopOrCancel(req)) {
                    DLog.w(TAG, "performRequest break", req.getSeq());
                    return;
                }

                // 清理当前下载文件
                File saveFile = new File(req.cachePath, req.name);
                // Any file already at the target path is removed on every attempt, so an earlier
                // result never survives a new download.
                if (saveFile.exists()) {
                    saveFile.delete();
                }
                File cacheDir = new File(req.cachePath);
                if (cacheDir.exists()) {
                    if (!cacheDir.isDirectory()) {
                        DLog.w(TAG, "performRequest break", req.getSeq(), "reason", "cachePath is not directory");
                        // Code -13 is rethrown at once by the outer catch, so a bad cache path is
                        // never retried.
                        throw new LoaderException(-13, "cachePath is not directory");
                    }
                } else {
                    if (!cacheDir.mkdirs()) {
                        DLog.w(TAG, "performRequest break", req.getSeq(), "reason", "cachePath mkdirs fail");
                        throw new LoaderException(-13, "cachePath mkdirs fail");
                    }
                }

                // 下载临时文件
                String tempFileName = FileNameUtil.toFileName(req.getUniqueKey()) + ".temp";
                // The name comes from the request's unique key, so a later attempt or run of the
                // same request finds the same partial file and can resume from it.
                tempFile = new File(cacheDir, tempFileName);
                if (!tempFile.exists()) {
                    try {
                        // A failure here is only logged; opening the file below in "rw" mode
                        // creates it if it is still missing.
                        tempFile.createNewFile();
                    } catch (IOException e) {
                        DLog.w(TAG, "performRequest", "fail create tempFile");
                    }
                }

                INetConnection conn = null;
                RandomAccessFile savefileRAF = null;

                try {
                    if (DLog.isPrintLog(2))
                        DLog.i(TAG, "performRequest start", req.getSeq(), "curRetryCount", retryCount);

                    // 1. 请求连接
                    conn = getConnection(req);

                    // 2. 保存数据
                    if (!tempFile.exists()) {
                        // getConnection may have deleted the temp file (no Range support, a 200 or
                        // 416 response, or a stale full-size file), so it is recreated here.
                        try {
                            tempFile.createNewFile();
                        } catch (IOException e) {
                            DLog.w(TAG, "performRequest", "fail create tempFile");
                        }
                    }
                    try {
                        // "rw" does not truncate, so bytes from an earlier attempt stay and
                        // saveData appends after them.
                        savefileRAF = new RandomAccessFile(tempFile, "rw");
                    } catch (FileNotFoundException e) {
                        throw new LoaderException(-10, e);
                    }

                    // Returns normally both at end of stream and when the request was paused or
                    // cancelled; the next check tells these apart.
                    saveData(req, conn, savefileRAF);

                    // 非正常退出
                    if (req.checkIsPauseOrCancel()) return;

                    // 正常退出
                    // 3. 校验下载文件
                    String md5 = FileNameUtil.getFileMd5(tempFile);
                    // This length, not Content-Length, becomes the final size reported in the
                    // response.
                    long size = tempFile.length();
                    // An empty result gives -8, which the outer catch retries.
                    if (!tempFile.exists() || tempFile.length() <= 0) {
                        DLog.w(TAG, "performRequest fail", req.getSeq(), "reason", "download file is empty.");
                        if (tempFile.exists()) tempFile.delete();
                        throw new LoaderException(-8, "download file is empty");
                    }

                    // A zero req.size or empty req.md5 skips that check; for example, req.size
                    // 10000 and a 9990-byte file fail with -11 and delete the file, so the retry
                    // starts from byte 0.
                    if ((req.size != 0 && size != req.size) || (!TextUtils.isEmpty(req.md5) && !req.md5.equalsIgnoreCase(md5))) {
                        DLog.w(TAG, "performRequest fail", req.getSeq(), "reason"
                                , "md5/size not match.", "req.md5", req.md5, "res.md5", md5
                                , "req.size", req.size, "res.size", size);
                        if (tempFile.exists()) tempFile.delete();
                        throw new LoaderException(-11, "download file size or md5 not match");
                    }

                    // 4. 更新response
                    Response response = req.getResponse();
                    // Both sizes are set from the final file, which also covers downloads whose
                    // Content-Length was missing and whose progress was not counted.
                    response.finishingSize = size;
                    response.totalSize = size;
                    response.md5 = md5;
                    response.fromCache = false;

                    if (DLog.isPrintLog(2))
                        DLog.i(TAG, "performRequest success", req.getSeq(), "response", response);

                    // 5. tempFile 重命名为正常文件名
                    if (!tempFile.renameTo(saveFile)) {
                        // A failed rename gives -9 and deletes the temp file, so the retry
                        // downloads everything again.
                        if (tempFile.exists()) tempFile.delete();
                        throw new LoaderException(-9, "temp file rename to target file");
                    }

                    return;
                } catch (LoaderException e) {
                    DLog.w(TAG, "performRequest fail", req.getSeq(), e);
                    // Rethrown unchanged so its error code reaches the retry decision.
                    throw e;
                } catch (Throwable e) {
                    DLog.w(TAG, "performRequest fail", req.getSeq(), e);
                    // Any other Throwable, including runtime errors, is wrapped as -1 and so
                    // becomes retryable.
                    throw new LoaderException(-1, e);
                } finally {
                    // Runs on every exit, including the return after a pause, so the file handle
                    // and connection are released before a retry.
                    LoaderUtil.close(savefileRAF);
                    if (conn != null) conn.disconnect();
                }
            } catch (LoaderException e) {
                // 磁盘空间不足或缓存目录不可用时不重试
                if (e.getErrorCode() == -12
                        || e.getErrorCode() == -13) throw e;

                // Attempts total getRetryCount() + 1: with a count of 2, the third failure makes
                // retryCount 3 and is thrown.
                retryCount++;
                if (retryCount > req.retryPolicy.getRetryCount()) {
                    throw e;
                }

                // The response is reset before the next attempt; getConnection then sets
                // finishingSize again from the temp file's length.
                req.getResponse().reset();

                try {
                    // A fixed 500 ms pause between attempts; an interrupt is swallowed and the
                    // loop continues.
                    Thread.sleep(500);
                } catch (InterruptedException ignore) {
                }
            }
        } while (true);
    }


    /**
     * 获取连接
     */
    private INetConnection getConnection(Request request) throws LoaderException {
        INetConnection conn = null;
        try {
            // Any failure to build the configured connection is only logged; the finally block
            // supplies the default connection instead.
            conn = request.netConnection.newInstance();
        } catch (Throwable e) {
            DLog.w(TAG, "getConnection", request.getSeq(), e);
        } finally {
            if (conn == null) {
                // 创建失败或为空时: 自动使用 DefaultHurlNetConnection
                DLog.w(TAG, "getConnection", request.getSeq(), "use default HurlNetConnection");
                conn = new DefaultHurlNetConnection();
            }
        }
        if (DLog.isPrintLog(0))
            DLog.v(TAG, "getConnection", request.getSeq(), "connection.type", conn.getClass().getSimpleName());
        // A connection that fails after it was opened is closed here, since the caller never
        // gets it to close.
        try {
            try {
                // A null method falls back to GET.
                String method = request.method == null ? Request.Method.GET.name() : request.method.name();
                conn.openConnection(method, request.url, request.retryPolicy.getConnectTimeout(), request.retryPolicy.getReadTimeout(), request.followRedirects);
            } catch (IOException e) {
                throw new LoaderException(-4, e);
            }

            // add Range
            if (request.isSupportRange()) {
                // The resume offset is the temp file's current length. If the expected size is
                // known and already reached, for example req.size 5000 and 5000 bytes on disk, the
                // file is deleted and the range restarts at "bytes=0-".
                long start = 0;
                if (tempFile.exists()) {
                    start = tempFile.length();
                    if (request.size != 0 && start >= request.size) {     // 边界问题
                        tempFile.delete();
                        start = 0;
                    }
                }
                // Seeds progress with the bytes already on disk so saveData continues counting
                // from there.
                request.getResponse().finishingSize = start;
                String range = "bytes=" + start + "-";
                if (DLog.isPrintLog(2))
                    DLog.i(TAG, "getConnection", request.getSeq(), "Range", range);
                conn.addRequestProperty("Range", range);
            } else {
                DLog.w(TAG, "getConnection", request.getSeq(), "not support Range download");
                // Without Range the server sends the whole body, so any partial data is dropped
                // and writing starts at offset 0.
                if (tempFile.exists())
                    tempFile.delete();
            }
            // add header
            if (request.headers != null) {
                for (String k : request.headers.keySet()) {
                    // Null or empty header names are skipped; values are passed as they are.
                    if (TextUtils.isEmpty(k)) continue;
                    conn.addRequestProperty(k, request.headers.get(k));
                }
            }

            // set body
            try {
                conn.setBody(request.bodyContentType, request.body);
            } catch (IOException e) {
                throw new LoaderException(-5, e);
            }

            // connect
            try {
                conn.connect();
            } catch (IOException e) {
                throw new LoaderException(-6, e);
            }

            // response
            int responseCode = -1;
            try {
                responseCode = conn.getResponseCode();

                if (DLog.isPrintLog(1))
                    DLog.d(TAG, "getConnection", request.getSeq(), "responseCode", responseCode);
                if (responseCode == 206) {  // 补充下载
                    // skip, check Content-Length/Content-Range
                } else if (responseCode == 200) {      // 下载整个文件
                    // A 200 means the full body follows, so stale partial bytes are removed and
                    // range support is turned off, which makes totalSize below equal
                    // Content-Length alone.
                    if (tempFile.exists()) tempFile.delete();     // 整文件下载不是断点续传，需要删除之前下载的临时文件
                    request.getResponse().finishingSize = 0;  // 重置
                    request.setSupportRange(false);
                    DLog.w(TAG, "getConnection", request.getSeq(), "not support Range download");
                } else if (responseCode == 416) {
                    // A 416 means the requested range cannot be served; deleting the temp file
                    // makes the retry ask from byte 0. Other unexpected codes are thrown with the
                    // HTTP code as the error code and are retried as well.
                    if (tempFile.exists()) tempFile.delete();
                    throw new LoaderException(responseCode, "connection responseCode error:" + responseCode);
                } else {
                    throw new LoaderException(responseCode, "connection responseCode error:" + responseCode);
                }
            } catch (IOException e) {
                throw new LoaderException(-2, e);
            }

            // handle http header: Content-Length
            long contentLength = -1;
            // 手动读取 Content-Length 头
            String contentLengthHeader = conn.getHeaderField("Content-Length");
            if (!TextUtils.isEmpty(contentLengthHeader)) {
                // Only an all-digit value is parsed; an empty value or one that overflows a long
                // leaves contentLength at -1.
                if (TextUtils.isDigitsOnly(contentLengthHeader)) {
                    try {
                        contentLength = Long.valueOf(contentLengthHeader);
                    } catch (Exception ignore) {
                    }
                }
            }
            // Stores the raw header value, which for a resumed download covers only the remaining
            // bytes.
            request.getResponse().downloadSize = contentLength;

            // 记录Content-Range
            String contentRangeHeader = conn.getHeaderField("Content-Range");
            if (DLog.isPrintLog(1))
                DLog.d(TAG, "getConnection", request.getSeq(), "isSupportRange", request.isSupportRange(), "Content-Length", contentLengthHeader, "Content-Range", contentRangeHeader);
            if ("gzip".equals(conn.getHeaderField("Content-Encoding"))) {
                DLog.w(TAG, "getConnection", request.getSeq(), "final zip file as Content-Encoding=gzip");
            }

            if (contentLength <= 0) {
                // http 自动处理gzip时，获取不到 Content-Length，这里处理没有 progress 情况
                String transferEncoding = conn.getHeaderField("Transfer-Encoding");
                String contentEncoding = conn.getHeaderField("Content-Encoding");
                if (DLog.isPrintLog(1)) {
                    DLog.d(TAG, "getConnection perhaps already auto handle gzip, no onProgress callback."
                            , request.getSeq(), "Transfer-Encoding", transferEncoding, "Content-Encoding", contentEncoding);
                }
            } else {    // 检查空间是否足够
                // Free space is checked only when the length is known; -12 is rethrown by
                // performRequest without a retry.
                if (contentLength > FileUtils.getFreeSpaceBytes(request.cachePath))
                    throw new LoaderException(-12, "connection Content-Length:" + contentLength);
            }

            Response response = request.getResponse();
            // For a resumed download, the server's Content-Length covers only the remaining bytes. For
            // example, with 4000 bytes already on disk and Content-Length 6000, totalSize becomes
            // 10000.
            // Without a Content-Length the total stays unknown, resumed or not.
            if (request.isSupportRange() && contentLength > 0)
                response.totalSize = contentLength + response.finishingSize;    // 补充下载
            else
                response.totalSize = contentLength;

            return conn;
        } catch (LoaderException e) {
            conn.disconnect();
            throw e;
        }
    }

    /**
     * 保存文件
     */
    private void saveData(Request request, INetConnection connection, RandomAccessFile rafile) throws LoaderException {

        FileChannel fileChannel = null;

        try {
            fileChannel = rafile.getChannel();
            // Starts writing at the current end of the file, after resumed bytes; when the temp
            // file was deleted and recreated this is 0.
            fileChannel.position(rafile.length());

            // 读取数据
            byte[] bytes = new byte[bufferSize];
            int readSize;
            while (!checkReqStopOrCancel(request)) {
                readSize = connection.read(bytes);
                // Any non-positive read is taken as end of stream and ends the loop normally.
                if (readSize <= 0) return;

                // 保存数据
                fileChannel.write(ByteBuffer.wrap(bytes, 0, readSize));
                // Progress is counted only when the total is known, so downloads without a
                // Content-Length report no progress here.
                if (request.getResponse().totalSize > 0) {
                    request.getResponse().finishingSize += readSize;
                    request.listener.onProgress(request.getResponse().finishingSize, request.getResponse().totalSize);
                }
            }
            // Reached only when the loop ends because the request was stopped or cancelled.
            DLog.w(TAG, "saveData break", request.getSeq());
        } catch (IOException e) {
            throw new LoaderException(-7, e);
        } finally {
            LoaderUtil.close(fileChannel);
        }
    }

    /**
     * 是否需要停止正在请求或中止请求
     * set Request network limit
     */
    private boolean checkReqStopOrCancel(Request req) {
        // A WIFI-only request on a mobile network is flagged as network-limited and set to PAUSED,
        // so the check below returns true and the download stops.
        if (req.network == Request.Network.WIFI && ReqQueueReceiver.curNetwork == Request.Network.MOBILE) {
            DLog.w(TAG, "checkReqStopOrCancel", req.getSeq(), "as not permit in mobile network");
            req.setIsNetworkLimit(true);
            req.setStatus(Request.Status.PAUSED);
        }
        return req.checkIsPauseOrCancel();
    }

}
