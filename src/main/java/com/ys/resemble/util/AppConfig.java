/*
 * Reads the base URL and token from the private SharedPreferences file app_config; tests write
 * BASE_URL there before launch to aim requests at their server.
 */
package com.ys.resemble.util;

import android.content.Context;
import android.content.SharedPreferences;

import me.goldze.mvvmhabit.base.BaseApplication;

/**
 * Settings kept in the app's SharedPreferences, empty by default.
 */
public class AppConfig {
    public static final String PREFERENCES = "app_config";
    public static final String BASE_URL = "base_url";
    public static final String TOKEN = "token";

    /**
     * Fetched anew on each call through BaseApplication, whose instance is set only once its
     * onCreate has run.
     */
    private static SharedPreferences preferences() {
        return BaseApplication.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getBaseUrl() {
        return preferences().getString(BASE_URL, "");
    }

    public static String getToken() {
        return preferences().getString(TOKEN, "");
    }
}
