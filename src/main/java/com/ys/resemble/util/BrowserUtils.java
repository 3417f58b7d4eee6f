/*
 * Opens url in whatever handles ACTION_VIEW; NEW_TASK lets a context that is not an activity start
 * it.
 */
package com.ys.resemble.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BrowserUtils {
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
