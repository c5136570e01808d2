/*
 * Stand-in for the AppLog tracker's settings (com.ss.android.common.applog), an ad-tracking
 * service that is not served: the values TeaConfigBuilder gathers for TeaAgent.init.
 */
package com.ss.android.common.applog;

public class TeaConfig {
    final String appName;
    final String channel;
    final int aid;

    TeaConfig(String appName, String channel, int aid) {
        this.appName = appName;
        this.channel = channel;
        this.aid = aid;
    }

    @Override
    public String toString() {
        return "appName=" + appName + " channel=" + channel + " aid=" + aid;
    }
}
