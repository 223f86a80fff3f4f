/*
 * Queued request contract: doPost returns a string or throws IOException.
 */
package com.alibaba.dt.ar.core.dt.ar.core.android.request;

import java.io.IOException;

public interface ArHttpRequest {
    public String doPost() throws IOException ;
    public String GetUrl();
}
