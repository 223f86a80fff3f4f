/*
 * Public-field data holder with type, z-index, urls, index, name and audio flag, alongside five
 * TYPE_OBJECT_ codes; toString prints each field except mImgUrl.
 */
package com.alibaba.dt.ar.core.dt.ar.core.android;


public class ShowObject {
    public static final int TYPE_OBJECT_IMAGE = 0;
    public static final int TYPE_OBJECT_VIDEO = 1;
    public static final int TYPE_OBJECT_AUDIO = 2;
    public static final int TYPE_OBJECT_TEXT = 3;
    public static final int TYPE_OBJECT_BUTTON = 4;

    public int mType;
    public int mZIndex;
    public String mUrl;
    public String mImgUrl;
    public int mIndex;
    public String mName;
    public int mPlayAudio;

    @Override
    public String toString() {
        return "type = " + mType + ", zIndex = " + mZIndex + ", url = " + mUrl + ", index = " + mIndex
                + ", name = " + mName + ",playAudio = " + mPlayAudio;
    }
}
