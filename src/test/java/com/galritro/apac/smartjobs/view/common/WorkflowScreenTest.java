package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.galritro.apac.common.db.CommonDatabase;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.SJApplication;
import com.galritro.apac.smartjobs.workflow.WorkflowEngine;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/**
 * A screen as workflow.lua opens it and takes its result: the engine runs the workflow, the
 * sample back office's first runsheet (101: pickup 1001, delivery 1002) is imported as the
 * workflow imports it, the driver is at a step of delivery 1002, and the screen gets the intent
 * that the workflow started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WorkflowScreenTest {

    /**
     * The cast holds only while the test application is SJApplication.
     */
    protected final SJApplication app = (SJApplication) RuntimeEnvironment.getApplication();
    private WorkflowActivity workflowActivity;
    private WorkflowEngine engine;
    private int requestCode;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startWorkflow() throws Exception {
        // Only built, never created: it is the engine's activity, and its shadow records the
        // screens the engine starts for a result.
        workflowActivity = Robolectric.buildActivity(WorkflowActivity.class).get();
        engine = app.getEngine(workflowActivity, "workflow");
        // Index 0 is the first runsheet of the sample data, 101 in the class comment.
        Screens.importRunsheet(0);
    }

    @After
    public void closeScreensAndEngine() {
        // A screen's error dialog closes itself later unless its screen is gone by then
        for (ActivityController<?> screen : screens) {
            // Each controller was set up, so resumed, by opened(); this takes it down in lifecycle
            // order.
            screen.pause().stop().destroy();
        }
        app.closeEngine();
        // no event of this test goes out in a later one
        app.commsThread.interrupt();
        // The next test gets a new database instance rather than this test's.
        CommonDatabase.destroyInstance();
    }

    /**
     * The screen that the workflow opens at that step of delivery 1002 on runsheet 101, given
     * also the extras (key, value, ...) that a test adds.
     */
    protected <T extends Activity> T openStep(String step, Class<T> screen, String... extras) throws Exception {
        // These ids must be the imported runsheet 101 and its delivery 1002, or the step has no
        // job to open.
        Screens.state("CurrentRunsheet", "101");
        Screens.state("CurrentJob", "1002");
        Screens.state("CurrentStep", step);
        // the workflow reads its state again, then opens the current step
        engine.onCreate();
        engine.onResume();
        return opened(screen, extras);
    }

    /** The screen the workflow opened last, created and resumed. */
    protected <T extends Activity> T opened(Class<T> screen, String... extras) {
        // This takes the request off the queue, so each call gets the next one; it is null when
        // the workflow started none, and started.intent then throws.
        ShadowActivity.IntentForResult started = shadowOf(workflowActivity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        // Only the last opened screen's request is kept: handBack answers that one.
        requestCode = started.requestCode;
        // Extras come in pairs; an odd count throws ArrayIndexOutOfBoundsException. They go into
        // the intent before the screen is built, so its onCreate sees them.
        for (int i = 0; i < extras.length; i += 2) {
            started.intent.putExtra(extras[i], extras[i + 1]);
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, started.intent).setup();
        screens.add(controller);
        // Runs what the screen posted to the main looper while it was set up, before the test
        // looks at it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Hands the screen's result to the workflow, as WorkflowActivity does. */
    protected void handBack(Activity screen) throws Exception {
        // The result is what the screen last gave setResult. The request code is the one of the
        // screen opened last.
        engine.onActivityResult(requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The simple class name of the screen the workflow opened after the last one. */
    protected String openedNext() {
        String screen = shadowOf(workflowActivity).peekNextStartedActivity().getComponent().getClassName();
        // Peeks without taking the entry off; "a.b.ViewRunActivity" gives "ViewRunActivity", and a
        // name without a dot comes back whole.
        return screen.substring(screen.lastIndexOf('.') + 1);
    }

    /** A small real JPEG, as a camera takes it. */
    static byte[] jpeg() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // TYPE_INT_RGB because ImageIO's JPEG writer takes no alpha channel; without a writer,
        // write returns false and the bytes stay empty.
        ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * Robolectric's camera takes pictures of no bytes; this one takes jpeg(). A test that opens
     * the camera names it in @Config(shadows) and adds the back camera's info.
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @RealObject private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback picture) {
            try {
                // The shutter and raw callbacks are ignored; the JPEG goes to the picture callback
                // at once, before takePicture returns.
                picture.onPictureTaken(jpeg(), camera);
            } catch (IOException e) {
                // takePicture cannot throw IOException, so a failed encode fails the test instead.
                throw new AssertionError(e);
            }
        }
    }

    /** The screen's bottom button with that label. */
    protected static Button button(Activity screen, int label) {
        // label is a string resource; the button is found by that text.
        return Screens.button(screen, screen.getString(label));
    }

    /** The message of the dialog shown last, or null when none is showing. */
    protected static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        // A message dialog has msgTxt, a confirmation has confirmMsgTxt; a dialog with neither
        // throws here.
        TextView msg = dialog.findViewById(R.id.msgTxt);
        return msg != null ? msg.getText().toString() : ((TextView) dialog.findViewById(R.id.confirmMsgTxt)).getText().toString();
    }

    /** Answers the confirmation dialog shown last with its OK button. */
    protected static void confirm() {
        // Throws when no dialog has been shown. The idle runs what the click posted.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmOkBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
