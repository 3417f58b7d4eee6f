package me.goldze.mvvmhabit.base;

import android.app.Application;

/**
 * Stand-in for the MVVM library's application class: only getInstance(), the running application.
 */
public class BaseApplication extends Application {
    private static BaseApplication instance;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
