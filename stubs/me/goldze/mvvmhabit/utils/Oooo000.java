package me.goldze.mvvmhabit.utils;

/**
 * Stand-in for the MVVM library's string helper: only its empty check.
 */
public class Oooo000 {
    public static boolean OooO00o(String text) {
        return text == null || text.length() == 0;
    }
}
