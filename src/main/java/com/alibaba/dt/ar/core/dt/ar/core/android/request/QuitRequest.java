/*
 * Sentinel request whose methods both return null; NetworkRequestThread enqueues one to end its
 * loop.
 */
package com.alibaba.dt.ar.core.dt.ar.core.android.request;

import java.io.IOException;

public class QuitRequest implements ArHttpRequest {
    @Override
    public String doPost() throws IOException {
        return  null;
    }

    @Override
    public String GetUrl() {
        return  null;
    }
}
