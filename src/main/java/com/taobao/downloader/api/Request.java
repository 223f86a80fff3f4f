/*
 * Describes one download: the source URL, target file name and directory, optional size and md5
 * checks, HTTP options, and a listener. It is filled through Build or by setting the public fields
 * directly. Its lifecycle starts as STARTED. attachQueue records the owning queue and the entry
 * time. stop pauses, cancel cancels, and resume resets the request and re-adds it to its queue.
 * finish reports to the queue and calls the listener callback that matches the status. Status
 * reads and changes hold the request's own lock, and compareTo defines scheduling order.
 */
package com.taobao.downloader.api;

import android.support.annotation.AnyThread;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.taobao.downloader.impl.Response;
import com.taobao.downloader.inner.ILoaderListener;
import com.taobao.downloader.inner.INetConnection;
import com.taobao.downloader.inner.IRetryPolicy;
import com.taobao.downloader.util.DLog;
import com.taobao.downloader.util.FileNameUtil;

import java.io.File;
import java.util.Map;

/**
 * This class is used to create a {@link Request}.
 *
 */
public class Request implements Comparable<Request> {

    public enum Method {
        GET, POST
    }

    public enum Priority {
        /**
         * Declaration order matters: compareTo uses ordinal(), so IMMEDIATE sorts ahead of HIGH,
         * NORMAL and LOW.
         */
        LOW, NORMAL, HIGH, IMMEDIATE
    }

    public enum Status {
        // if status is STARTED, it can stop(paused/cancel)
        STARTED,
        COMPLETED,
        // paused state is user operation and need to resume manually.
        PAUSED,
        // canceled state is user operation and cannot be resume.
        CANCELED,
        // failed state is system operation and can be resume.
        FAILED
    }

    public enum Network {NONE, MOBILE, WIFI}

    public String bodyContentType;
    public byte[] body;
    public String url;
    public String name;
    public String md5;
    public long size;
    public String tag;
    public String bizId;
    /**
     * save directory
     */
    public String cachePath;
    public boolean useCache;
    public Map<String, String> headers;
    public Method method;
    public Priority priority;
    public Network network;
    public IRetryPolicy retryPolicy;
    public ILoaderListener listener;
    /**
     * sequence number, part of {@link #getSeq()}
     */
    int seqNo;
    /**
     * group id, part of {@link #getSeq()}
     */
    int groupId;

    @Deprecated
    public boolean foreground;

    /**
     * Cached by getSeq the first time it can be built, then never recomputed.
     */
    private String seq;
    @Deprecated
    private int legacyPriority = 1;

    private Status status = Status.STARTED;

    private RequestQueue queue;
    private long enterQueueTime;
    /**
     * Passed to onPaused to say whether the pause came from a network limit. reset and stop clear
     * it.
     */
    boolean networkLimit;
    /**
     * Created in the instance initializer, so every request has a Response for the engine and
     * finish to fill and read.
     */
    private Response response;

    /**
     * whether http request can redirect
     */
    public boolean followRedirects = true;
    /**
     * whether http request can support range
     */
    private boolean supportRange = true;

    public Class<? extends INetConnection> netConnection;

    /**
     * Puts the request back into a runnable state before it is queued again by resume.
     */
    void reset() {
        status = Status.STARTED;
        networkLimit = false;
    }

    @SuppressWarnings("WeakerAccess")
    public static class Build {
        private String url;
        private String name;
        private String md5;
        private long size;
        private String bizId;
        private String tag;
        private String cachePath;
        private boolean useCache = true;
        private boolean followRedirects = true;
        private Map<String, String> headers;
        private Method method = Method.GET;
        private String bodyContentType;
        private byte[] body;
        private Priority priority = Priority.NORMAL;
        private Network network = Network.MOBILE;
        private IRetryPolicy retryPolicy;
        private ILoaderListener listener;

        public Build() {

        }

        /**
         * Copies the fields into a new Request; the headers map and body array are shared by
         * reference. retryPolicy and cachePath stay null unless they were set.
         */
        public Request build() {
            Request ret = new Request();
            ret.url = url;
            ret.name = name;
            ret.md5 = md5;
            ret.size = size;
            ret.bizId = bizId;
            ret.tag = tag;
            ret.cachePath = cachePath;
            ret.useCache = useCache;
            ret.followRedirects = followRedirects;
            ret.headers = headers;
            ret.method = method;
            ret.bodyContentType = bodyContentType;
            ret.body = body;
            ret.priority = priority;
            ret.network = network;
            ret.retryPolicy = retryPolicy;
            ret.listener = listener;
            return ret;
        }

        public Build setUrl(@NonNull String url) {
            if (!TextUtils.isEmpty(url)) {
                this.url = url;
            }
            return this;
        }

