/*
 * Answers three network questions for the device: whether the active connection is Wi-Fi-like,
 * mobile or absent, whether a TCP port can still be bound locally, and which non-loopback IPv4
 * address it has. Each method is static and stands alone, with no shared state.
 */
package com.alibaba.ailabs.ar.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 获取网络相关的工具类
 */
public class NetUtils {

    private static final String TAG = "NetUtils";


    public static final int TYPE_WIFI = 0;
    public static final int TYPE_NOT_WIFI = 1;
    public static final int TYPE_NONE = -1;

    /**
     * 获取当前网络类型，如果当前无网络，则返回-1
     *
     * @param context 上下文环境
     * @return WIFI类型返回TYPE_WIFI,非WIFI类型返回TYPE_NOT_WIFI，无网络返回TYPE_NONE
     */
    public static int getActiveNetworkInfo(Context context) {
        int type;
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null means there is no active network, which ends in TYPE_NONE; a network that exists
        // but is not connected also gives TYPE_NONE.
        NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            // Ethernet is grouped with Wi-Fi, so a wired connection also yields TYPE_WIFI (0).
            if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                activeNetInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                type = TYPE_WIFI;
            } else {
                type = TYPE_NOT_WIFI;
            }
        } else {
            type = TYPE_NONE;
        }

        return type;
    }

    /**
     * Returns true only when both binds succeed, meaning the port is free on the wildcard address
     * and on the local host address; any exception, including a failed host lookup, gives false.
     */
    public static boolean checkPort(int port) {
        boolean isOpen = false;
        try {
            bindPort("0.0.0.0", port);
            bindPort(InetAddress.getLocalHost().getHostAddress(), port);
            isOpen = true;
        } catch (Exception e) {

        }
        return isOpen;
    }

    private static void bindPort(String host, int port) throws Exception {
        Socket s = new Socket();
        try {
            s.bind(new InetSocketAddress(host, port));
        } finally {
            // Closing in finally releases the port right after the test bind, whether or not the
            // bind worked.
            s.close();
        }
    }

    public static String getIpAddressString() {
        try {
            for (Enumeration<NetworkInterface> enNetI =
                 NetworkInterface.getNetworkInterfaces(); enNetI.hasMoreElements(); ) {
                NetworkInterface netI = enNetI.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = netI
                     .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // The first IPv4 non-loopback address in interface order wins, so with several
                    // interfaces the result depends on that order; finding none gives an empty
                    // string.
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }
}
