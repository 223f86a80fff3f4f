/*
 * Stand-in for the code scanning SDK's settings (com.taobao.ma, not served here).
 */
package com.taobao.ma.common.config;

public class MaConfig {
    public String appkey;
    public String utdid;
    public boolean isDebug;
}
