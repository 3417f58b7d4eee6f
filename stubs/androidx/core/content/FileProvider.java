package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Stand-in for androidx.core's FileProvider (not on Maven Central): only getUriForFile, which
 * names a file under the app's files or external-files folder as content://authority/root/path.
 */
public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        String[] names = {"files", "external_files"};
        File[] roots = {context.getFilesDir(), context.getExternalFilesDir(null)};
        String path = file.getAbsolutePath();
        for (int i = 0; i < roots.length; i++) {
            String root = roots[i] == null ? null : roots[i].getAbsolutePath() + "/";
            if (root != null && path.startsWith(root)) {
                return new Uri.Builder().scheme("content").authority(authority).appendPath(names[i])
                        .appendEncodedPath(Uri.encode(path.substring(root.length()), "/")).build();
            }
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }
}
