/*
 * Worker thread that takes requests from a queue of at most three and runs doPost for ParamRequest
 * entries one at a time. Each result goes to the given Handler as MESSAGE_CODE_PAR_CONTENT.
 * Producers call addRequest, and when the queue is full the oldest entries are dropped to make
 * room. shutDown enqueues the SHUTDOWN_REQ sentinel; run stops when it takes it, clears the
 * handler and marks the thread terminated, after which new requests are refused.
 */
package com.alibaba.dt.ar.core.dt.ar.core.android.request;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.dt.ar.core.dt.ar.core.android.MessageCode;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 *
 * 同步请求队列的服务(非套索)
 */
public class NetworkRequestThread extends Thread {

    public void addParamRequest() {
         addRequest(new ParamRequest());
    }

    public void addDetectRequest() {

    }

    /**
     * The capacity of three bounds pending work; addRequest evicts from the head rather than
     * blocking.
     */
    private BlockingQueue<ArHttpRequest> requestToPost = new ArrayBlockingQueue<ArHttpRequest>(3);
    private Handler mHandler = null;
    boolean hasBeenStarted = false;
    private volatile boolean terminated;
    private volatile boolean shuttingDown;
    private String TAG = "NetworkRequestThread";

    /**
     * The thread is started here, so callers never call start themselves.
     */
    public NetworkRequestThread(Handler h) {
        this.start();
        this.mHandler = h;
    }

    public void addRequest(ArHttpRequest code) {
        if (shuttingDown || terminated) {
            Log.d(TAG, "BuildingLocateThread has been stoped.");
            return;
        } else {
            // A failed offer means the queue is full; poll drops the oldest request and the offer
            // is retried until it fits.
            while (!requestToPost.offer(code)) {
                Log.d(TAG, "queen is full, poll one:");
                requestToPost.poll();
            }
            Log.d(TAG, "add a request:" + requestToPost.size());
        }
    }

    /**
     * A second call only logs; put blocks while the queue is full and can throw
     * InterruptedException.
     */
    public void shutDown() throws InterruptedException {
        if (shuttingDown) {
            Log.d(TAG, "Thread is shuttingDown...");
        } else {
            shuttingDown = true;
            hasBeenStarted = false;
            requestToPost.put(SHUTDOWN_REQ);
            Log.d(TAG, "stop BuildingLocateThread");
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                // take blocks until a request arrives; an interrupt leaves the loop through the
                // outer catch.
                ArHttpRequest req = requestToPost.take();
                // The test is by identity, so only this thread's own sentinel stops the loop.
                if (req == SHUTDOWN_REQ) {
                    Log.d(TAG, "end of run");
                    mHandler = null;
                    break;
                }

                // Requests of any other type are taken and silently discarded.
                if (req instanceof ParamRequest ) {
                    try {
                        String post = req.doPost();
                        sendMessage2parent(MessageCode.MESSAGE_CODE_PAR_CONTENT, post);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Failure still sends the parameter content message, with an empty
                        // string, so the receiver always gets one reply.
                        sendMessage2parent(MessageCode.MESSAGE_CODE_PAR_CONTENT, "");
                    }
                }
            }
        } catch (InterruptedException e) {
        } finally {
            // Set on every exit path so addRequest stops accepting work.
            terminated = true;
        }
    }

    // Class used with in the NetworkRequestThread to indicate that a shutdown is being requested
    QuitRequest SHUTDOWN_REQ = new QuitRequest();

    // 判断handler是否有效(其Looper线程仍然存活)
    boolean isValidHandler(Handler handler) {
        // A message is sent only while the handler's Looper thread is alive; a null handler after
        // shutdown suppresses all replies.
        return handler != null && handler.getLooper() != null
                && handler.getLooper().getThread() != null
                && handler.getLooper().getThread().isAlive();
    }

    /**
     * Builds key=value pairs joined by '&', encoding only values; with UTF-8, {a: "x y"} gives
     * "a=x+y". For an empty map the trailing-character delete throws, is caught, and an empty
     * buffer is returned.
     */
    public StringBuffer getRequestData(Map<String, String> params, String encode) {
        StringBuffer stringBuffer = new StringBuffer();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                stringBuffer.append(entry.getKey())
                        .append("=")
                        .append(URLEncoder.encode(entry.getValue(), encode))
                        .append("&");
            }
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringBuffer;
    }

    void sendMessage2parent(int what, Object obj) {
        try {
            if (isValidHandler(mHandler)) {
                // Message.obtain takes a message from the shared pool and targets it at the
                // handler; any failure is logged, not thrown.
                Message msg = Message.obtain(mHandler, what);
                msg.obj = obj;
                mHandler.sendMessage(msg);
            }
        } catch (Exception ne) {
            Log.d(TAG, "sendMessage to handler failed:" + ne.toString());
        }
    }

    void sendEmptyMessage2parent(int what) {
        try {
            if (isValidHandler(mHandler)) {
                mHandler.sendEmptyMessage(what);
            }
        } catch (Exception ne) {
            Log.d(TAG, "sendMessage to handler failed:" + ne.toString());
        }
    }

    boolean sending = false;

}
