/*
 * Stand-in for the code scanning SDK (com.taobao.ma, not served here): keeps its settings.
 */
package com.taobao.ma.core;

import com.taobao.ma.common.config.MaConfig;

public class Ma {
    private static MaConfig config;

    public static void init(MaConfig maConfig) {
        config = maConfig;
    }
}
