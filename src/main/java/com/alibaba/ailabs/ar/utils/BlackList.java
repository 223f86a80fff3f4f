/*
 * Records device brand, model and OS release triples, and checks whether the running device
 * matches one of them. Each triple is stored and matched as one string joined with '|', so a query
 * matches only when all three parts equal a stored entry. isCurrentDeviceInBlackList reads the
 * three parts from android.os.Build. The set starts empty, and getInstance returns one shared
 * instance created on first use.
 */
package com.alibaba.ailabs.ar.utils;

import android.os.Build;

import java.util.HashSet;

/**
 * black list of the models which can not support ar
 * This class is used to check certain model can support ar or not
 */
public class BlackList {
    private static final String TAG = "BlackList";
    private static BlackList blackList = null;

    private HashSet<String> hashSet = null;

    public static BlackList getInstance() {
        if (blackList == null) {
            synchronized (BlackList.class) {
                if (blackList == null) {
                    blackList = new BlackList();
                }
            }
        }
        return blackList;
    }

    public BlackList() {
        hashSet = new HashSet<String>(10);
    }

    private String getDeviceVersion() {
        // The user-visible OS version string such as "11", not the SDK level.
        return android.os.Build.VERSION.RELEASE;
    }

    private String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    private String getDeviceBrand() {
        return Build.BRAND;
    }

    public void add(String deviceBrand, String deviceModel, String deviceVersion) {
        if (hashSet != null && deviceBrand != null && deviceModel != null && deviceVersion != null) {
            // For example, brand X, model Y and release 10 are stored as "X|Y|10".
            String item = deviceBrand + "|" + deviceModel + "|" + deviceVersion;
            hashSet.add(item);
        }
    }

    public void clear() {
        if (hashSet != null) {
            hashSet.clear();
        }
    }

    public boolean isInBlackList(String deviceBrand, String deviceModel, String deviceVersion) {
        boolean ret = false;
        // If any part is null, the device counts as not listed.
        if (hashSet != null && deviceBrand != null && deviceModel != null && deviceVersion != null) {
            String item = deviceBrand + "|" + deviceModel + "|" + deviceVersion;
            if (hashSet.contains(item)) {
                ret = true;
            }
        }

        return ret;
    }

    public boolean isCurrentDeviceInBlackList() {
        // Matching is exact, so case or spacing differences in Build values make a listed device
        // miss.
        return isInBlackList(getDeviceBrand(), getDeviceModel(), getDeviceVersion());
    }

    // print some info
    public void printInfo() {
        // Logs the three values exactly as isCurrentDeviceInBlackList matches them, which shows
        // what to pass to add.
        ArLog.i(TAG, "printInfo: " + getDeviceBrand());
        ArLog.i(TAG, "printInfo: " + getDeviceModel());
        ArLog.i(TAG, "printInfo: " + getDeviceVersion());
    }
}
