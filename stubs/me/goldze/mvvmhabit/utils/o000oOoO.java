package me.goldze.mvvmhabit.utils;

import android.widget.Toast;

import me.goldze.mvvmhabit.base.BaseApplication;

/**
 * Stand-in for the MVVM library's toast helper: only its short toast.
 */
public class o000oOoO {
    public static void OooO0OO(String text) {
        Toast.makeText(BaseApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
    }
}
