/*
 * Accepts download requests, fills their unset fields from a QueueConfig, rejects invalid or
 * duplicate ones, and runs them on two executors. add() puts a request in pendingQueue. The single
 * dispatch thread started by start() takes requests in priority order, finishes paused, canceled
 * or cache-hit ones at once, and hands the rest to the fixed-size network pool as NetworkTask.
 * onRequestFinished() frees the request's unique key and active slot, and with auto-resume on
 * keeps network-limited paused requests for autoResumeAll(). uniqueKeys is shared by every queue
 * in the process, while activeRequests belongs to one queue, and stop() ends both executors for
 * good.
 */
package com.taobao.downloader.api;

import android.content.Context;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.taobao.downloader.impl.DefaultLoaderListener;
import com.taobao.downloader.impl.GlobalLoader;
import com.taobao.downloader.loader.NetworkTask;
import com.taobao.downloader.util.DLog;
import com.taobao.downloader.util.LoaderUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Create RequestQueue and add to Request, and hold the QueueConfig for each request.
 * <p/>
 * The class is self-contained and single-use, which means Request can't re-add to a stopped queue.
 *
 */
public class RequestQueue {

    static {
        // Runs once, at class load and before the first queue is built, asking LoaderUtil to
        // invoke the named static init method.
        LoaderUtil.invokeStaticMethod("com.taobao.downloader.adapter.TBDownloadAdapter", "init", null);
    }

    public static Object obj;

    /**
     * Process-wide counter, so the first queue gets queueSeq 1, the next 2, and so on; 0 is never
     * a queue's sequence.
     */
    private static final AtomicInteger queueCounter = new AtomicInteger(0);
    /**
     * Static, so a request key held by one queue blocks the same key in every other queue until
     * onRequestFinished() removes it; guarded by its own monitor.
     */
    private static final Set<String> uniqueKeys = new HashSet<String>();

    /**
     * Copied from config.allowStop once in the constructor; only stop() reads it.
     */
    private boolean allowRestart = false;
    /**
     * Stamped into request.groupId on first add, which binds a request to this queue for good.
     */
    int queueSeq = 0;
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Per-queue source of request seqNo values, starting at 1.
     */
    private final AtomicInteger requestSeq = new AtomicInteger(0);
    /**
     * Requests added to this queue and not yet finished; it rejects adding the same object twice
     * and is what cancelAll() scans.
     */
    private final Set<Request> activeRequests = new HashSet<Request>();
    /**
     * Paused, network-limited requests kept by onRequestFinished() until autoResumeAll() or
     * cancel(); only used when config.autoResumeLimitReq is set.
     */
    private final Set<Request> autoResumeRequests = new HashSet<Request>();
    private QueueConfig config;
    /**
     * Filled by add() and drained only by the dispatch thread; take order follows Request's
     * natural ordering.
     */
    final PriorityBlockingQueue<Request> pendingQueue = new PriorityBlockingQueue<>();
    final ThreadPoolExecutor networkExecutor;
    private final ExecutorService dispatchExecutor;

    /**
     * user Filter to CancelAll
     */
    public interface RequestFilter {
        boolean apply(Request request);
    }

    /**
     * Every public constructor ends here. The context is stored globally before the null check, so
     * a null context throws after GlobalLoader has been touched. A non-default poolSize is written
     * into the caller's own config object.
     */
    private RequestQueue(Context context, QueueConfig config, int poolSize) {
        GlobalLoader.setContext(context);
        if (GlobalLoader.context == null) {
            throw new RuntimeException("context is null");
        }
        if (config == null) {
            this.config = new QueueConfig.Build().build();
        } else {
            this.config = config;
        }
        // -99 means: keep the pool size from the config
        if (poolSize != -99) {
            this.config.threadPoolSize = poolSize;
        }
        // Runs before threadPoolSize is read below, so the executor is sized from the validated
        // value.
        this.config.validateThreadPoolSize();
        this.config.initCachePath();
        allowRestart = this.config.allowStop;
        queueSeq = queueCounter.incrementAndGet();

        if (DLog.isPrintLog(2)) {
            DLog.i("RequestQueue", "new", getQueueSeq(),
                    "queueConfig", this.config);
        }

        dispatchExecutor = Executors.newSingleThreadExecutor(new TBThreadFactory("TBLoader-Dispatch" + queueCounter.get()));

        int threadPoolSize = this.config.threadPoolSize;
        // Core and maximum size are equal, so the pool never grows past threadPoolSize;
        // NetworkTasks waiting for a thread sit in a priority queue instead of a first-in,
        // first-out one.
        networkExecutor = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 0L,
                TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(),
                new TBThreadFactory("TBLoader-Network" + queueSeq));
        // The keep-alive must be set before allowCoreThreadTimeOut(true), which throws on a zero
        // keep-alive; together they let every idle thread exit after 180 seconds.
        networkExecutor.setKeepAliveTime(180, TimeUnit.SECONDS);
        networkExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * use file cache default param
     *
     * @param context required
     */
    public RequestQueue(@NonNull Context context) {
        this(context, (QueueConfig) null);
    }

