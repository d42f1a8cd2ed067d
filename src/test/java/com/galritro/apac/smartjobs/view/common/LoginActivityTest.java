/*
 * Opens the login screen in autocomplete and branch mode against a back office reached through
 * Screens.connect. The test waits for the branches to load, checks that typing part of a name
 * offers the driver, and checks that an unknown branch is refused with a dialog. A known branch
 * makes the screen finish with the driver's and branch's internal and external ids and the user
 * record as JSON.
 */
package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.AutoCompleteTextView;

import backoffice.BackOffice;

import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.smartjobs.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The user and branch picker against the back-office stand-in; needs RabbitMQ on 127.0.0.1:5672. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * One connection per test; it is opened in setUp and released in tearDown.
     */
    private BackOffice backOffice;

    @Before
    public void setUp() throws Exception {
        // Connects to the back office before the engine starts.
        backOffice = Screens.connect("SCREENS-LOGIN");
        Screens.startEngine();
    }

    @After
    public void tearDown() {
        Screens.disconnect(backOffice);
    }

    @Test
    public void findsTheDriverRefusesAnUnknownBranchAndGivesBackTheDriverAndBranch() throws Exception {
        // as the workflow's LOGIN step opens it
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, Screens.intent(LoginActivity.class,
                "mode_user_autocomplete", "true", "use.branch.id", "true", "company.workflow.version", "1.0.0")).setup().get();
        CustomInputText driver = screen.findViewById(R.id.user_name_txt);
        CustomInputText branch = screen.findViewById(R.id.branch_id_txt);
        // the branches load first
        Screens.idleUntil(() -> BaseActivity.progressDialog == null);

        driver.setText("Alex");
        // The driver field's dropdown view, whose adapter fills with suggestions asynchronously.
        AutoCompleteTextView suggestions = driver.getAutoCompleteInputView();
        // Waits until the typed "Alex" narrows the suggestions to one entry.
        Screens.idleUntil(() -> suggestions.getAdapter().getCount() == 1);
        assertEquals("Alex Turner", suggestions.getAdapter().getItem(0));
        driver.setText("Alex Turner");
        // NOWHERE is not among the loaded branches, so login is refused and the screen stays open.
        branch.setText("NOWHERE");
        Screens.button(screen, screen.getString(R.string.btn_login)).performClick();
        assertEquals(screen.getString(R.string.invalid_branch_message), Screens.dialogMessage());
        assertFalse(screen.isFinishing());

        branch.setText("BOT");
        Screens.button(screen, screen.getString(R.string.btn_login)).performClick();

        assertEquals(2039, Shadows.shadowOf(screen).getResultCode());
        Intent result = Shadows.shadowOf(screen).getResultIntent();
        // The internal ids are 11 and 21; the external ones are D011 and BOT.
        assertEquals("11", result.getStringExtra("user.id"));
        assertEquals("D011", result.getStringExtra("user.ext.id"));
        assertEquals("21", result.getStringExtra("branch.id"));
        assertEquals("BOT", result.getStringExtra("branch.ext.id"));
        // The user extra is JSON text, parsed here to read the username.
        assertEquals("aturner", new JSONObject(result.getStringExtra("user")).getString("username"));
    }
}
