/*
 * Runs one Request on a worker thread. It calls onStart and then LoaderEngine.performRequest, and
 * settles the outcome from the status afterwards. A request still STARTED is marked COMPLETED,
 * with success metrics. PAUSED or CANCELED ones are finished as they are. A LoaderException writes
 * its code and message into the response and finishes as FAILED. A second step records a quality
 * stat for completed downloads. Comparable delegates to Request.compareTo, so a priority-ordered
 * executor queue can sort tasks.
 */
package com.taobao.downloader.loader;

import com.taobao.downloader.api.Request;
import com.taobao.downloader.impl.Response;
import com.taobao.downloader.util.AppMonitor;
import com.taobao.downloader.util.DLog;
import com.taobao.downloader.util.LoaderException;

/**
 * Runs a single download request. There are two exit points:
 * success -> the request is finished as completed (or paused/canceled)
 * failure -> the request is finished as failed
 */
public class NetworkTask implements Comparable, Runnable {
    
    private final Request request;

    /**
     * Raw Comparable: the cast means comparing against anything that is not a NetworkTask throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareRequest((NetworkTask)o);
    }

    public NetworkTask(Request request) {
        this.request = request;
    }

    @Override
    public void run() {
        try {
            if (DLog.isPrintLog(1)) {
                DLog.d("NetworkTask", "run start", request.getSeq());
            }
            request.listener.onStart();
            new LoaderEngine().performRequest(request);
            // The status is read after the engine returns. STARTED means nothing paused, cancelled
            // or failed the request during the transfer.
            if (request.getStatus() == Request.Status.STARTED) {
                AppMonitor.commitSuccess("download-sdk", "url_rate", request.url);
                AppMonitor.commitSuccess("download-sdk", "biz_rate", request.bizId);
                request.setStatus(Request.Status.COMPLETED);
                request.finish();
            } else if (request.getStatus() == Request.Status.PAUSED
                    || request.getStatus() == Request.Status.CANCELED) {
                request.finish();
            }
            if (DLog.isPrintLog(1)) {
                DLog.d("NetworkTask", "run end", request.getSeq(), "status", request.getStatus());
            }
        } catch (LoaderException e) {
            e.printStackTrace();
            DLog.e("NetworkTask", "run fail", request.getSeq(), "errorCode", e.getErrorCode(),
                    "errorMsg", e.getMessage());
            AppMonitor.commitFail("download-sdk", "url_rate", request.url,
                    String.valueOf(e.getErrorCode()), e.getMessage());
            AppMonitor.commitFail("download-sdk", "biz_rate", request.bizId,
                    String.valueOf(e.getErrorCode()), e.getMessage());
            // finish reads these two fields when it calls onError for the FAILED status.
            Response response = request.getResponse();
            response.statusCode = e.getErrorCode();
            response.message = e.getMessage();
            request.setStatus(Request.Status.FAILED);
            request.finish();
        }
        // The stat step has its own catch-all so that a metrics failure never escapes run after
        // the request has already finished.
        try {
            if (request.getStatus() == Request.Status.COMPLETED) {
                AppMonitor.DownloadStat downloadStat = new AppMonitor.DownloadStat();
                downloadStat.url = request.url;
                downloadStat.biz = request.bizId;
                // A non-positive download size counts as zero traffic.
                downloadStat.flow = request.getResponse().downloadSize <= 0 ? 0 : request.getResponse().downloadSize;
                downloadStat.totalTime = System.currentTimeMillis() - request.getEnterQueueTime();
                // Bytes per millisecond is kilobytes per second: 5,000,000 bytes over 4,500 ms
                // gives 1111. A run under 1 ms counts as 1 ms.
                downloadStat.speed = downloadStat.flow / Math.max(1, downloadStat.totalTime);
                AppMonitor.commitStat("download-sdk", "quality", downloadStat);
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    public int compareRequest(NetworkTask other) {
        return request.compareTo(other.request);
    }
}