    /**
     * @param context     required. use for some case, e.g.download resource file, send file broadcast etc
     * @param queueConfig optional. setting RequestQueue perfer, include cache path etc.
     */
    public RequestQueue(@NonNull Context context, @Nullable QueueConfig queueConfig) {
        // Passing -99 keeps threadPoolSize as the config has it.
        this(context, queueConfig, -99);
    }

    /**
     * use threadPoolSize setting
     *
     * @param context    required
     * @param poolSize optional. thread pool size of the network executor
     */
    @Deprecated
    public RequestQueue(Context context, int poolSize) {
        // A null config means defaults, with only the pool size overridden.
        this(context, null, poolSize);
    }

    /**
     * start dispatching the queued requests.
     * <p/>
     * fails if the queue is already started or already stopped.
     */
    public void start() {
        // Both executors are shut down only by stop(), so a stopped queue can never be restarted.
        if (dispatchExecutor.isShutdown() || networkExecutor.isShutdown()) {
            DLog.w("RequestQueue", "start fail", getQueueSeq(),
                    "reason", "already stoped");
            return;
        }

        // The compare-and-set lets just one caller start the dispatch loop; a second start() only
        // logs.
        if (started.compareAndSet(false, true)) {
            if (DLog.isPrintLog(2)) {
                DLog.i("RequestQueue", "start", getQueueSeq(),
                        "threadPoolSize", networkExecutor.getCorePoolSize());
            }

            // Registers the queue with ReqQueueReceiver, which stop() undoes.
            if (config.autoResumeLimitReq) {
                ReqQueueReceiver.addReqQueue(this);
            }

            dispatchExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // take() blocks while the queue is empty; the loop ends only when the
                        // thread is interrupted, which stop() does through shutdownNow().
                        while (true) {
                            Request request = pendingQueue.take();
                            if (request != null) {
                                // Requests paused or canceled while waiting are finished here and
                                // never reach the network.
                                if (request.checkIsPauseOrCancel()) {
                                    DLog.w("RequestQueue",
                                            "dispatch break",
                                            request.getSeq());
                                    request.finish();
                                    continue;
                                }

                                // A valid cached target completes the request with fromCache set,
                                // and no network task is started.
                                if (request.isCacheValid()) {
                                    if (DLog.isPrintLog(2)) {
                                        DLog.i("RequestQueue",
                                                "dispatch end",
                                                request.getSeq(),
                                                "reason",
                                                "request hit target file cache");
                                    }
                                    request.setStatus(Request.Status.COMPLETED);
                                    request.getResponse().fromCache = true;
                                    request.finish();
                                    continue;
                                }
                                networkExecutor.execute(new NetworkTask(request));
                            }
                        }
                    } catch (InterruptedException e) {
                        DLog.w("RequestQueue",
                                "dispatch", getQueueSeq(), "exit as InterruptedException");
                    }
                }
            });
        } else {
            DLog.w("RequestQueue", "start fail", getQueueSeq(),
                    "reason", "already started");
        }
    }

    /**
     * release thread pool resource, prepare to recycle
     * <p/>
     * only allowed if QueueConfig allows stop. stops the dispatch/network thread pool,
     * after that the queue can't be started or added to again.
     * <p/>
     * This is a option, if you wouldn't like to end the request,
     * call {@link #cancelAll} for cancel ongoing request
     */
    public void stop() {
        // When the config did not allow stopping, this does nothing and the executors keep
        // running.
        if (!allowRestart) {
            DLog.w("RequestQueue", "stop", getQueueSeq(), "not allow");
            return;
        }

        DLog.w("RequestQueue", "stop", getQueueSeq(),
            "cann't start/add to queue again");

        if (dispatchExecutor != null) {
            // shutdownNow() interrupts the blocked take(), so the dispatch loop exits; requests
            // still in pendingQueue are not dispatched.
            dispatchExecutor.shutdownNow();
        }
        if (networkExecutor != null) {
            // shutdown() lets queued and running network tasks finish but accepts no new ones.
            networkExecutor.shutdown();
        }

        if (config.autoResumeLimitReq) {
            ReqQueueReceiver.removeReqQueue(this);
        }
    }

    /**
     * change config if not invoke start/sdd, will use queueConfig for each request.
     *
     * @param queueConfig optional, default equal parent queueConfig
     */
    @Deprecated
    public void setRueueConfig(QueueConfig queueConfig) {
        // A null config is ignored. The executors were already sized in the constructor, so a new
        // threadPoolSize does not change them, and stop() still follows the allowStop value read
        // at construction.
        if (queueConfig != null) {
            DLog.w("RequestQueue", "@Deprecated setRueueConfig", getQueueSeq(),
                    "queueConfig", queueConfig);
            queueConfig.initCachePath();
            queueConfig.validateThreadPoolSize();
            config = queueConfig;

            if (config.autoResumeLimitReq) {
                ReqQueueReceiver.addReqQueue(this);
            }
        }
    }

    /**
     * add request to queue, prepare for download/upload current resource
     * <p/>
     * if already exist same request, will break
     *
     * @param request net file operation request object
     */
    @AnyThread
    public void add(@NonNull Request request) {
        // After stop() no request is accepted, with no listener callback.
        if (dispatchExecutor.isShutdown() || networkExecutor.isShutdown()) {
            DLog.w("RequestQueue", "add fail as queue already stop",
                    request == null ? null : request.getSeq(),
                    "mDispatchExecutor", dispatchExecutor.isTerminated(),
                    "mNetworkExecutor", networkExecutor.isTerminated());
            return;
        }

        if (request == null || !request.hasUrl()) {
            DLog.e("RequestQueue", "add fail", request == null ? null : request.getSeq(),
                    "reason", "request url is null.");
            return;
        }

        // Defaults are filled in before any check below, so isCacheTargetValid() and
        // getUniqueKey() see the queue's values instead of empty fields.
        if (request.listener == null) {
            request.listener = new DefaultLoaderListener();
        }

        if (TextUtils.isEmpty(request.name)) {
            request.name = config.fileNameGenerator.generate(request.url);
        }

        if (TextUtils.isEmpty(request.cachePath)) {
            request.cachePath = config.cachePath;
        }

        if (request.priority == null) {
            request.priority = Request.Priority.NORMAL;
        }

        if (request.network == null) {
            request.network = this.config.network;
        }

        if (request.retryPolicy == null) {
            request.retryPolicy = this.config.retryPolicy;
        }

        if (request.netConnection == null) {
            request.netConnection = this.config.netConnectionClass;
        }

        // Error codes run from -20 to -23; each rejection reports through the listener, which is
        // never null by now.
        if (!request.isCacheTargetValid()) {
            request.listener.onError(-20, "param is illegal.");
            DLog.e("RequestQueue", "add fail", request.getSeq(),
                    "reason", "param is illegal.");
            return;
        }

        if (request.getStatus() == Request.Status.PAUSED) {
            request.listener.onError(-21, "request is paused, please resume() first.");
            DLog.w("RequestQueue", "add fail", request.getSeq(),
                    "reason", "request is paused, please resume() first.");
            return;
        }

        // groupId 0 means the request was never added; any other value must be this queue's seq,
        // so one request object cannot move between queues.
        if (request.groupId != 0 && request.groupId != queueSeq) {
            request.listener.onError(-22, "request is already exist last queue.");
            DLog.w("RequestQueue", "add fail", request.getSeq(),
                    "curQueueSeq", queueSeq, "reason", "request is already exist last queue.");
            return;
        }

        if (request.groupId == 0) {
            request.groupId = queueSeq;
        }

        // seqNo is set only once, so a request added again keeps its first number.
        if (request.seqNo == 0) {
            request.seqNo = requestSeq.incrementAndGet();
        }

        // Holding one lock for the check and the insert stops two threads from both adding the
        // same object.
        synchronized (activeRequests) {
            if (activeRequests.contains(request)) {
                request.listener.onError(-23, "exist another same request obj.");
                DLog.w("RequestQueue", "add fail", request.getSeq(),
                        "reason", "exist another same request obj.");
                return;
            }
            activeRequests.add(request);
        }

        // These calls run only after the identity check, so a request already active is not reset.
        request.attachQueue(this);
        request.reset();
        request.getResponse().reset();

        if (DLog.isPrintLog(1)) {
            DLog.d("RequestQueue", "add", request.getSeq(),
                    "request", request);
        }

        boolean dup = false;
        // The check, the key registration and the enqueue share one lock, so of two concurrent
        // adds with equal keys, in any queues, exactly one is enqueued.
        synchronized (uniqueKeys) {
            if (uniqueKeys.contains(request.getUniqueKey())) {
                dup = true;
                request.listener.onError(-23, "exist another same (url+name+path) request.");
                DLog.w("RequestQueue", "add fail", request.getSeq(),
                        "reason", "exist another same (url+name+path) request.");
            } else {
                uniqueKeys.add(request.getUniqueKey());
                pendingQueue.add(request);
            }
        }

        // A rejected duplicate is also taken out of activeRequests, so the same object can be
        // added again once the other request with its key finishes.
        if (dup) {
            synchronized (activeRequests) {
                activeRequests.remove(request);
            }
            return;
        }
    }

    /**
     * Frees the request's key and active slot so it, or an equal request, can be added again.
     */
    void onRequestFinished(Request request) {
        synchronized (uniqueKeys) {
            uniqueKeys.remove(request.getUniqueKey());
        }

        synchronized (activeRequests) {
            activeRequests.remove(request);
        }

        if (config.autoResumeLimitReq) {
            synchronized (autoResumeRequests) {
                // Removed first and added back only while it is still paused by a network limit,
                // so the set holds just requests in that state.
                autoResumeRequests.remove(request);

                if (request.getStatus() == Request.Status.PAUSED && request.networkLimit) {
                    if (DLog.isPrintLog(2)) {
                        DLog.i("RequestQueue", "finish",
                                request.getSeq(), "add to auto resume list util network become to wifi.");
                    }
                    autoResumeRequests.add(request);
                }
            }
        }
    }

    String getQueueSeq() {
        return String.valueOf(queueSeq);
    }

    @AnyThread
    public void cancel(@NonNull final Request request) {
        if (request == null) {
            return;
        }

        // Dropped from the auto-resume set before canceling, so autoResumeAll() will not bring it
        // back.
        if (config.autoResumeLimitReq) {
            synchronized (autoResumeRequests) {
                autoResumeRequests.remove(request);
            }
        }

        request.cancel();
    }

    /**
     * invoke cancel for the active requests of this queue that carry the given tag.
     *
     * @param tag only requests of this queue whose tag equals it are canceled
     */
    public void cancelAll(@NonNull final String tag) {
        // An empty or null tag cancels nothing.
        if (TextUtils.isEmpty(tag)) {
            return;
        }


        cancelMatching(new RequestFilter() {
            @Override
            public boolean apply(final Request request) {
                // Matches only requests bound to this queue whose tag equals the given one.
                return queueSeq == request.groupId && tag.equals(request.tag);
            }
        });
    }

    private void cancelMatching(RequestFilter filter) {
        // The active set stays locked while each match is canceled, so add() and
        // onRequestFinished() wait until the scan ends.
        synchronized (activeRequests) {
            for (Request request : activeRequests) {
                if (filter.apply(request)) {
                    cancel(request);
                }
            }
        }
    }

    /*package*/
    void autoResumeAll() {
        // Does nothing unless auto-resume is on; otherwise every kept request is resumed and stays
        // in the set until it finishes again.
        if (!config.autoResumeLimitReq) {
            return;
        }

        synchronized (autoResumeRequests) {
            if (autoResumeRequests.size() > 0) {
                if (DLog.isPrintLog(1)) {
                    DLog.d("RequestQueue", "autoResumeLimitReqs", getQueueSeq(),
                            "auto resume all (network limit) request.size",
                            autoResumeRequests.size());
                }

                for (Request request : autoResumeRequests) {
                    request.resume();
                }
            }
        }
    }

    /**
     * loader thread factory, use for name thread when debug/quickly show log.<br/>
     * all threads are priority == 5.<br/>
     */
    private class TBThreadFactory implements ThreadFactory {
        String threadName;

        TBThreadFactory(String threadName) {
            this.threadName = threadName;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, threadName);
            // Set explicitly because a new Thread otherwise inherits the priority of the thread
            // that created it.
            thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        }
    }
}
