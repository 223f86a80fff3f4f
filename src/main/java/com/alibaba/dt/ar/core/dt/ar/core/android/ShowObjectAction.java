/*
 * Pairs an action type, alongside three action codes 12 to 14, with its target string.
 */
package com.alibaba.dt.ar.core.dt.ar.core.android;

public class ShowObjectAction {
    public static final int SHOW_OBJECT_ACTION_TYPE_URL = 12;
    public static final int SHOW_OBJECT_ACTION_TYPE_AUDIO = 13;
    public static final int SHOW_OBJECT_ACTION_TYPE_VIDEO = 14;
    public int type;
    public String to;
}
