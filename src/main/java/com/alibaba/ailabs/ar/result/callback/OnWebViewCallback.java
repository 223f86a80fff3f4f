package com.alibaba.ailabs.ar.result.callback;

/**
 * Opens a web page that an item's action names.
 */
public interface OnWebViewCallback {
    /**
     * Both values are passed on as the action gives them.
     */
    void onWebViewLoad(String title, String url);
}
