/*
 * Robolectric tests of the update flow. Each test drives MainActivity against a MockWebServer
 * whose queued answers are consumed in order: first the upgrade POST made at launch, then one GET
 * per download attempt, automatic resumes included. launch sets the base URL and waits for a
 * dialog or toast, and the helpers then read and tap that dialog's views. Results are checked
 * through the file under the app's files folder, request counts and headers, and the toasts and
 * intents Robolectric records.
 */
package com.ys.resemble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Color;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.ys.resemble.ui.mine.AppUpdater;
import com.ys.resemble.ui.mine.feedback.FeedbackActivity;
import com.ys.resemble.util.AppConfig;
import com.ys.resemble.util.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    /**
     * A fresh server per test, shut down in stop; the first queued answer is always the upgrade
     * reply, because the activity posts as soon as it is created.
     */
    private final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Where a download is expected to land, the same path hostArchive registers with the package
     * manager.
     */
    private final File file = new File(app.getFilesDir(), "updatexiaocao.apk");
    /**
     * Zero until offerGrantedApk fills it, so tests must queue APK bodies only after that call,
     * since each Buffer copies the bytes at that moment.
     */
    private final byte[] apk = new byte[10000];
    private Activity activity;
    private Dialog dialog;

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** Starts the app, as its launcher does, against the test server answering body. */
    private void launch(String body) throws Exception {
        server.enqueue(new MockResponse().setBody(body));
        // commit writes synchronously, so the activity built next already reads this server's URL.
        app.getSharedPreferences(AppConfig.PREFERENCES, 0).edit().putString(AppConfig.BASE_URL, server.url("/").toString()).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main looper until either outcome appears or five seconds pass; dialog stays
        // null when only a toast came, as noUpgradeShowsToast expects.
        AppStart.await(() -> ShadowDialog.getLatestDialog() != null || ShadowToast.getTextOfLatestToast() != null, 5000);
        dialog = ShadowDialog.getLatestDialog();
    }

    private String offer(String url, int forceUpgrade) {
        return "{\"result\":{\"url\":\"" + url + "\",\"force_upgrade\":" + forceUpgrade + "}}";
    }

    /** Offers the APK served by the test server, with permission granted and the APK queued. */
    private void offerGrantedApk(int forceUpgrade) throws Exception {
        launch(offer(server.url("/a.apk").toString(), forceUpgrade));
        // Granted after launch; the taps in these tests download with only WRITE granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A fixed seed gives the same 10000 bytes on every run.
        new Random(7).nextBytes(apk);
    }

    private View view(int id) {
        return dialog.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** A tap past AppUtils.isFastClick's interval since any earlier tap. */
    private void tap(int id) throws Exception {
        // The sleep is longer than AppUtils's one-second interval, whose last-click time is static
        // and so carries over between taps and tests.
        Thread.sleep(1100);
        view(id).performClick();
    }

    /** The APK, cut by the test server after half of it. */
    private MockResponse cut() {
        return new MockResponse().setBody(new Buffer().write(apk)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
    }

    private void awaitComplete() throws Exception {
        // Used after failed downloads too, since completeView becomes visible once an attempt ends
        // either way.
        assertTrue(AppStart.await(() -> view(R.id.completeView).getVisibility() == View.VISIBLE, 10000));
    }

    @Test
    public void offeredUpgradeShowsDialogForSignedRequest() throws Exception {
        // 31100 is the version header the test expects the app to send.
        launch(offer("http://x/a.apk", 0));
        assertTrue(dialog.isShowing());
        assertEquals("发现新版本", text(R.id.titleText));
        assertEquals("立即更新", text(R.id.updateButton));
        assertEquals("稍后再说", text(R.id.laterText));
        assertEquals("http://x/a.apk", text(R.id.urlText));
        assertEquals(View.GONE, view(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, view(R.id.completeView).getVisibility());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST /api/public/upgrade HTTP/1.1", request.getRequestLine());
        assertEquals("31100", request.getHeader("version"));
        String curTime = request.getHeader("cur_time");
        // The sign is recomputed from the sent cur_time through buildSign and digest, then
        // uppercased to match the header.
        assertEquals(AppUtils.digest(AppUtils.buildSign(curTime)).toUpperCase(), request.getHeader("sign"));
        // Pins digest to the standard MD5 vector for "abc" in lowercase hex, so the uppercasing
        // above is the only case change.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", AppUtils.digest("abc"));
    }

    @Test
    public void noUpgradeShowsToast() throws Exception {
        // "{}" has no result, so no dialog is made and only the toast appears.
        launch("{}");
        assertNull(dialog);
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laterAndCancelHideDialog() throws Exception {
        launch(offer("http://x/a.apk", 0));
        view(R.id.laterText).performClick();
        assertFalse(dialog.isShowing());
        // Shown again so that cancel's effect can be observed on its own.
        dialog.show();
        view(R.id.cancelText).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutPermissionBothAreRequested() throws Exception {
        launch(offer(server.url("/a.apk").toString(), 0));
        for (int id : new int[]{R.id.updateButton, R.id.retryText}) {
            view(id).performClick();
            // Request code 1 asks for READ then WRITE, in that order, whichever of the two views
            // was clicked.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(1, request.requestCode);
            assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        }
        // Only the upgrade POST reached the server, so neither click started a download.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void grantedDownloadsOnceWithProgressAndInstalls() throws Exception {
        offerGrantedApk(0);
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        // Registers the download as this package signed by SIGNER, so installApk goes on to start
        // the installer.
        AppStart.hostArchive(app.getPackageName(), AppStart.SIGNER);
        tap(R.id.updateButton);
        // An immediate second click, within a second of the tap, must not start another download:
        // the count of 2 below is the POST plus one GET.
        view(R.id.updateButton).performClick();
        assertFalse(view(R.id.updateButton).isEnabled());
        awaitComplete();
        assertEquals("100/100", text(R.id.progressText));
        assertEquals(View.VISIBLE, view(R.id.buttonLayout).getVisibility());
        assertTrue(view(R.id.updateButton).isEnabled());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals(2, server.getRequestCount());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // FileProvider maps filesDir/updatexiaocao.apk to root "files" under the authority
        // com.ys.resemble.fileProvider.
        assertEquals("content://com.ys.resemble.fileProvider/files/updatexiaocao.apk", install.getDataString());
    }

    @Test
    public void installRefusesOtherSignerOrPackage() {
        // The first call has a signer that differs from SIGNER and the second a different package;
        // neither may start an activity.
        AppStart.hostArchive(app.getPackageName(), new Signature("0d0e"));
        new AppUpdater().installApk(app, file);
        AppStart.hostArchive("com.other", AppStart.SIGNER);
        new AppUpdater().installApk(app, file);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void forcedUpgradeKeepsButtonsHiddenAfterDownload() throws Exception {
        // force_upgrade 1; retryText also starts a download, and buttonLayout must stay GONE once
        // it completes.
        offerGrantedApk(1);
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        tap(R.id.retryText);
        awaitComplete();
        assertEquals(View.GONE, view(R.id.buttonLayout).getVisibility());
    }

    @Test
    public void emptyUrlOnlyToasts() throws Exception {
        // An empty URL still shows the dialog; the tap below only toasts and leaves the buttons,
        // the progress bar and the enabled state untouched.
        launch(offer("", 0));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(R.id.updateButton);
        assertEquals("下载链接为空", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.buttonLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.progressBar).getVisibility());
        assertTrue(view(R.id.updateButton).isEnabled());
    }

    @Test
    public void failedDownloadShowsErrorAndKeepsSavedBytes() throws Exception {
        offerGrantedApk(0);
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        server.enqueue(cut()); // then the resume gets no answer
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        server.enqueue(cut()); // then the resume gets an error page
        server.enqueue(new MockResponse().setResponseCode(500).setBody("error"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        // Four taps use six answers: a refused connection; a half body then a refused resume; a
        // half body then a 500; a 404. Each tap adds exactly one toast, even when it made two
        // requests.
        for (int toasts = 1; toasts <= 4; toasts++) {
            tap(toasts == 1 ? R.id.updateButton : R.id.retryText);
            awaitComplete();
            assertEquals(toasts, ShadowToast.shownToastCount());
            assertEquals("网络异常！请重新下载！", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, view(R.id.buttonLayout).getVisibility());
            assertTrue(view(R.id.updateButton).isEnabled());
        }
        // The 5000 bytes from the cut bodies stay on disk after later failures, and the 7 requests
        // are the POST plus six GETs.
        assertEquals(apk.length / 2, file.length());
        assertEquals(7, server.getRequestCount());
    }

    @Test
    public void cutDownloadResumesWithRange() throws Exception {
        offerGrantedApk(0);
        int saved = apk.length / 2; // the test server cuts the body after half
        server.enqueue(cut());
        server.enqueue(new MockResponse().setResponseCode(206).setBody(new Buffer().write(apk, saved, apk.length - saved)));
        tap(R.id.updateButton);
        awaitComplete();
        server.takeRequest();
        server.takeRequest();
        // With 5000 bytes saved, the resume asks for "bytes=5000-10000" and the 206 body completes
        // the file.
        assertEquals("bytes=" + saved + "-" + apk.length, server.takeRequest().getHeader("RANGE"));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // The range is ignored and the whole file comes again, then a body of unknown length.
        server.enqueue(cut());
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        server.enqueue(new MockResponse().setChunkedBody(new Buffer().write(apk), 3000));
        // The first retry gets a cut body, then a 200 with the whole file in reply to its range,
        // and must not append it. The second retry gets 3000-byte chunks with no Content-Length
        // and must still end at "100/100".
        for (int i = 0; i < 2; i++) {
            tap(R.id.retryText);
            awaitComplete();
            assertEquals("100/100", text(R.id.progressText));
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        }
        // A new download cut before its first byte resumes from the start of its own file.
        server.enqueue(new MockResponse().setHeader("Content-Length", 1).setSocketPolicy(SocketPolicy.DISCONNECT_AT_END));
        server.enqueue(new MockResponse().setResponseCode(206).setBody("x"));
        tap(R.id.retryText);
        awaitComplete();
        for (int i = 0; i < 4; i++) {
            server.takeRequest();
        }
        // Four takes skip the cut, full and chunked GETs and the one-byte GET; the resume then
        // starts from 0 of that download's length 1, not from the earlier 10000.
        assertEquals("bytes=0-1", server.takeRequest().getHeader("RANGE"));
    }

    @Test
    public void feedbackOpensFeedbackScreen() throws Exception {
        launch(offer("http://x/a.apk", 0));
        view(R.id.secondaryButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        // The feedback button passes an int extra "flag" of 2, and the screen built from that
        // intent shows its title.
        assertEquals(2, intent.getIntExtra("flag", 0));
        Activity screen = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        assertEquals("意见反馈", ((TextView) screen.findViewById(R.id.feedbackTitle)).getText().toString());
    }

    @Test
    public void linkOpensUrlInBrowser() throws Exception {
        launch(offer("http://x/a.apk", 0));
        TextView url = (TextView) view(R.id.urlText);
        assertTrue(url.getMovementMethod() instanceof LinkMovementMethod);
        ClickableSpan link = ((Spanned) url.getText()).getSpans(0, url.length(), ClickableSpan.class)[0];
        // Clicking the first ClickableSpan opens the URL through an ACTION_VIEW intent.
        link.onClick(url);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://x/a.apk", intent.getDataString());
        TextPaint paint = new TextPaint();
        // The link is drawn in #365899 with no underline.
        link.updateDrawState(paint);
        assertEquals(Color.parseColor("#365899"), paint.getColor());
        assertFalse(paint.isUnderlineText());
    }
}
