/*
 * Opens the number keypad as the TEMPERATURE step does, with a title and a unit. The test taps
 * keys to build a decimal value and hands it back with the unit through the done button.
 */
package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.galritro.apac.smartjobs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NumberEntryActivityTest {

    @Test
    public void theKeypadEntersANumberWithOnePointAndDoneHandsItBack() {
        // as the workflow's TEMPERATURE step opens it
        NumberEntryActivity screen = Robolectric.buildActivity(NumberEntryActivity.class,
                Screens.intent(NumberEntryActivity.class, "title", "Temperature", "uom", "C")).setup().get();
        assertEquals("Temperature", ((TextView) screen.findViewById(R.id.main_content_header)).getText().toString());
        assertEquals("C", ((TextView) screen.findViewById(R.id.unit_of_measure)).getText().toString());

        // Taps 1, 2, point, point, 5. The second point is ignored, giving "12.5" rather than
        // "12..5".
        for (int key : new int[]{R.id.btnOne, R.id.btnTwo, R.id.btnFpoint, R.id.btnFpoint, R.id.btnFive}) {
            screen.findViewById(key).performClick();
        }
        // a second point is refused
        assertEquals("12.5", ((TextView) screen.findViewById(R.id.number_input)).getText().toString());

        Screens.button(screen, screen.getString(R.string.btn_done)).performClick();

        assertEquals(2032, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // The value comes back as the displayed text, together with the unit passed in.
        assertEquals("12.5", result.getStringExtra("form.value"));
        assertEquals("C", result.getStringExtra("uom"));
    }
}
