package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import backoffice.BackOffice;
import com.galritro.apac.common.db.CommonDatabase;
import com.galritro.apac.common.db.model.Config;
import com.galritro.apac.smartjobs.SJApplication;
import com.galritro.apac.smartjobs.model.WorkflowState;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
import com.galritro.apac.smartjobs.utils.SmartJobsImporter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Iterator;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the screen tests share: the app as the workflow leaves it (its local database opened as
 * WorkflowActivity opens it, the back-office stand-in's sample data brought in as the app brings
 * it in), the screens started as the workflow starts them, and the screens' views.
 */
final class Screens {

    private Screens() {
    }

    static SJApplication app() {
        return (SJApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * As WorkflowActivity starts the workflow: the local database opens, the web service's address
     * and key are set and the workflow state has its keys.
     */
    static void startEngine() throws Exception {
        // buildActivity(...).get() makes the activity without running its lifecycle; getEngine
        // only needs it as a context.
        app().getEngine(Robolectric.buildActivity(WorkflowActivity.class).get(), "workflow");
    }

    /**
     * Starts the back-office stand-in and lets the app, as the device deviceId, register and take
     * its config (the company's key among it), as on a device's start.
     */
    static BackOffice connect(String deviceId) throws Exception {
        BackOffice backOffice = BackOffice.start(Paths.get("stubs/backoffice/sample-data.json"));
        // The id is lowercased, so "RUN-WORKFLOW" is stored as "run-workflow".
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId.toLowerCase());
        app().commsThread.reconnect();
        com.galritro.apac.common.device.Utils device = new com.galritro.apac.common.device.Utils(app());
        // Polls up to 100 times at 100 ms, about 10 s, since the config arrives on the comms
        // thread.
        for (int i = 0; i < 100 && device.companyKey() == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull("no config from the back office", device.companyKey());
        return backOffice;
    }

    static void disconnect(BackOffice backOffice) {
        // The engine closes first, then the comms thread stops, and only then does the back office
        // shut down.
        app().closeEngine();
        app().commsThread.interrupt();
        backOffice.close();
    }

    /** The sample data's runsheets (by index), imported as the workflow imports the back office's. */
    static void importRunsheets(int... indices) throws Exception {
        JSONArray runsheets = new JSONArray();
        for (int index : indices) {
            runsheets.put(sampleRunsheet(index));
        }
        // All the indices go in one JSON array and one import call. A repeated index puts the same
        // runsheet in twice.
        new SmartJobsImporter().importRunsheets(runsheets.toString());
    }

    /** Sets a workflow state value as the workflow does (its keys exist once the engine started). */
    static void state(String key, String value) {
        WorkflowState state = new WorkflowState();
        state.setKey(key);
        state.setValue(value);
        // Update only, so a key that doesn't exist yet (before startEngine) is not added.
        SmartJobsDao.find(WorkflowState.class).update(state, "key = ?", key);
    }

    /** The intent WorkflowAPI.startActivityForResult makes: the screen, and its extras as Strings. */
    static Intent intent(Class<?> screen, String... keysAndValues) {
        Intent intent = new Intent().setComponent(new ComponentName("com.galritro.apac.smartjobs", screen.getName()));
        // keysAndValues must come in key, value pairs; an odd count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Every extra is a String, "true" included, so screens must read them with
            // getStringExtra.
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        return intent;
    }

    /**
     * Runs the main thread's posted work, its clock moving on 50 ms a round, until done holds
     * (back-office answers come from other threads).
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds, each idling the main looper's clock by 50 ms and then sleeping 50 ms
        // of real time so other threads can post: about 10 s of each.
        for (int i = 0; i < 200; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        // A last check, so a condition met during the final sleep still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The visible bottom button with this label. */
    static Button button(Activity activity, String label) {
        Button button = findButton(activity, label);
        assertNotNull("no button " + label, button);
        return button;
    }

    /** The visible button with this label, or null. */
    static Button findButton(Activity activity, String label) {
        return find(activity.getWindow().getDecorView(), label);
    }

    private static Button find(View view, String label) {
        // Labels match ignoring case, and only the view's own visibility is checked. The search is
        // depth-first and returns the first match in layout order.
        if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(label)
                && view.getVisibility() == View.VISIBLE) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = find(((ViewGroup) view).getChildAt(i), label);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    /** The message of the dialog shown last (TNDialog's message and confirmation dialogs). */
    static String dialogMessage() {
        // The latest dialog is used even if it has since been dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        TextView msg = dialog.findViewById(com.galritro.apac.common.R.id.msgTxt);
        // Confirmation dialogs keep their text in confirmMsgTxt instead of msgTxt.
        if (msg == null) {
            msg = dialog.findViewById(com.galritro.apac.common.R.id.confirmMsgTxt);
        }
        return msg.getText().toString();
    }

    private static JSONObject sampleData() throws Exception {
        // The path is relative to the working directory, and each call reads the file again, so
        // changes to the parsed object are not kept.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backoffice/sample-data.json")), StandardCharsets.UTF_8));
    }

    /** The sample back office's runsheet (by index), as it serves it. */
    static JSONObject sampleRunsheet(int index) throws Exception {
        return sampleData().getJSONArray("runsheets").getJSONObject(index);
    }

    /** Imports a sample runsheet, as the workflow imports the back office's answer. */
    static void importRunsheet(int index) throws Exception {
        new SmartJobsImporter().importRunsheet(sampleRunsheet(index).toString());
    }

    /** Stores the sample SMARTJOBS configuration as the back office's config message stores it. */
    static void storeConfig() throws Exception {
        JSONObject config = sampleData().getJSONObject("config").getJSONObject("SMARTJOBS");
        CommonDatabase db = CommonDatabase.get(app());
        String environment = app().commonUtils.environment();
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Values are stored as their JSON text: the number 5 becomes "5", and a nested object
            // becomes its JSON string. All are marked REMOTE under the app's environment.
            db.configDao().add(new Config(environment, "SMARTJOBS", key, config.get(key).toString(), null, "REMOTE"));
        }
    }

    /** The text of a view in the dialog shown last. */
    static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Needs a dialog shown and a TextView with this id in it.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The views of a kind under root, in layout order. */
    static <T extends View> java.util.List<T> views(View root, Class<T> kind) {
        java.util.List<T> found = new java.util.ArrayList<>();
        // root itself is included when it is of the kind.
        if (kind.isInstance(root)) {
            found.add(kind.cast(root));
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(views(group.getChildAt(i), kind));
            }
        }
        return found;
    }

    /** Picks the drop-down's entry with this text, as the driver would. */
    static void select(com.galritro.apac.common.ui.CustomInputDropDown dropDown, String text) {
        android.widget.Spinner spinner = dropDown.getInputView();
        for (int i = 0; i < spinner.getCount(); i++) {
            // An exact, case-sensitive match on the entry, unlike the button lookup.
            if (text.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                // Idles the main looper so the selection's listener has run before the caller goes
                // on.
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    /** Clicks a view in the dialog shown last. */
    static void clickInDialog(int id) {
        // Needs a dialog shown that holds a view with this id.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }
}
