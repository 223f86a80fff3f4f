/*
 * Holds the settings for a request queue, built through the nested Build class. Build's setters
 * ignore null, empty or out-of-range input, so the defaults stay in place. build() copies every
 * field into a new instance. The fields are package-private so that code in the same package reads
 * them. After building, validateThreadPoolSize and initCachePath repair or fill in values, and
 * initCachePath needs GlobalLoader.context to be set first. Because Build starts with non-null
 * values and refuses null, built configs have a retry policy and connection class, which toString
 * reads.
 */
package com.taobao.downloader.api;

import android.os.Environment;
import android.support.annotation.IntRange;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.taobao.downloader.impl.DefaultFileNameGenerator;
import com.taobao.downloader.impl.DefaultHurlNetConnection;
import com.taobao.downloader.impl.DefaultRetryPolicy;
import com.taobao.downloader.impl.GlobalLoader;
import com.taobao.downloader.inner.IFileNameGenerator;
import com.taobao.downloader.inner.INetConnection;
import com.taobao.downloader.inner.IRetryPolicy;

import java.io.File;

/**
 * This class is used to create configuration data for RequestQueue
 *
 */

public class QueueConfig {
    /**
     * Thread pool  max number
     *
     */
    int threadPoolSize;
    /**
     * If allow cancel or pause
     *
     */
    boolean allowStop;
    /**
     * DefaultCachePath
     *
     */
    String cachePath;
    /**
     * network type allowed for requests
     */
    Request.Network network;
    /**
     * whether network-limited requests are resumed automatically
     */
    boolean autoResumeLimitReq;

    /**
     * fileName generator instance
     */
    IFileNameGenerator fileNameGenerator;

    /**
     * retry policy instance
     */
    IRetryPolicy retryPolicy;

    /**
     * network connection class, used to make http request
     */
    Class<? extends INetConnection> netConnectionClass;

    /**
     * Private, so the only way to get an instance is Build.build(); queue code then works with the
     * package-private fields directly.
     */
    private QueueConfig() {
    }


    @SuppressWarnings("WeakerAccess")
    public static class Build {
        /**
         * Defaults: three worker threads, stopping allowed, mobile network allowed, no automatic
         * resume. An empty cachePath is left for initCachePath to replace with an app storage
         * directory.
         */
        private int threadPoolSize = 3;
        private boolean allowStop = true;
        private String cachePath = "";
        private Request.Network network = Request.Network.MOBILE;
        private boolean autoResumeLimitReq = false;
        private IFileNameGenerator fileNameGenerator = new DefaultFileNameGenerator();
        private IRetryPolicy retryPolicy = new DefaultRetryPolicy();
        private Class<? extends INetConnection> netConnectionClass = DefaultHurlNetConnection.class;

        public Build() {
        }

        /**
         * Values outside 1..10 are dropped without error. For example, setThreadPoolSize(12) keeps
         * the previous value, which is 3 on a fresh builder.
         */
        public Build setThreadPoolSize(@IntRange(from = 1, to = 10) int size) {
            if (size >= 1 && size <= 10) {
                this.threadPoolSize = size;
            }
            return this;
        }

        public Build setAllowStop(boolean allowStop) {
            this.allowStop = allowStop;
            return this;
        }

        /**
         * Null or "" keeps the earlier value, so this builder cannot reset a path back to empty.
         */
        public Build setCachePath(@Nullable String cachePath) {
            if (!TextUtils.isEmpty(cachePath)) {
                this.cachePath = cachePath;
            }
            return this;
        }

        public Build setAutoResumeLimitReq(boolean autoResumeLimitReq) {
            this.autoResumeLimitReq = autoResumeLimitReq;
            return this;
        }

        /**
         * Like the other object setters, null is ignored so the non-null default survives.
         */
        public Build setNetwork(@Nullable Request.Network network) {
            if (network != null) {
                this.network = network;
            }
            return this;
        }

        public Build setFileNameGenerator(@Nullable IFileNameGenerator fileNameGenerator) {
            if (fileNameGenerator != null) {
                this.fileNameGenerator = fileNameGenerator;
            }
            return this;
        }

        public Build setRetryPolicy(@Nullable IRetryPolicy retryPolicy) {
            if (retryPolicy != null) {
                this.retryPolicy = retryPolicy;
            }
            return this;
        }

        /**
         * Takes a class rather than an instance, so callers supply a type for the connection
         * instead of a ready connection object.
         */
        public Build setNetworkConnection(@Nullable Class<? extends INetConnection> netConnection) {
            if (netConnection != null) {
                this.netConnectionClass = netConnection;
            }
            return this;
        }

        /**
         * Each call creates a new QueueConfig, so later setter calls on the builder do not change
         * configs already built. The generator and retry policy objects are shared by reference
         * between configs built from the same builder.
         */
        public QueueConfig build() {
            QueueConfig ret = new QueueConfig();
            ret.threadPoolSize = this.threadPoolSize;
            ret.allowStop = this.allowStop;
            ret.cachePath = this.cachePath;
            ret.network = this.network;
            ret.autoResumeLimitReq = this.autoResumeLimitReq;
            ret.fileNameGenerator = this.fileNameGenerator;
            ret.retryPolicy = this.retryPolicy;
            ret.netConnectionClass = this.netConnectionClass;
            return ret;
        }
    }

    /**
     * Repairs a size that was set outside the builder's 1..10 check. For example, 0 or 11 both
     * become 3.
     */
    void validateThreadPoolSize() {
        if (threadPoolSize <= 0 || threadPoolSize > 10) {
            threadPoolSize = 3;
        }
    }

    /**
     * Fails fast when no context has been set, even if a path is already present. It only fills an
     * empty cachePath and never touches one given to the builder.
     */
    void initCachePath() {
        if (GlobalLoader.context == null) {
            throw new RuntimeException("context is null");
        }
        if (TextUtils.isEmpty(cachePath)) {
            // Prefers the app's external files directory when external storage is mounted.
            // getExternalFilesDir can still return null, hence the check.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File dir = GlobalLoader.context.getExternalFilesDir(null);
                if (dir != null) {
                    cachePath = dir.getAbsolutePath();
                }
            }
            // One check covers both unmounted storage and a null external directory, falling back
            // to internal app storage.
            if (TextUtils.isEmpty(cachePath)) {
                cachePath = GlobalLoader.context.getFilesDir().getAbsolutePath();
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("QueueConfig{");
        sb.append("threadPoolSize=").append(threadPoolSize);
        sb.append(", allowStop=").append(allowStop);
        sb.append(", cachePath='").append(cachePath).append('\'');
        sb.append(", network=").append(network);
        sb.append(", autoResumeLimitReq=").append(autoResumeLimitReq);
        // Prints the retry policy as count-connectTimeout-readTimeout.
        sb.append(", retryPolicy='").append(retryPolicy.getRetryCount())
                .append("-").append(retryPolicy.getConnectTimeout())
                .append("-").append(retryPolicy.getReadTimeout()).append('\'');
        sb.append(", netConnection=").append(netConnectionClass.getSimpleName());
        sb.append('}');
        return sb.toString();
    }
}
