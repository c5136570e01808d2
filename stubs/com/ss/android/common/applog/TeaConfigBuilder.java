/*
 * Stand-in for the AppLog tracker's settings builder (com.ss.android.common.applog), an
 * ad-tracking service that is not served.
 */
package com.ss.android.common.applog;

import android.content.Context;

/**
 * Collects app name, channel and aid through chained setters into a TeaConfig.
 */
public class TeaConfigBuilder {
    private String mAppName;
    private String mChannel;
    private int mAid;

    public static TeaConfigBuilder create(Context context) {
        return new TeaConfigBuilder();
    }

    public TeaConfigBuilder setAppName(String appName) {
        mAppName = appName;
        return this;
    }

    public TeaConfigBuilder setChannel(String channel) {
        mChannel = channel;
        return this;
    }

    public TeaConfigBuilder setAid(int aid) {
        mAid = aid;
        return this;
    }

    public TeaConfig createTeaConfig() {
        return new TeaConfig(mAppName, mChannel, mAid);
    }
}
