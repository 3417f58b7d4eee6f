/*
 * Checks a server for a newer build of the app, downloads the APK with progress and resumption,
 * and hands it to the system installer. checkUpdate posts device headers to the upgrade endpoint
 * and, if the decoded reply holds a result, shows an UpdateDialogBuilder dialog. Its buttons call
 * startDownload, which runs downloadApk on an IO thread and shows progress on the main thread. A
 * failed plain GET falls back to resumeDownload's ranged requests. Both write the same file and
 * share downloadedBytes and totalBytes. A finished file goes to installApk, which needs the
 * context that checkUpdate stored and an APK signed like the installed app.
 */
package com.ys.resemble.ui.mine;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.ys.resemble.entity.UpdateEvent;
import com.ys.resemble.util.AppUtils;
import com.ys.resemble.util.AppConfig;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.Proxy;
import java.util.Arrays;
import java.util.HashSet;

import me.goldze.mvvmhabit.base.BaseApplication;
import me.goldze.mvvmhabit.utils.OooO00o_2;
import me.goldze.mvvmhabit.utils.Oooo000;
import me.goldze.mvvmhabit.utils.o000oOoO;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class AppUpdater {
    /**
     * Number of bytes already on disk in the APK file. Both download paths update it only after a
     * chunk is written, so after a failure it still matches the file. resumeDownload uses it as
     * the seek offset and the Range start.
     */
    private long downloadedBytes = 0; // 已下载文件长度
    /**
     * Set from the first response's content length. resumeDownload reuses it as the Range end and
     * as the progress denominator. It is -1 when the length is unknown: the Range is then left open
     * and progress shows 0 until the last byte is in.
     */
    private long totalBytes = 0; // 下载文件总长度

    /**
     * Dialog views that startDownload and its observer switch between the button and progress
     * states. They must be assigned before startDownload runs, because it uses them without null
     * checks.
     */
    TextView titleText;
    TextView updateButton;
    TextView laterText;
    TextView secondaryButton;
    TextView retryText;
    TextView cancelText;
    ProgressBar progressBar;
    TextView progressText;
    LinearLayout buttonLayout;
    View completeView;

    /**
     * The update dialog that DismissClickListener closes.
     */
    Dialog dialog;
    /**
     * Set by checkUpdate. installApk does nothing while this is null, so a finished download
     * installs only after checkUpdate has run on this instance.
     */
    private Context context;

    /**
     * Subscription from the latest startDownload call, replaced on each call.
     */
    private Disposable disposable;


    /**
     * Storage permissions that both storage click listeners request together, with request code 1.
     */
    String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * 设置文件长传的位置
     */
    private void resumeDownload(String url, ObservableEmitter<Integer> emitter) {
        // Continues the download from downloadedBytes. With 1000 of 5000 bytes saved, it sends
        // "bytes=1000-5000". A failure after this attempt saved bytes calls this again with the
        // same emitter, so progress keeps going to the same subscriber; any other failure ends
        // the download with an error.
        OkHttpClient okHttpClient = new OkHttpClient.Builder().proxy(Proxy.NO_PROXY)
                .build();
        // HTTP header names are case-insensitive, so "RANGE" is read as a Range header. With an
        // unknown total (-1), the header becomes open-ended, for example "bytes=1000-".
        Request request = new Request.Builder().url(url)
                .addHeader("RANGE", "bytes=" + downloadedBytes + "-" + (totalBytes > 0 ? totalBytes : ""))
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network-level failures on a ranged attempt are not retried.
                emitter.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() == null) {
                    // A response without a body is retried at once with the same offset and
                    // emitter.
                    resumeDownload(url, emitter);// 重新下载
                    return;
                }
                if (response.code() == 200) {
                    // A 200 reply means the server ignored the Range header. Resetting the offset
                    // makes the seek below start at 0, so the full body overwrites the file from
                    // its beginning.
                    downloadedBytes = 0; // the range was ignored: the whole file comes again
                } else if (response.code() != 206) {
                    response.close();
                    emitter.onError(new IOException("HTTP " + response.code()));
                    return;
                }
                // Offset before this attempt. The catch block compares against it to tell whether
                // this attempt saved any bytes.
                long start = downloadedBytes;
                byte[] buffer = new byte[2048];
                InputStream in = null;
                RandomAccessFile randomAccessFile = null;
                try {
                    in = response.body().byteStream();
                    String storePath;
                    // The same directory choice as createApkFile, so the resumed bytes land in the
                    // file the first attempt created.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        storePath = BaseApplication.getInstance().getExternalFilesDir("").getAbsolutePath();
                    } else {
                        storePath = BaseApplication.getInstance().getFilesDir().getAbsolutePath();
                    }
                    File file = new File(storePath, "updatexiaocao.apk");
                    // Unlike downloadApk, the file is opened without truncation. "rwd" makes each
                    // write reach the storage device before write returns.
                    randomAccessFile = new RandomAccessFile(file, "rwd");
                    // 随机写的时候从哪个位置开始写
                    randomAccessFile.seek(downloadedBytes);
                    int len;
                    long written = downloadedBytes;
                    while ((len = in.read(buffer)) != -1) {
                        randomAccessFile.write(buffer, 0, len);
                        // 下载长度
                        written += len;
                        // Float division avoids integer truncation. For example, 2500 of 5000
                        // bytes gives 0.5 × 100 = 50, and the last chunk gives exactly 100, which
                        // the observer treats as finished.
                        int progress = totalBytes > 0 ? (int) (written * 1.0f / totalBytes * 100) : 0;
                        emitter.onNext(progress);
                        //把下载的长度加到已下载总数里
                        downloadedBytes = written;
                    }
                    if (totalBytes <= 0) {
                        // With an unknown length every earlier value was 0. This final 100 is what
                        // moves the dialog into its finished state.
                        emitter.onNext(100);
                    }
                    //完成下载后，自启动
                    installApk(context, file);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Restarts from the last chunk counted, because downloadedBytes was updated
                    // after each successful write. An attempt that saved nothing ends in the error.
                    if (downloadedBytes > start) {
                        resumeDownload(url, emitter);// 重新下载
                    } else {
                        emitter.onError(e);
                    }
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (randomAccessFile != null) {
                            randomAccessFile.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Deletes any earlier file so a fresh download starts from an empty file. Returns null if the
     * new file can't be created.
     */
    private File createApkFile() {
        String storePath;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            storePath = BaseApplication.getInstance().getExternalFilesDir("").getAbsolutePath();
        } else {
            storePath = BaseApplication.getInstance().getFilesDir().getAbsolutePath();
        }
        File file = new File(storePath, "updatexiaocao.apk");
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * First attempt, a plain GET for the whole file. It records the total length, and any failure
     * afterwards switches to ranged resumption. Without a response, or with an error status, the
     * download ends in the error.
     */
    public void downloadApk(String url, ObservableEmitter<Integer> emitter) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder().proxy(Proxy.NO_PROXY)
                .build();
        Request request = new Request.Builder().url(url)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                emitter.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    byte[] buffer = new byte[2048];
                    inputStream = response.body().byteStream();
                    // The stream is already open here, so the finally block closes it on this
                    // early return too.
                    if (!response.isSuccessful()) {
                        emitter.onError(new IOException("HTTP " + response.code()));
                        return;
                    }
                    // Any partial file from an earlier run is discarded here, so this path always
                    // restarts at byte 0.
                    File file = createApkFile();
                    fileOutputStream = new FileOutputStream(file);
                    long max = response.body().contentLength();
                    // contentLength is -1 when the server sends no length. Storing it here, before
                    // any read can fail, gives resumeDownload its Range end and progress
                    // denominator.
                    totalBytes = max;
                    downloadedBytes = 0;
                    long written = 0;
                    int readLength;
                    while ((readLength = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, readLength);
                        written += readLength;
                        int progress = max > 0 ? (int) (written * 1.0f / max * 100) : 0;
                        emitter.onNext(progress);
                        // Updated after each write, so a failure mid-loop leaves the count of
                        // bytes actually written for resumeDownload to continue from.
                        downloadedBytes = written;
                    }
                    fileOutputStream.flush();
                    if (max <= 0) {
                        emitter.onNext(100);
                    }
                    //完成下载后，自启动
                    installApk(context, file);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception in this callback, including one raised while installing,
                    // switches to ranged resumption. This happens even when no bytes were written,
                    // in which case resumeDownload starts at offset 0.
                    resumeDownload(url, emitter);
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * A forceUpgrade of 1 keeps buttonLayout hidden after the download finishes or fails, so only
     * completeView comes back.
     */
    public void startDownload(String url, int forceUpgrade) {
        // When Oooo000.OooO00o(url) holds, the message goes to o000oOoO.OooO0OO and nothing else
        // changes.
        if (Oooo000.OooO00o(url)) {
            o000oOoO.OooO0OO("下载链接为空");
            return;
        }

        // Disabling both buttons blocks a second download while this one runs. Only onNext(100),
        // onError or onComplete re-enable them.
        updateButton.setEnabled(false);
        secondaryButton.setEnabled(false);
        buttonLayout.setVisibility(View.GONE);
        completeView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);// 显示进度条
        progressText.setVisibility(View.VISIBLE);// 显示进度文字

        // downloadApk returns right after enqueueing, and OkHttp calls back on its own threads.
        // observeOn moves each progress value to the main thread, so the observer can touch the
        // views.
        Observable
                .create((ObservableOnSubscribe<Integer>) emitter -> downloadApk(url, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(Integer progress) {
                        progressBar.setProgress(progress);
                        progressText.setText(progress + "/100");
                        // Completion is detected only by the value 100, which the last chunk of a
                        // known-length file or the final emission of an unknown-length file
                        // produces.
                        if (progress == 100) {
                            if (forceUpgrade != 1) {
                                buttonLayout.setVisibility(View.VISIBLE);
                            }
                            completeView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            progressText.setVisibility(View.GONE);
                            secondaryButton.setEnabled(true);
                            updateButton.setEnabled(true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure on either download path ends here, restoring the same views as
                        // a completed download.
                        o000oOoO.OooO0OO("网络异常！请重新下载！");
                        if (forceUpgrade != 1) {
                            buttonLayout.setVisibility(View.VISIBLE);
                        }
                        completeView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        progressText.setVisibility(View.GONE);
                        secondaryButton.setEnabled(true);
                        updateButton.setEnabled(true);
                    }

                    @Override
                    public void onComplete() {
                        o000oOoO.OooO0OO("服务器异常！请重新下载！");
                        if (forceUpgrade != 1) {
                            buttonLayout.setVisibility(View.VISIBLE);
                        }
                        completeView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        progressText.setVisibility(View.GONE);
                        secondaryButton.setEnabled(true);
                        updateButton.setEnabled(true);
                    }
                });
    }

    /**
     * 自启动apk
     *
     * @param apkFile
     */
    public void installApk(Context context, File apkFile) {
        // Without a context there is nothing to start the installer from, so the downloaded file
        // is left as it is.
        if (context == null) {
            return;
        }
        // An APK that fails the signature check is silently left uninstalled, and the dialog shows
        // no message.
        if (!matchesInstalledSignature(context, apkFile)) {
            return;
        }
        // The authority is this app's package name plus ".fileProvider".
        // FileProvider.getUriForFile throws if no provider with that authority covers the file's
        // directory.
        Uri uri = FileProvider.getUriForFile(context, BaseApplication.getInstance().getPackageName() + ".fileProvider", apkFile);
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer start from a non-Activity context.
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //利用FileProvider适配apk
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //Granting Temporary Permissions to a URI授予uri临时权限
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The ClipData carries the same URI, so the grant flags also apply through the clip.
            installIntent.setClipData(ClipData.newRawUri("output", uri));
        } else {
            installIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        context.startActivity(installIntent);
    }

    /**
     * Returns true only when the archive parses, its package name equals this app's, and its
     * signature set equals the installed one. Comparison is by set, so order is ignored. For
     * example, archive {A} with installed {A} passes, while archive {A,B} with installed {A}
     * fails. Unreadable archives and missing signature data give false.
     */
    private boolean matchesInstalledSignature(Context context, File apkFile) {
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = BaseApplication.getInstance().getPackageName();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed == null || installed.signatures == null) {
                return false;
            }
            if (!packageName.equals(archive.packageName)) {
                return false;
            }
            return new HashSet<>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            // The installed package not being found also counts as a mismatch.
            return false;
        }
    }


    public void checkUpdate(Context context, Activity activity, boolean isShow) {
        // Saved for installApk, which runs later on a download callback thread.
        this.context = context;
        Observable
                .create(new ObservableOnSubscribe<String>() {
                    @Override
                    public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                        OkHttpClient okHttpClient = new OkHttpClient.Builder().proxy(Proxy.NO_PROXY)
                                .build();
                        String url;
                        // When Oooo000.OooO00o holds for the configured base URL, the fixed
                        // fallback address is used instead.
                        if (!Oooo000.OooO00o(AppConfig.getBaseUrl())) {
                            url = AppConfig.getBaseUrl() + "api/public/upgrade";
                        } else {
                            url = "https://update.example/api/public/upgrade";
                        }
                        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                        // One timestamp feeds both the cur_time header and the sign input, so the
                        // two describe the same instant.
                        long curTime = System.currentTimeMillis();
                        // The POST carries an empty JSON body; all request data travels in the
                        // headers.
                        RequestBody requestBody = RequestBody.create(mediaType, "");
                        Request request = new Request.Builder()
                                .addHeader("app_id", "YOUR_APP_ID")
                                .addHeader("version", "31100")
                                .addHeader("sys_platform", "2")
                                .addHeader("mob_mfr", Build.MANUFACTURER.toLowerCase())
                                .addHeader("mobmodel", Build.MODEL)
                                .addHeader("sysrelease", Build.VERSION.RELEASE)
                                .addHeader("device_id", AppUtils.getDeviceId(BaseApplication.getInstance()))
                                .addHeader("channel_code", AppUtils.getChannelCode(BaseApplication.getInstance()))
                                .addHeader("cur_time", curTime + "")
                                .addHeader("token", AppConfig.getToken())
                                .addHeader("sign", AppUtils.digest(AppUtils.buildSign(curTime + "")).toUpperCase())

                                .post(requestBody)
                                .url(url)
                                .build();
                        // 创建call
                        Call call = okHttpClient.newCall(request);
                        call.enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                // The observer's onError is empty, so a failed check shows no
                                // message.
                                emitter.onError(e);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                ResponseBody responseBody = response.body();
                                if (responseBody != null) {
                                    // Only a reply with a body is passed on. The body is read in
                                    // full on the OkHttp thread before the main thread receives
                                    // it.
                                    emitter.onNext(responseBody.string());
                                }
                            }
                        });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    private Disposable disposable;

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(String response) {
                        // The raw reply goes through OooO00o_2.OooO00o, and its output is parsed
                        // as JSON.
                        String updateInfoJson = OooO00o_2.OooO00o(response);
                        if (!Oooo000.OooO00o(updateInfoJson)) {
                            UpdateEvent event = new Gson().fromJson(updateInfoJson, UpdateEvent.class);
                            // The dialog opens only when the parsed event has a result. An empty
                            // output, a null event or a missing result all fall through to the
                            // "already latest" message.
                            if (event != null && event.getResult() != null) {
                                new UpdateDialogBuilder(AppUpdater.this, context, activity).show(event);
                                return;
                            }
                        }
                        o000oOoO.OooO0OO("当前已是最新版本");
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
