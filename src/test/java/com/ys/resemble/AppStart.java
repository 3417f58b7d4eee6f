package com.ys.resemble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ys.resemble.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import upgradeserver.UpgradeServer;

/**
 * The app's start under Robolectric, its host here. Surefire runs it only when it is named:
 * mvn -B test -Dtest=AppStart -Dnewest=31200 [-Dforce=1] [-Dapk=FILE] [-Dtap=updateButton,link,...]
 * It starts the stand-in upgrade server on 127.0.0.1 offering FILE (else 100000 random bytes) as
 * version newest, points the base URL at it, launches MainActivity, prints what the screen shows,
 * then taps the dialog's views by id name ("link" clicks the URL) and prints what follows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static final Signature SIGNER = new Signature("0a1b2c");

    /** Runs the main looper until done holds or millis pass. */
    public static boolean await(BooleanSupplier done, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * The host's part (Robolectric parses no APK): the package manager reads the downloaded file as
     * an archive of packageName signed by signer, and the installed app as signed by SIGNER.
     */
    public static void hostArchive(String packageName, Signature signer) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signatures = new Signature[]{signer};
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.setPackageArchiveInfo(new File(app.getFilesDir(), "updatexiaocao.apk").getAbsolutePath(), archive);
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{SIGNER};
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(System.getProperty("apk", "target/offered.apk"));
        if (System.getProperty("apk") == null) {
            byte[] bytes = new byte[100000];
            new Random().nextBytes(bytes);
            Files.write(apk.toPath(), bytes);
        }
        UpgradeServer server = new UpgradeServer(apk, Integer.getInteger("newest", 31100), Integer.getInteger("force", 0));
        server.start();
        app.getSharedPreferences(AppConfig.PREFERENCES, 0).edit().putString(AppConfig.BASE_URL, server.getBaseUrl()).commit();
        // The host's part: the user has granted storage, and the downloaded archive is this app's.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        hostArchive(app.getPackageName(), SIGNER);

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> ShadowDialog.getLatestDialog() != null || ShadowToast.getTextOfLatestToast() != null, 10000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        if (dialog == null) {
            server.stop();
            return;
        }
        print("Dialog", dialog.getWindow().getDecorView());
        for (String name : System.getProperty("tap", "").split(",")) {
            if (name.isEmpty()) {
                continue;
            }
            System.out.println("-- tap " + name);
            Thread.sleep(1100); // a user's pace, past the fast-click guard
            if (name.equals("link")) {
                TextView url = dialog.findViewById(R.id.urlText);
                ((Spanned) url.getText()).getSpans(0, url.length(), ClickableSpan.class)[0].onClick(url);
            } else {
                dialog.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName())).performClick();
            }
            TextView progress = dialog.findViewById(R.id.progressText);
            String[] shown = {""};
            await(() -> {
                if (!shown[0].contentEquals(progress.getText())) {
                    shown[0] = progress.getText().toString();
                    System.out.println("Progress: " + shown[0]);
                }
                return shadowOf(activity).peekNextStartedActivity() != null || !dialog.isShowing();
            }, 10000);
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            File file = new File(app.getFilesDir(), "updatexiaocao.apk");
            System.out.println("Downloaded: " + file.length() + " of " + apk.length() + " bytes, same: "
                    + (file.exists() && Arrays.equals(Files.readAllBytes(file.toPath()), Files.readAllBytes(apk.toPath()))));
            Intent started = shadowOf(activity).getNextStartedActivity();
            System.out.println("Started: " + (started == null ? "nothing" : started.toUri(0)));
            if (started != null && started.getComponent() != null) {
                Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class), started).setup().get();
                print("Screen " + screen.getClass().getSimpleName(), screen.getWindow().getDecorView());
            }
            print("Dialog" + (dialog.isShowing() ? "" : " (hidden)"), dialog.getWindow().getDecorView());
        }
        server.stop();
    }

    private static void print(String title, View root) {
        System.out.println(title + ":");
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
