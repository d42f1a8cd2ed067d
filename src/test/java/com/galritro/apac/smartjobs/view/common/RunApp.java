package com.galritro.apac.smartjobs.view.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as its driver does, with Robolectric as its host: the back-office stand-in
 * answers on this machine with the sample data, the device (-Ddevice.id) registers and takes its
 * config, the driver allows the permissions and WorkflowActivity, the launcher, opens. Prints the
 * texts of the screen that then shows and saves it as target/screens/start.png. Not a test: the
 * README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void start() throws Exception {
        // device.id picks the registering device, defaulting to "run-app". The run is closed
        // however the method ends.
        try (WorkflowRun run = WorkflowRun.start(System.getProperty("device.id", "run-app"))) {
            WorkflowActivity activity = run.workflow.get();
            // Waits until either a dialog shows or the launcher starts the next screen. idleUntil
            // fails after its 200 rounds.
            Screens.idleUntil(() -> ShadowDialog.getLatestDialog() != null || shadowOf(activity).peekNextStartedActivity() != null);
            View screen = activity.getWindow().getDecorView();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog that is still showing is printed and drawn in place of the activity's
            // window.
            if (dialog != null && dialog.isShowing()) {
                screen = dialog.getWindow().getDecorView();
            }
            System.out.println("---- " + activity.getTitle() + (dialog != null ? " (dialog)" : ""));
            for (TextView text : Screens.views(screen, TextView.class)) {
                // Only texts that are on screen and not empty are printed.
                if (text.isShown() && text.getText().length() > 0) {
                    System.out.println(text.getText());
                }
            }
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null) {
                System.out.println("---- next screen: " + next.getComponent().getClassName());
            }
            File png = new File("target/screens/start.png");
            // Creates target/screens on the first run.
            png.getParentFile().mkdirs();
            // The minimum of 1 keeps createBitmap from getting a zero width or height when the
            // view wasn't laid out.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("---- saved " + png);
        }
    }
}
