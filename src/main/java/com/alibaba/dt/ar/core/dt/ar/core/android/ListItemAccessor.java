package com.alibaba.dt.ar.core.dt.ar.core.android;

/**
 * This class is used for accessing some parameters of a list item. For example, it allows to
 * obtain the width, height of a frame from camera.
 */
public interface ListItemAccessor {
    /**
     * Implementations cast obj to their own item type, such as Camera.Size.
     */
    public int getWidth(Object obj);
    public int getHeight(Object obj);
}
