package com.galritro.apac.smartjobs.view.common;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galritro.apac.common.db.CommonDatabase;
import com.galritro.apac.common.db.model.Config;
import com.galritro.apac.smartjobs.SJApplication;
import com.galritro.apac.smartjobs.utils.SmartJobsImporter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the screen tests share: the app's local database opened as WorkflowActivity opens it, the
 * back-office stand-in's sample data brought in as the app brings it in, and the screens started
 * as the workflow starts them.
 */
final class Screens {

    private Screens() {
    }

    static SJApplication app() {
        return (SJApplication) RuntimeEnvironment.getApplication();
    }

    private static JSONObject sampleData() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backoffice/sample-data.json")), StandardCharsets.UTF_8));
    }

    /** Opens the local database as WorkflowActivity does, through the workflow engine. */
    static void startEngine() throws Exception {
        app().getEngine(Robolectric.buildActivity(WorkflowActivity.class).get(), "workflow");
    }

    /** Imports a sample runsheet, as the workflow imports the back office's answer. */
    static void importRunsheet(int index) throws Exception {
        new SmartJobsImporter().importRunsheet(sampleData().getJSONArray("runsheets").getJSONObject(index).toString());
    }

    /** Stores the sample SMARTJOBS configuration as the back office's config message stores it. */
    static void storeConfig() throws Exception {
        JSONObject config = sampleData().getJSONObject("config").getJSONObject("SMARTJOBS");
        CommonDatabase db = CommonDatabase.get(app());
        String environment = app().commonUtils.environment();
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            db.configDao().add(new Config(environment, "SMARTJOBS", key, config.get(key).toString(), null, "REMOTE"));
        }
    }

    /** The intent WorkflowAPI.startActivityForResult builds: every extra a String. */
    static Intent intent(Class<?> screen, String... extras) {
        Intent intent = new Intent(app(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    /** The bottom bar's button with this label, as BaseActivity writes it. */
    static Button bottomButton(android.app.Activity activity, String label) {
        for (int id : new int[]{com.galritro.apac.smartjobs.R.id.btn_container_left,
                com.galritro.apac.smartjobs.R.id.btn_container_middle, com.galritro.apac.smartjobs.R.id.btn_container_right}) {
            android.view.ViewGroup container = activity.findViewById(id);
            for (int i = 0; container != null && i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                if (child instanceof Button && ((Button) child).getText().toString().equals(label.toUpperCase())) {
                    return (Button) child;
                }
            }
        }
        throw new AssertionError("no bottom button " + label);
    }

    /** The text of a view in the dialog shown last. */
    static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The views of a kind under root, in layout order. */
    static <T extends View> java.util.List<T> views(View root, Class<T> kind) {
        java.util.List<T> found = new java.util.ArrayList<>();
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
            if (text.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    /** Clicks a view in the dialog shown last. */
    static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }
}
