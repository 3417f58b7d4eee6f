package me.goldze.mvvmhabit.utils;

/**
 * Stand-in for the MVVM library's response decoder. The stand-in upgrade server sends the
 * update-info JSON in its plainest form, so the body is that JSON as it is.
 */
public class OooO00o_2 {
    public static String OooO00o(String body) {
        return body;
    }
}
