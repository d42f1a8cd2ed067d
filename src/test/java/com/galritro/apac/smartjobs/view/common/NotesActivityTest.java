/*
 * Opens the notes screen twice for job 1002. In read-only mode it shows the job's instructions and
 * gives back the job id when the back button is tapped. In editable mode the test shows that a
 * note of only spaces is not added, and that a submitted note comes back trimmed and labelled as a
 * driver note.
 */
package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.smartjobs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotesActivityTest {

    @Before
    public void importData() throws Exception {
        Screens.startEngine();
        Screens.importRunsheet(0);
    }

    @After
    public void closeEngine() {
        Screens.app().closeEngine();
    }

    @Test
    public void showsTheJobsInstructionsAndAddsADriversNote() {
        // as the workflow's JOB_NOTES step opens it
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class,
                Screens.intent(NotesActivity.class, "mode", "mode_readonly", "job.id", "1002")).setup().get();
        // The header names the job as J-1002.
        assertEquals("Notes for job J-1002", ((TextView) notes.findViewById(R.id.main_content_header)).getText().toString());
        assertEquals("Instructions: Rear lane, ring the bell", ((TextView) notes.findViewById(R.id.notes_message)).getText().toString());
        Screens.button(notes, notes.getString(R.string.btn_back)).performClick();
        // Back in read-only mode still finishes with a result, carrying the job id.
        assertEquals(2027, shadowOf(notes).getResultCode());
        assertEquals("1002", shadowOf(notes).getResultIntent().getStringExtra("job.id"));

        NotesActivity editor = Robolectric.buildActivity(NotesActivity.class,
                Screens.intent(NotesActivity.class, "mode", "mode_editable", "job.id", "1002")).setup().get();
        CustomInputText input = editor.findViewById(R.id.notes_input);
        // a blank note isn't added
        input.setText("   ");
        Screens.button(editor, editor.getString(R.string.btn_add_note)).performClick();
        // The rejected text stays in the input rather than being cleared.
        assertEquals("   ", input.getText());
        assertFalse(((TextView) editor.findViewById(R.id.notes_message)).getText().toString().contains("Driver note"));

        // The trailing space is dropped in the result below.
        input.setText("Left at the back door ");
        Screens.button(editor, editor.getString(R.string.btn_submit)).performClick();
        assertEquals(2030, shadowOf(editor).getResultCode());
        // The content is the trimmed text after the "Driver note: " prefix.
        assertEquals("Driver note: Left at the back door", shadowOf(editor).getResultIntent().getStringExtra("form.notes.content"));
    }
}
