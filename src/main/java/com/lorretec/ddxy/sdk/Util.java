package com.lorretec.ddxy.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;

/**
 * Device ids reported to the game and the tracker, and the bitmap helpers for WeChat thumbnails.
 */
public class Util {

    /**
     * The Wi-Fi MAC address, or an empty string when there is no Wi-Fi service.
     */
    public static String getMac(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        return info == null ? "" : info.getMacAddress();
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The device id needs READ_PHONE_STATE; without it an empty string is returned.
     */
    @SuppressWarnings("deprecation")
    public static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm.getDeviceId();
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * Compresses the bitmap as PNG, the form that imageZoom measures.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }

    /**
     * Scales the bitmap down, keeping its aspect ratio, until bmpToByteArray gives at most maxSize
     * KB; a bitmap already small enough is returned as is.
     */
    public static Bitmap imageZoom(Bitmap bmp, double maxSize) {
        double size = bmpToByteArray(bmp, false).length / 1024.0;
        while (size > maxSize) {
            double scale = Math.sqrt(size / maxSize);
            bmp = Bitmap.createScaledBitmap(bmp, Math.max(1, (int) (bmp.getWidth() / scale)),
                    Math.max(1, (int) (bmp.getHeight() / scale)), true);
            size = bmpToByteArray(bmp, false).length / 1024.0;
        }
        return bmp;
    }
}
