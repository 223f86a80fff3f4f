/*
 * Keeps the current network type in the static curNetwork, updating it from connectivity
 * broadcasts, and keeps a static registry of request queues. Queues join and leave through
 * addReqQueue and removeReqQueue. When a broadcast moves the network into WIFI from another state,
 * each registered queue gets autoResumeAll, so requests held back by network limits can restart.
 */
package com.taobao.downloader.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.taobao.downloader.util.DLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This class is a BroadcastReceiver, used to track current network status.
 *
 */

public class ReqQueueReceiver extends BroadcastReceiver {
    /**
     * volatile so that readers on other threads see the latest value. It stays NONE until the
     * first connectivity broadcast arrives.
     */
    public volatile static Request.Network curNetwork = Request.Network.NONE;
    /**
     * A set, so registering the same queue twice keeps one entry. The log lines fire only when add
     * or remove actually changes it.
     */
    private static final Set<RequestQueue> queues = Collections.synchronizedSet(new HashSet<RequestQueue>());

    public static void addReqQueue(RequestQueue queue) {
        if (queues.add(queue)) {
            if (DLog.isPrintLog(1)) {
                DLog.d("ReqQueueReceiver", "addReqQueue", queue.getQueueSeq());
            }
        }
    }

    public static void removeReqQueue(RequestQueue queue) {
        if (queues.remove(queue)) {
            if (DLog.isPrintLog(1)) {
                DLog.d("ReqQueueReceiver", "removeReqQueue", queue.getQueueSeq());
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null intents and any other action are ignored.
        if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            // The previous value is kept so that a transition can be told apart from a repeated
            // broadcast of the same state.
            Request.Network orgNetwork = curNetwork;
            // No active network, or one that is not available, maps to NONE. Every available
            // non-Wi-Fi type counts as MOBILE.
            if (info != null && info.isAvailable()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    curNetwork = Request.Network.WIFI;
                } else {
                    curNetwork = Request.Network.MOBILE;
                }
            } else {
                curNetwork = Request.Network.NONE;
            }
            if (DLog.isPrintLog(1)) {
                DLog.d("ReqQueueReceiver", "updateNetworkStatus", null,
                        "cur", orgNetwork, "new", curNetwork);
            }
            // Only a change into WIFI triggers resumption. A second WIFI broadcast, or a switch to
            // MOBILE, resumes nothing.
            if (curNetwork == Request.Network.WIFI && curNetwork != orgNetwork) {
                if (DLog.isPrintLog(1)) {
                    DLog.d("ReqQueueReceiver", "updateNetworkStatus", null,
                            "retry auto resume all (network limit) request in requestQueue.size",
                            queues.size());
                }
                // Iterating a synchronizedSet is not itself locked, so it is done under the set's
                // lock, which add and remove take as well.
                synchronized (queues) {
                    for (RequestQueue queue : queues) {
                        queue.autoResumeAll();
                    }
                }
            }
        }
    }
}
