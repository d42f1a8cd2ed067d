package com.galritro.apac.smartjobs;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backoffice.BackOffice;

import com.galritro.apac.smartjobs.view.common.WorkflowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as its driver does, with Robolectric as its host: the back-office stand-in
 * (stubs/backoffice, with the data file of -Dbackoffice.data) answers on this machine, the app
 * registers and takes its config, the driver allows the permissions and WorkflowActivity, the
 * launcher, opens. Prints the texts of the screen that then shows and saves it as
 * target/screens/start.png. Not a test: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void start() throws Exception {
        SJApplication app = (SJApplication) RuntimeEnvironment.getApplication();
        try (BackOffice backOffice = BackOffice.start(Paths.get(System.getProperty("backoffice.data", "stubs/backoffice/sample-data.json")))) {
            // the device's id, then the app connects again: its first requests went out before
            // the stand-in was up
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("device.id", "run-app"));
            app.commsThread.reconnect();
            for (int i = 0; i < 150 && !app.sjSettingsProvider.isServiceEnabled("SMARTJOBS"); i++) {
                Thread.sleep(100);
            }
            Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
            WorkflowActivity activity = Robolectric.buildActivity(WorkflowActivity.class).setup().get();
            for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null && Shadows.shadowOf(activity).peekNextStartedActivity() == null; i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            View screen = activity.getWindow().getDecorView();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                screen = dialog.getWindow().getDecorView();
            }
            System.out.println("---- " + activity.getTitle() + (dialog != null ? " (dialog)" : ""));
            print(screen);
            if (Shadows.shadowOf(activity).peekNextStartedActivity() != null) {
                System.out.println("---- next screen: " + Shadows.shadowOf(activity).peekNextStartedActivity().getComponent().getClassName());
            }
            File png = new File("target/screens/start.png");
            png.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("---- saved " + png);
            app.closeEngine();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