        public Build setName(@Nullable String name) {
            if (!TextUtils.isEmpty(name)) {
                this.name = name;
            }
            return this;
        }

        public Build setMd5(@Nullable String md5) {
            if (!TextUtils.isEmpty(md5)) {
                this.md5 = md5;
            }
            return this;
        }

        /**
         * Zero means size unknown, and isCacheValid then skips the length check.
         */
        public Build setSize(@IntRange(from = 0) long size) {
            this.size = size;
            return this;
        }

        public Build setBizId(@Nullable String bizId) {
            if (!TextUtils.isEmpty(bizId)) {
                this.bizId = bizId;
            }
            return this;
        }

        public Build setTag(@Nullable String tag) {
            if (!TextUtils.isEmpty(tag)) {
                this.tag = tag;
            }
            return this;
        }

        public Build setCachePath(@Nullable String cachePath) {
            if (!TextUtils.isEmpty(cachePath)) {
                this.cachePath = cachePath;
            }
            return this;
        }

        public Build setUseCache(boolean useCache) {
            this.useCache = useCache;
            return this;
        }

        public Build setFollowRedirects(boolean followRedirects) {
            this.followRedirects = followRedirects;
            return this;
        }

        public Build setHeaders(@Nullable Map<String, String> headers) {
            if (headers != null) {
                this.headers = headers;
            }
            return this;
        }

        public Build setMethod(@Nullable Method method) {
            this.method = method;
            return this;
        }

        public Build setBodyContentType(@Nullable String bodyContentType) {
            this.bodyContentType = bodyContentType;
            return this;
        }

        public Build setBody(@Nullable byte[] body) {
            this.body = body;
            return this;
        }

        public Build setPriority(@Nullable Priority priority) {
            if (priority != null) {
                this.priority = priority;
            }
            return this;
        }

        public Build setNetwork(@Nullable Network network) {
            if (network != null) {
                this.network = network;
            }
            return this;
        }

        public Build setRetryPolicy(@Nullable IRetryPolicy retryPolicy) {
            if (retryPolicy != null) {
                this.retryPolicy = retryPolicy;
            }
            return this;
        }

        public Build setListener(@Nullable ILoaderListener listener) {
            this.listener = listener;
            return this;
        }
    }

    {
        // Runs for every Request, including the one made in Build.build(), so a bare new Request()
        // gets the same defaults as the builder.
        useCache = true;
        followRedirects = true;
        method = Method.GET;
        priority = Priority.NORMAL;
        network = Network.MOBILE;
        supportRange = true;
        response = new Response();
    }

    public Request() {

    }

    boolean hasUrl() {
        return !TextUtils.isEmpty(url);
    }

    /**
     * whether name and cachePath describe a usable target
     *
     * @return is cacheTarget available
     */
    boolean isCacheTargetValid() {
        // Empty or null cachePath is invalid. A path that already exists must be a directory,
        // while one that does not exist yet is accepted. For example, a cachePath naming an
        // existing regular file fails.
        File dir = TextUtils.isEmpty(cachePath) ? null : new File(cachePath);
        return !TextUtils.isEmpty(name) && dir != null && (!dir.exists() || dir.isDirectory());
    }

    /**
     * the queue used to execute http task
     *
     * @param queue request queue instance
     */
    void attachQueue(RequestQueue queue) {
        this.queue = queue;
        // enterQueueTime is the start point for the duration passed to onCompleted and for
        // NetworkTask's totalTime.
        enterQueueTime = System.currentTimeMillis();
    }

    /**
     * @return sequence number
     */
    public String getSeq() {
        // For example, groupId 2 and seqNo 15 give "2-15". Until both are non-zero this returns
        // the unset value.
        if (TextUtils.isEmpty(seq) && seqNo != 0 && groupId != 0) {
            seq = groupId + "-" + seqNo;
        }
        return seq;
    }

    public synchronized void setStatus(Status status) {
        this.status = status;
    }

    public synchronized Status getStatus() {
        return status;
    }

    public void setIsNetworkLimit(boolean networkLimit) {
        this.networkLimit = networkLimit;
    }

    public void setSupportRange(boolean supportRange) {
        this.supportRange = supportRange;
    }

    public boolean isSupportRange() {
        return supportRange;
    }

    public long getEnterQueueTime() {
        return enterQueueTime;
    }

    public Response getResponse() {
        return response;
    }

    /**
     * puts a paused or failed request back into its queue
     */
    @AnyThread
    public void resume() {
        // STARTED and CANCELED are refused; PAUSED, FAILED and COMPLETED can be re-queued. reset
        // runs before queue.add so the request re-enters as STARTED with no network-limit flag.
        synchronized (this) {
            if (status == Status.STARTED || status == Status.CANCELED) {
                DLog.w("Request", "resume", getSeq(), "illegal status", status);
                return;
            }
            if (DLog.isPrintLog(1)) {
                DLog.d("Request", "resume", getSeq());
            }
            reset();
            queue.add(this);
        }
    }

