/*
 * Checks the CHEP pallet count screen. When the run has a DEPOT job with a CHEP item, the screen
 * expects that item's quantity on board, and the adjusted count is given back with the depot job
 * and job item ids, then stored by the workflow as the runsheet's "chepOnBoard" attribute. Without
 * a depot job, the count starts at 0, never goes below 0, and counts up from 0 when the field is
 * cleared.
 */
package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.RunsheetAttribute;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
import com.galritro.apac.smartjobs.utils.SmartJobsImporter;

import org.json.JSONObject;
import org.junit.Test;

public class ConfirmChepPalletsActivityTest extends WorkflowScreenTest {

    @Test
    public void givesBackThePalletsOnBoardOfTheDepotJob() throws Exception {
        // The run ends at the depot, where its CHEP pallets go back
        JSONObject runsheet = Screens.sampleRunsheet(0);
        // Adds depot job 1009 with one CHEP pallet item whose original quantity is 6, in the same
        // JSON shape the importer reads.
        runsheet.getJSONArray("jobs").put(new JSONObject("{\"id\": 1009, \"type\": \"DEPOT\", \"status\": \"CREATED\","
                + " \"customerName\": \"Botany Depot\", \"externalId\": \"J-1009\", \"jobItems\": [{\"id\": 3009,"
                + " \"status\": \"CREATED\", \"originalQuantity\": 6, \"item\": {\"id\": 4009, \"companyId\": 1,"
                + " \"itemId\": \"CHEP\", \"status\": \"CREATED\", \"type\": \"PALLET\", \"quantity\": 6}}]}"));
        // The runsheet is imported again with the extra job, so the screen finds the depot job.
        new SmartJobsImporter().importRunsheet(runsheet.toString());
        ConfirmChepPalletsActivity screen = openStep("CHEP", ConfirmChepPalletsActivity.class);
        // The expected count is the CHEP item's original quantity of 6.
        assertEquals("Number expected to be on board: 6", ((TextView) screen.findViewById(R.id.currentQuantityTxt)).getText().toString());

        // One press of minus takes the count from 6 to 5.
        screen.findViewById(R.id.btnMinus).performClick();
        button(screen, R.string.btn_continue).performClick();

        // Continue finishes with result 2044.
        assertEquals(2044, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("5", result.getStringExtra("chep.onboard"));
        assertEquals("1009", result.getStringExtra("job.id"));
        assertEquals("3009", result.getStringExtra("jobitem.id"));
        handBack(screen);
        // After the hand-back, the count is stored on runsheet 101 under "chepOnBoard".
        assertEquals("5", SmartJobsDao.find(RunsheetAttribute.class).get("runsheetId = ? AND key = ?", "101", "chepOnBoard").get(0).getValue());
    }

    @Test
    public void countsNoFewerThanNoPallets() throws Exception {
        // no depot job on this run
        ConfirmChepPalletsActivity screen = openStep("CHEP", ConfirmChepPalletsActivity.class);
        EditText count = screen.findViewById(R.id.chepInput);
        // With no depot job, the count starts at "0".
        assertEquals("0", count.getText().toString());

        screen.findViewById(R.id.btnMinus).performClick();

        // Minus at 0 leaves the count at 0 and does not close the screen.
        assertEquals("0", count.getText().toString());
        assertFalse(screen.isFinishing());

        // a cleared field counts from 0
        count.setText("");
        screen.findViewById(R.id.btnPlus).performClick();
        // Plus on an empty field counts from 0, so it gives "1".
        assertEquals("1", count.getText().toString());
    }
}
