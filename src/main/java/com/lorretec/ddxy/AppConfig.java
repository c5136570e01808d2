/*
 * Keeps the app's meta-data bundle in a static field and reads typed settings from it, using
 * false, 0 or an empty string for absent keys.
 */
package com.lorretec.ddxy;

import android.os.Bundle;

public class AppConfig {
    private static Bundle mMetaData = null;

    public static Bundle getMetaData() {
        return mMetaData;
    }

    /**
     * Must run before any getter below is used, since each one reads mMetaData directly.
     */
    public static void init(Bundle metaData) {
        mMetaData = metaData;
    }

    public static boolean isTestEnv() {
        return mMetaData.getBoolean("is_test_env", false);
    }

    public static int agentID() {
        return mMetaData.getInt("agent_id", 0);
    }

    public static String firstName() {
        return mMetaData.getString("first_name", "");
    }

    public static int infullType() {
        return mMetaData.getInt("infull_type", 0);
    }
}