    /**
     * will resume via manual, {@link #resume()}
     */
    @AnyThread
    public void stop() {
        // Only a STARTED request can be paused. Clearing networkLimit marks this as a user pause
        // rather than a network-limit pause.
        synchronized (this) {
            if (status != Status.STARTED) {
                DLog.w("Request", "stop", getSeq(), "illegal status", status);
                return;
            }
            if (DLog.isPrintLog(1)) {
                DLog.d("Request", "stop", getSeq());
            }
            status = Status.PAUSED;
            networkLimit = false;
        }
    }

    /**
     * will not resume, be careful to use this method
     */
    void cancel() {
        // Unlike stop, this applies from any status.
        synchronized (this) {
            if (DLog.isPrintLog(2)) {
                DLog.i("Request", "cancel", getSeq());
            }
            status = Status.CANCELED;
        }
    }

    /**
     * cache unique key
     *
     * @return unique key
     */
    public String getUniqueKey() {
        // Joins url, name and cachePath with spaces; for example url "u", name "a.zip" and path
        // "/d" give "u a.zip /d". url must be non-null because it seeds the StringBuilder; the
        // other two print as "null" when missing.
        return new StringBuilder(url)
                .append(" ")
                .append(name)
                .append(" ")
                .append(cachePath)
                .toString();
    }

    /**
     * The cache counts only if useCache is on and the file exists with length above zero. When
     * size is non-zero the length must match it, and when md5 is set it must match the file's
     * hash, ignoring case. For example, size 1024 against a 1000-byte file returns false.
     */
    boolean isCacheValid() {
        if (!useCache) {
            return false;
        }
        File file = new File(cachePath, name);
        if (!file.exists() || file.length() <= 0) {
            return false;
        }
        // && binds tighter than ||, so this reads as (size set and different) or (md5 set and
        // different).
        if (size != 0 && size != file.length()
                || !TextUtils.isEmpty(md5)
                && !md5.equalsIgnoreCase(FileNameUtil.getFileMd5(file))
                ) {
            return false;
        }
        return true;
    }

    public boolean checkIsPauseOrCancel() {
        synchronized (this) {
            return status == Request.Status.PAUSED || status == Request.Status.CANCELED;
        }
    }

    /**
     * The queue hears about the request only once it has left STARTED. Then the listener callback
     * matching the status runs, and a STARTED request gets none. The whole body runs under the
     * request's lock, so listener callbacks run while the lock is held.
     */
    public void finish() {
        synchronized (this) {
            if (status != Status.STARTED) {
                if (DLog.isPrintLog(1)) {
                    DLog.d("Request", "finish", getSeq(), "status", status);
                }
                queue.onRequestFinished(this);
            }
            try {
                switch (status) {
                    case COMPLETED:
                        listener.onCompleted(response.fromCache, System.currentTimeMillis() - enterQueueTime);
                        break;
                    case PAUSED:
                        listener.onPaused(networkLimit);
                        break;
                    case CANCELED:
                        listener.onCanceled();
                        break;
                    case FAILED:
                        listener.onError(response.statusCode, response.message);
                        break;
                    default:
                        break;
                }
            } catch (Throwable e) {
                DLog.w("Request", "finish", getSeq(), e);
            }
        }
    }

    /**
     * Orders by foreground flag, then higher {@link #priority} first, then lower seqNo
     *
     * @param req request instance
     * @return compare result
     */
    @Override
    public int compareTo(Request req) {
        // A negative result puts this request first. foreground requests come first, then higher
        // priority, then lower seqNo. For example, HIGH (2) against NORMAL (1) gives 1 - 2 = -1,
        // so the HIGH request sorts first. A null priority counts like LOW (0).
        int result;
        if (foreground && !req.foreground) {
            result = -1;
        } else if (!foreground && req.foreground) {
            result = 1;
        } else {
            int p1 = priority == null ? 0 : priority.ordinal();
            int p2 = req.priority == null ? 0 : req.priority.ordinal();
            result = (p1 == p2) ? seqNo - req.seqNo : p2 - p1;
        }
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Request{");
        sb.append("url='").append(url).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", md5='").append(md5).append('\'');
        sb.append(", tag='").append(tag).append('\'');
        sb.append(", cachePath='").append(cachePath).append('\'');
        sb.append(", useCache=").append(useCache);
        sb.append(", size=").append(size);
        sb.append(", headers=").append(headers);
        sb.append(", method=").append(method);
        sb.append(", priority=").append(priority);
        sb.append(", network=").append(network);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Identity comparison, so two requests with the same URL and target are still distinct,
        // for example in a queue's set.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
