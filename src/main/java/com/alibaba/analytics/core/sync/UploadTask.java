/*
 * Sends stored analytics logs to a server in batches. As a Runnable, it uses the HTTP path when
 * service is denied and the TNET path otherwise. Each run takes a cross-process lock per batch,
 * fetches up to a window of logs from LogStoreMgr, groups them into a request map, sends it, and
 * deletes the logs from the store only after a successful send. The window size adapts to measured
 * throughput and to failures, and static flags and counters shared by all instances record errors,
 * successes and whether a run is active. Subclasses get the number of deleted logs through
 * onUploadExcuted after each run.
 */
package com.alibaba.analytics.core.sync;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.analytics.core.Variables;
import com.alibaba.analytics.core.config.SystemConfigMgr;
import com.alibaba.analytics.core.config.UTBaseConfMgr;
import com.alibaba.analytics.core.config.UTStreamConfBiz;
import com.alibaba.analytics.core.logbuilder.LogAssemble;
import com.alibaba.analytics.core.model.Log;
import com.alibaba.analytics.core.network.NetworkUtil;
import com.alibaba.analytics.core.selfmonitor.SelfMonitorEvent;
import com.alibaba.analytics.core.selfmonitor.SelfMonitorEventDispather;
import com.alibaba.analytics.core.store.LogStoreMgr;
import com.alibaba.analytics.utils.ApiResponseParse;
import com.alibaba.analytics.utils.GzipUtils;
import com.alibaba.analytics.utils.HttpUtils;
import com.alibaba.analytics.utils.Logger;
import com.alibaba.analytics.utils.MutiProcessLock;
import com.alibaba.analytics.utils.ReflectUtils;
import com.alibaba.analytics.utils.TnetUtils;
import com.alibaba.analytics.utils.UrlWrapper;
import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public abstract class UploadTask implements Runnable {

    private static final int   Default_WIN_SIZE             = 4;
    private static final int   MAX_LOG_COUNT               = 350;

    private static final int   SING_EVENTID_POST_SIZE      = 1024 * 1024;

    private static final String TAG = "Upload";

    /**
     * Static and volatile, so only one run across all instances in this process uploads at a time;
     * uploadEventLog checks and sets it, and clears it in its finally block.
     */
    private static volatile boolean bRunning = false;

    /**
     * Once set by a missing-secret reply on the HTTP path, every later uploadEventLog call in this
     * process returns at once; nothing here clears it.
     */
    private static boolean hasError = false;
    /**
     * Penalty subtracted from the throughput-based window estimate. It grows by one per failed
     * send and returns to zero whenever the window collapses to 1, and it is shared by all
     * instances.
     */
    private static int mFactor = 0;

    public static final SelfMonitorEventDispather mMonitor = new SelfMonitorEventDispather();

    /**
     * Turns true after the first successful send by any instance; failure self-monitor events are
     * reported only after that.
     */
    private static boolean hasSuccess = false;

    /**
     * Consecutive HTTP failures, reset on success; failure events are reported only while it is at
     * most 10.
     */
    private static int mFailTimes = 0; // fail times
    /**
     * Consecutive TNET failures; once it passes 10 the service is marked denied, and run then
     * switches to the HTTP path.
     */
    private static int mTNetFailTimes = 0;

    /**
     * Cache for the reflective flow-accounting class; the flag is set only after a successful
     * lookup, so a lookup that throws is retried on the next call.
     */
    private static boolean bTestFlowGenterClsExist = false;
    private static Class flowClz = null;

    /**
     * Upper bound on the number of batches sent in one run.
     */
    private int MAX_TIMES = 3;

    /**
     * -1 means no window has been chosen yet; getLogCount then picks a starting size, and later
     * sends resize it within 1 to MAX_LOG_COUNT.
     */
    private int mWinSize = -1;
    /**
     * Average bytes per log in the last built batch, starting at 200; the window estimate divides
     * the expected bytes by it.
     */
    private float mAveragePackageSize = 200f;
    /**
     * Size of the last built request: compressed bytes on the HTTP path, and characters plus
     * separators on the TNET path.
     */
    private int mUploadByteSize = 0;
    /**
     * Logs deleted from the store during the current run, reset at the start of each upload loop.
     */
    private long mUploadCount = 0;

    /**
     * Soft cap that is checked before each log is added, so a batch can exceed it by the content
     * of one log.
     */
    private int TOTAL_MAX_POST_SIZE = 5 * 1024 * 1024;

    public enum NetworkStatus {
        ALL, WIFI, TWO_GENERATION, THRID_GENERATION, FOUR_GENERATION, NONE
    }

    /**
     * Error code of the last HTTP exchange, or "timeout" when no body came back.
     */
    public static String mErrorCode = "";
    /**
     * Character length of the last HTTP reply, reported by recordTraffic and then zeroed.
     */
    private int mReceivedDataLen = 0;

    /**
     * Called after every run with mUploadCount, even when the upload threw.
     */
    public abstract void onUploadExcuted(long count);

    /**
     * ALL accepts any network; any other value must equal the current network status, or the run
     * is skipped.
     */
    private NetworkStatus mAllowedNetworkStatus = NetworkStatus.ALL;

    public UploadTask(int uploadTimes, NetworkStatus status){
        MAX_TIMES = uploadTimes;
        mAllowedNetworkStatus = status;
    }

    public static boolean hasSuccess(){
        return hasSuccess;
    }

    public void setAllowedNetworkStatus(NetworkStatus status) {
        mAllowedNetworkStatus = status;
    }

    @Override
    public void run() {

        try {
            if (Variables.getInstance().isDenyService()) {
                uploadEventLog(false);
            } else {
                uploadEventLog(true);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            onUploadExcuted(mUploadCount);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public static boolean isRunning() {
        return bRunning;
    }

    /**
     * Reports the byte counts of the last exchange to a flow-accounting class, if that class can
     * be loaded. In its finally block it zeroes both counters whether or not the report worked.
     * Only the HTTP path calls it.
     */
    private void recordTraffic() {
        try {
            Context context = Variables.getInstance().getContext();
            if (null != context) {
                if (!bTestFlowGenterClsExist && null == flowClz) {
                    // Class.forName throws when the class is absent; the catch below swallows
                    // that.
                    flowClz = Class.forName("com.taobao.analysis.FlowCenter");
                    bTestFlowGenterClsExist = true;
                }
                if (null != flowClz) {
                    Object obj = ReflectUtils.invokeStaticMethod(flowClz, "getInstance");
                    if (null != obj) {
                        // The explicit parameter list must match the target method, which takes
                        // primitive longs for both sizes.
                        ReflectUtils.invokeMethod(obj,
                                "commitFlow",
                                new Object[]{context, "ut", true, "ut", Long.valueOf(mUploadByteSize), Long.valueOf(mReceivedDataLen)},
                                Context.class, String.class, boolean.class, String.class, long.class, long.class);
                    }
                }
            }
        } catch (Throwable throwable) {
        } finally {
            mReceivedDataLen = 0;
            mUploadByteSize = 0;
        }
    }

    /**
     * Skips the run when offline, after a fatal error, when the network does not match, or while
     * another run is active. Otherwise it sends at most MAX_TIMES batches. It stops early when the
     * store is empty, another process holds the lock, or a send returns true.
     */
    private void uploadEventLog(boolean tnetType) {
        Logger.d();

        if (!NetworkUtil.isConnectInternet(Variables.getInstance().getContext())) {
            return;
        }
        if (hasError) {
            return;
        }

        if(NetworkStatus.ALL != mAllowedNetworkStatus && mAllowedNetworkStatus != getNetworkStatus()){
            Logger.w("network not match,return", "current networkstatus", getNetworkStatus() ,"mAllowedNetworkStatus", mAllowedNetworkStatus);
            return;
        }

        if (bRunning) {
            return;
        }
        // Set before the try block so the finally block always clears it.
        bRunning = true;

        try {
            mUploadCount = 0;
            for (int i = 0; i < MAX_TIMES; i++) {

                // The lock is taken per batch and released in the inner finally, so another
                // process can upload between two batches.
                boolean lock = MutiProcessLock.lock(Variables.getInstance().getContext());
                if (!lock) {
                    Logger.d(TAG, "Other Process is Uploading, break");
                    break;
                }

                // get some log from db
                List<Log> logs = LogStoreMgr.getInstance().get(getLogCount());

                // An empty store ends the run; no request is built.
                if (null == logs || logs.size() == 0) {
                    bRunning = false;
                    break;
                }

                try {
                    boolean bHasExcuteSucc = false;

                    // a true result (nothing to send, sign error, fatal error) stops the loop
                    if (tnetType) {
                        bHasExcuteSucc = uploadByTnet(logs);
                    } else {
                        bHasExcuteSucc = uploadByHttp(logs);
                    }

                    if (bHasExcuteSucc) {
                        break;
                    }
                } catch (Throwable throwable) {
                    // A send that throws is logged and the loop moves on to the next batch.
                    Logger.e(null, throwable.toString());
                } finally {
                    MutiProcessLock.release();
                }
            }
        } catch (Throwable throwable) {
            bRunning = false;
            MutiProcessLock.release();
            return;
        } finally {
            bRunning = false;
        }

        MutiProcessLock.release();
    }

    /**
     * Expects a JSON object whose "config" member maps each namespace to an object of settings.
     * For example, {"config":{"ns":{"k":1}}} gives namespace "ns" with {"k":"1"}. Each namespace
     * is handed to the config manager in turn, and a missing member or any parse error is caught
     * and logged.
     */
    public void parserConfig(String config) {
        if(TextUtils.isEmpty(config)){
            Logger.w(null, "Config Is Empty");
            return;
        }
        try {
            UTBaseConfMgr configMgr = Variables.getInstance().getConfMgr();
            if(null != configMgr) {
                JSONObject jo = new JSONObject(config);
                if(null != jo) {
                    JSONObject configObject = jo.getJSONObject("config");
                    if(null != configObject) {
                        Iterator<String> keys = configObject.keys();
                        if(null == keys || !keys.hasNext()) {
                            Logger.i(null, "No Config Update");
                            return;
                        }
                        String namespace;
                        while (keys.hasNext()) {
                            namespace = keys.next();

                            if(TextUtils.isEmpty(namespace)) {
                                continue;
                            }

                            HashMap<String, String> configs = new HashMap<String, String>();
                            JSONObject nameSpaceContents = configObject.getJSONObject(namespace);
                            if (null != nameSpaceContents) {
                                Iterator<String> subKeys = nameSpaceContents.keys();
                                if (null != subKeys) {
                                    while (subKeys.hasNext()) {
                                        String subKey = subKeys.next();
                                        // Each value is turned into its string form by
                                        // concatenation, so numbers and booleans arrive as text.
                                        configs.put(subKey, Object.class.cast(nameSpaceContents.get(subKey)) == null ? null : ""+Object.class.cast(nameSpaceContents.get(subKey)));
                                    }
                                }
                            }
                            Logger.d("Config Update", "namespace", namespace, "configs", configs);
                            configMgr.updateAndDispatch(namespace, configs);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger.e(TAG, e);
        }

    }

    /**
     * Any type other than 2G, 3G, 4G or Wi-Fi maps to NONE, so a task limited to a specific
     * network does not run then.
     */
    private NetworkStatus getNetworkStatus() {
        String type = NetworkUtil.getNetworkType();

        if ("2G".equalsIgnoreCase(type)) {
            return NetworkStatus.TWO_GENERATION;
        } else if ("3G".equalsIgnoreCase(type)) {
            return NetworkStatus.THRID_GENERATION;
        } else if ("4G".equalsIgnoreCase(type)) {
            return NetworkStatus.FOUR_GENERATION;
        } else if ("Wi-Fi".equalsIgnoreCase(type)) {
            return NetworkStatus.WIFI;
        }
        return NetworkStatus.NONE;
    }

    /**
     * Chooses the first window from the network type only while none is set: Wi-Fi 20, 4G 16, 3G
     * 12, anything else 8. After that it returns whatever the resizing code left.
     */
    private int getLogCount() {
        if (mWinSize == -1) {
            String type = NetworkUtil.getNetworkType();
            if ("Wi-Fi".equalsIgnoreCase(type)) {
                mWinSize = 20;
            } else if ("4G".equalsIgnoreCase(type)) {
                mWinSize = 16;
            } else if ("3G".equalsIgnoreCase(type)) {
                mWinSize = 12;
            } else {
                mWinSize = 8;
            }
        }
        return mWinSize;
    }

    /**
     * Sends the map to url through HttpUtils and parses the UTF-8 body. A null url leaves the
     * default response in place, and every call copies the resulting error code into mErrorCode.
     */
    private ApiResponseParse.BizResponse _reqServer(String url, Map<String, Object> map) {
        ApiResponseParse.BizResponse ret = ApiResponseParse.BizResponse.defaultResponse;

        if (null != url) {
            HttpUtils.HttpResponse response = HttpUtils.sendRequest(2, url, map, false);

            byte[] lBResult = response.data;
            Logger.d(TAG, "url", url);
            if (null != lBResult) {
                String lResult = null;
                try {
                    lResult = new String(lBResult, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (null != lResult) {
                    Logger.d(TAG, "result", lResult);
                    ret = ApiResponseParse.parseResult(lResult);
                    ret.rt = response.rt;
                    // A non-empty business code takes the place of the parsed error code.
                    if (!TextUtils.isEmpty(ret.bizCode)) {
                        ret.errCode = ret.bizCode;
                    }
                    // Counted in characters of the decoded text, not in bytes.
                    ret.receiveLen = lResult.length();
                }
            } else {
                ret.rt = response.rt;
                // No body at all is recorded as a timeout, keeping the measured response time.
                ret.errCode = "timeout";
            }
        }
        mErrorCode = ret.errCode;
        return ret;
    }

    /**
     * Halves the window when a TNET request could not be packed, for example 20 to 10. A window of
     * 1 becomes 0, which is lifted back to 1 with the penalty cleared.
     */
    private void _reduceWindowSize(){
        mWinSize = mWinSize / 2;
        if(mWinSize < 1) {
            mWinSize = 1;
            mFactor = 0;
        } else if(mWinSize>MAX_LOG_COUNT){
            mWinSize = MAX_LOG_COUNT;
        }
        Logger.d(TAG, null, "winsize", mWinSize);
    }
    private static final int DEFAULT_PACKAGE_INTERVAL = 45 * 1000;
    /**
     * Resizes the window from the last send's size and duration. A negative duration, or a success
     * slower than 45 seconds, keeps the window. Otherwise the speed in bytes per ms times 45000
     * gives the expected bytes, which are divided by the average log size, less mFactor. For
     * example, 20000 bytes in 2000 ms is 10 bytes/ms, 450000 bytes and 2250 logs at 200 bytes,
     * capped to 350. A failure halves the window and raises mFactor.
     */
    private int _calPackPackageWindowSize(Boolean isSuccess, long pTransferInterval) {
        int ret;
        long interval = DEFAULT_PACKAGE_INTERVAL;
        if (pTransferInterval < 0) {
            ret = mWinSize;
        } else {
            float speed = (float) mUploadByteSize / pTransferInterval;
            if (isSuccess) {
                if (pTransferInterval > (interval)) {
                    return mWinSize;
                }
                double nextExpectByte = speed * (interval);
                mWinSize = (int)((nextExpectByte / mAveragePackageSize) - mFactor);
            } else {
                mWinSize = mWinSize / 2;
                mFactor++;
            }
            // Clamp to 1..MAX_LOG_COUNT; collapsing to 1 also clears the penalty.
            if (mWinSize < 1) {
                mWinSize = 1;
                mFactor = 0;
            } else if (mWinSize > MAX_LOG_COUNT) {
                mWinSize = MAX_LOG_COUNT;
            }
            Logger.d(TAG, "winsize", mWinSize);
            return mWinSize;
        }
        return ret;
    }

    /**
     * Groups logs into one newline-joined body per stream name, then gzips and encrypts each body
     * into the returned map. Logs in a "delay" stream, and logs reached after the cap, are removed
     * from the caller's list, so they stay stored for a later run.
     */
    private Map<String, Object> buildPostRequestMap(List<Log> logs) {
        Map<String, Object> ret = null;
        if (null == logs || logs.size() == 0) {
            return ret;
        }
        Map<String, StringBuilder> temp = new HashMap<String, StringBuilder>();

        List<Log> delayPostLogs = null;

        int uploadSize = 0;
        for (int i = 0; i < logs.size(); i++) {
            if (uploadSize > TOTAL_MAX_POST_SIZE) {
                if (null == delayPostLogs) {
                    delayPostLogs = new ArrayList<Log>();
                }
                delayPostLogs.add(logs.get(i));
            } else {
                List<String> streamIds = getStreamId(logs.get(i));

                if (null != streamIds && streamIds.contains("delay")) {
                    if (null == delayPostLogs) {
                        delayPostLogs = new ArrayList<Log>();
                    }
                    delayPostLogs.add(logs.get(i));
                } else if (null != streamIds) {
                    // A log held back for delay stays out of the body, as in the event request.
                    for (int j = 0; j < streamIds.size(); j++) {
                        StringBuilder vBuilder = temp.get(streamIds.get(j));
                        if (null == vBuilder) {
                            vBuilder = new StringBuilder();
                            temp.put(streamIds.get(j), vBuilder);
                        } else {
                            vBuilder.append("\n");
                        }
                        String uploadContent = logs.get(i).getContent();
                        vBuilder.append(uploadContent);
                        // The cap counts uncompressed characters; for example, three 2 MB logs add
                        // two bodies before the third is held back.
                        uploadSize += uploadContent.length();
                    }
                }

            }
        }

        if(null != delayPostLogs) {
            // Removing them from the caller's list also keeps them out of the delete that follows
            // a successful send.
            logs.removeAll(delayPostLogs);
        }

        ret = new HashMap<String, Object>();

        mUploadByteSize = 0;
        for (String key : temp.keySet()) {
            byte[] b = GzipUtils.gzipAndRc4Bytes(temp.get(key).toString());
            ret.put(key, b);
            mUploadByteSize += b.length;
        }
        if (logs.size() > 0) {
            // For example, 4000 compressed bytes over 10 remaining logs gives 400.
            mAveragePackageSize = mUploadByteSize / (float) logs.size();
        }
        Logger.d(TAG, "averagePackageSize", mAveragePackageSize);
        return ret;
    }

    /**
     * Groups logs into one body per event id, joining logs of the same id with the 0x1 character,
     * and returns the raw strings for TNET packing. Logs that SystemConfigMgr marks as delayed,
     * and every log reached after the cap, are removed from the caller's list so they remain
     * stored.
     */
    private Map<String, String> buildEventRequestMap(List<Log> logs) {

        Map<String, String> ret = null;
        if (null == logs || logs.size() == 0) {
            return ret;
        }

        int totalUploadSize= 0;

        Map<String, StringBuilder> temp = new HashMap<String, StringBuilder>();


        List<Log> delayPostLogs = null;
        List<Log> highPriorityLogs = null;
        for (int i = 0; i < logs.size(); i++) {
            Log log = logs.get(i);
            if (totalUploadSize > TOTAL_MAX_POST_SIZE) {
                delayPostLogs = addToDelayList(delayPostLogs, log);
                Logger.d("log delay to upload because totalUploadSize Exceed", "log", log, "totalUploadSize", totalUploadSize);
            } else {
                boolean delay = SystemConfigMgr.getInstance().checkDelayLog(LogAssemble.disassemble(log.getContent()));
                if (delay) {
                    delayPostLogs = addToDelayList(delayPostLogs, log);
                    // The comparison is on strings, so "3" through "9" qualify while "10" sorts
                    // below "3".
                    if (logs.get(i).priority.compareToIgnoreCase("3") >= 0) {
                        if (null == highPriorityLogs) {
                            highPriorityLogs = new ArrayList<Log>();
                        }
                        highPriorityLogs.add(logs.get(i));
                    }
                    Logger.d("log delay to upload because delay config", "log", log);
                } else {
                    StringBuilder vBuilder = temp.get(log.eventId);
                    if (null == vBuilder) {
                        vBuilder = new StringBuilder();
                        temp.put(log.eventId, vBuilder);
                    } else {
                        vBuilder.append(((char) 0x1));
                        // The separator counts toward the size, so two 100-character logs with the
                        // same id add 201.
                        totalUploadSize += 1;
                    }
                    String uploadContent = logs.get(i).getContent();
                    vBuilder.append(uploadContent);

                    totalUploadSize += uploadContent.length();
                }

            }
        }

        if (null != delayPostLogs) {
            logs.removeAll(delayPostLogs);
        }

        if (null != highPriorityLogs) {
            for (int i = 0; i < highPriorityLogs.size(); i++) {
                highPriorityLogs.get(i).priority = "2";
            }
            // Persisted through the store, so the lowered priority outlives this batch.
            LogStoreMgr.getInstance().updateLogPriority(highPriorityLogs);
        }

        ret = new HashMap<String, String>();
        mUploadByteSize = totalUploadSize;
        for(String key : temp.keySet()){
            String str = temp.get(key).toString();
            ret.put(key, str);
        }

        if (logs.size() > 0) {
            mAveragePackageSize = mUploadByteSize / (float) logs.size();
        }
        Logger.d(TAG, "averagePackageSize", mAveragePackageSize, "mUploadByteSize", mUploadByteSize, "count", logs.size());
        return ret;
    }

    /**
     * Creates the list on first use and returns it, so callers must keep the returned reference.
     */
    private List<Log> addToDelayList(List<Log> delayList, Log log) {
        if (null == delayList) {
            delayList = new ArrayList<Log>();
        }
        delayList.add(log);
        return delayList;
    }

    /**
     *
     * @return List<String> List.size() >= 0
     */
    private List<String> getStreamId(Log utLog) {
        // Returns at most one name, the stream UTStreamConfBiz chooses for the parsed fields, or
        // an empty list.
        Map<String, String> map = LogAssemble.disassemble(utLog.getContent());

        String streamName = UTStreamConfBiz.getInstance().getStreamName(map);

        List<String> streams = new ArrayList<String>(1);

        if (!TextUtils.isEmpty(streamName)) {
            streams.add(streamName);
        }
        return streams;
    }



    /**
     * Returns true to stop the run when there was nothing to send, the signature was rejected, or
     * the secret was not found, which also sets hasError. Otherwise it returns false and the
     * caller fetches the next batch.
     */
    private boolean uploadByHttp(List<Log> logs) throws Exception {
        Map<String, Object> postDataMap = buildPostRequestMap(logs);
        if (null == postDataMap || postDataMap.size() == 0) {
            bRunning = false;
            return true;
        }

        long start = SystemClock.elapsedRealtime();

        // The URL is signed over the finished body map, so the map must be complete first.
        String lTransferUrl = UrlWrapper.getSignedTransferUrl(
            Variables.getInstance().getTransferUrl(),
            null,
            postDataMap);
        Logger.d(TAG, "lTransferUrl", lTransferUrl);

        ApiResponseParse.BizResponse bizResponse = _reqServer(lTransferUrl, postDataMap);

        boolean isSendSuccess = bizResponse.isSuccess;


        mReceivedDataLen = bizResponse.receiveLen;

        long uploadEnd = SystemClock.elapsedRealtime();

        long consumeTime = uploadEnd - start;
        // The window is resized before the result is handled, so the next getLogCount uses the new
        // size.
        _calPackPackageWindowSize(isSendSuccess, consumeTime);

        if (isSendSuccess) {
            hasSuccess = true;
            mFailTimes = 0;
            int deleteCount = LogStoreMgr.getInstance().delete(logs);
            mUploadCount += deleteCount;

            mMonitor.onEvent(SelfMonitorEvent.buildCountEvent(SelfMonitorEvent.UPLOAD_TRAFFIC, null, mUploadByteSize));
        } else {
            mFailTimes++;
            // sign error or missing secret stops the upload
            if (bizResponse.isSignError()) {
                return true;
            } else if (bizResponse.isNotFoundSecret()){
                hasError = true;
                return true;
            } else {
                // Failure events are sent only after some success, and for at most 10 consecutive
                // failures.
                if (hasSuccess && mFailTimes <= 10) {
                    Map map = new HashMap<String, Object>();
                    map.put("rt", bizResponse.rt);
                    map.put("pSize", mUploadByteSize);
                    map.put("errCode", bizResponse.errCode);
                    mMonitor.onEvent(SelfMonitorEvent.buildCountEvent(SelfMonitorEvent.UPLOAD_FAILED, JSON.toJSONString(map), 1.0f));
                }
            }
        }
        long deleteEnd = SystemClock.elapsedRealtime();
        Logger.i("UploadTask", "isSendSuccess", isSendSuccess,
            "upload log count", logs.size(),
            "upload consume", (uploadEnd - start),
            "delete consume", (deleteEnd - uploadEnd));

        try {
            // A random pause of up to five seconds between batches spreads requests out.
            Thread.sleep(new Random().nextInt(5000));
        } catch (Throwable r) {
            Logger.w(null, "thread sleep interrupted", r);
        }

        recordTraffic();

        return false;

    }






    /**
     * Runs the same batch cycle over TNET. A request that cannot be packed halves the window and
     * returns false so the caller retries with fewer logs. A successful reply may carry a config
     * update for parserConfig. A deny-service reply, or more than 10 consecutive failures, marks
     * service denied and returns true.
     */
    private boolean uploadByTnet(List<Log> logs) throws Exception {
        Map<String, String> postDataMap = buildEventRequestMap(logs);

        if (null == postDataMap || postDataMap.size() == 0) {
            bRunning = false;
            return true;
        }
        byte[] packRequest = null;
        try {
            packRequest = TnetUtils.getTnetPackRequest(postDataMap);
        } catch (Exception exp) {
            Logger.e(null, exp.toString());
        }
        if (null == packRequest) {
            _reduceWindowSize();
            return false;
        }

        long start = SystemClock.elapsedRealtime();

        TnetUtils.TnetBizResponse tnetBizResponse = TnetUtils.sendRequest(packRequest);

        boolean isSendSuccess = tnetBizResponse.isSuccess();

        long uploadEnd = SystemClock.elapsedRealtime();

        long consumeTime = uploadEnd - start;
        _calPackPackageWindowSize(isSendSuccess, consumeTime);

        if (isSendSuccess) {
            // A success switches self-monitoring back on.
            Variables.getInstance().turnOnSelfMonitor();
            hasSuccess = true;
            mTNetFailTimes = 0;
            int deleteCount = LogStoreMgr.getInstance().delete(logs);
            mUploadCount += deleteCount;

            mMonitor.onEvent(SelfMonitorEvent.buildCountEvent(SelfMonitorEvent.UPLOAD_TRAFFIC, null, mUploadByteSize));

            try{
                String config = tnetBizResponse.data;
                // Config errors are ignored; the logs have already been deleted.
                parserConfig(config);
            } catch (Exception exp) {

            }


        } else {
            mTNetFailTimes++;
            if (tnetBizResponse.isDenyService() || mTNetFailTimes >10) {
                Variables.getInstance().setDenyService(true);
                return true;
            } else {
                // Reports a failure only while self-monitoring is on; before the first success it
                // switches monitoring off instead.
                if (Variables.getInstance().isSelfMonitorTurnOn()) {
                    if (hasSuccess && mTNetFailTimes <= 10) {
                        Map map = new HashMap<String, String>();
                        map.put("rt", String.valueOf(tnetBizResponse.rt));
                        map.put("pSize", String.valueOf(mUploadByteSize));
                        map.put("errCode", String.valueOf(tnetBizResponse.errCode));
                        mMonitor.onEvent(SelfMonitorEvent.buildCountEvent(SelfMonitorEvent.UPLOAD_FAILED, JSON.toJSONString(map), 1.0f));
                    } else {
                        Variables.getInstance().turnOffSelfMonitor();
                    }
                }
            }
        }
        long deleteEnd = SystemClock.elapsedRealtime();
        Logger.i("UploadTask", "isSendSuccess", isSendSuccess,
            "upload log count", logs.size(),
            "upload consume", (uploadEnd - start),
            "delete consume", (deleteEnd - uploadEnd));

        try {
            Thread.sleep(new Random().nextInt(5000));
        } catch (Throwable r) {
            Logger.w(null, "thread sleep interrupted", r);
        }

        return false;

    }

}
