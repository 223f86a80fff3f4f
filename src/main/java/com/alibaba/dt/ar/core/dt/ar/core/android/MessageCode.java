/*
 * Message codes SDKInitHandler dispatches on: the camera fov and the fetched parameter content.
 */
package com.alibaba.dt.ar.core.dt.ar.core.android;

public class MessageCode {

    public static final int MESSAGE_CODE_CAMERA_FOV = 1;
    public static final int MESSAGE_CODE_PAR_CONTENT = 2;
}
