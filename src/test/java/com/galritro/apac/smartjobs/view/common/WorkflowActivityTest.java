/*
 * Opens WorkflowActivity alone and checks that its options button shows a menu holding exactly
 * Login and Exit.
 */
package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import com.galritro.apac.smartjobs.R;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WorkflowActivityTest {

    @Test
    public void theWorkflowScreensMenuButtonOpensTheAppMenu() {
        WorkflowActivity workflow = Robolectric.buildActivity(WorkflowActivity.class).setup().get();

        Screens.button(workflow, workflow.getString(R.string.options)).performClick();

        // Comparing whole lists checks the count and order of the buttons as well as their labels.
        assertEquals(Arrays.asList("Login", "Exit"), Screens.views(ShadowDialog.getLatestDialog().findViewById(R.id.container), Button.class)
                .stream().map(button -> button.getText().toString()).collect(Collectors.toList()));
    }
}
