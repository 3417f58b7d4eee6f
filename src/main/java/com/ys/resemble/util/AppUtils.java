package com.ys.resemble.util;

import android.content.Context;
import android.provider.Settings;

import com.ys.resemble.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppUtils {
    private static final long FAST_CLICK_INTERVAL = 1000;
    private static long lastClickTime;

    /**
     * ANDROID_ID, or "" when the device has none, since a null header value is refused.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getChannelCode(Context context) {
        return context.getString(R.string.channel_code);
    }

    /**
     * The text whose digest is the request's sign.
     */
    public static String buildSign(String curTime) {
        return curTime + AppConfig.getToken();
    }

    /**
     * MD5 as lowercase hex.
     */
    public static String digest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when this click comes within a second of the last one that was let through.
     */
    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < FAST_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
