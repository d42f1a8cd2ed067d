/*
 * Drives the vehicle screen in editable mode against a back office reached through
 * Screens.connect. It checks that the two vehicles are listed as name plus bracketed registration,
 * and that choosing a vehicle and continuing asks for confirmation first. Only a confirmed choice
 * ends the screen, with the chosen vehicle's id, registration and state as the result. setUp
 * connects before starting the engine, and tearDown disconnects that same connection.
 */
package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Spinner;

import backoffice.BackOffice;

import com.galritro.apac.common.ui.CustomInputDropDown;
import com.galritro.apac.smartjobs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The vehicle picker against the back-office stand-in; needs RabbitMQ on 127.0.0.1:5672. */
@RunWith(RobolectricTestRunner.class)
public class VehicleConfirmationActivityTest {

    /**
     * The connection made in setUp for device id "SCREENS-VEHICLE", kept so tearDown can
     * disconnect it.
     */
    private BackOffice backOffice;

    @Before
    public void setUp() throws Exception {
        backOffice = Screens.connect("SCREENS-VEHICLE");
        Screens.startEngine();
    }

    @After
    public void tearDown() {
        Screens.disconnect(backOffice);
    }

    @Test
    public void listsTheVehiclesAndGivesBackTheOneChosenOnceTheChangeIsConfirmed() throws Exception {
        // as the workflow's VEHICLE step opens it, on a device that has no vehicle yet
        VehicleConfirmationActivity screen = Robolectric.buildActivity(VehicleConfirmationActivity.class,
                Screens.intent(VehicleConfirmationActivity.class, "CONFIRM_VEHICLE_MODE", "mode_editable")).setup().get();
        // The dropdown wraps a Spinner, and the labels live in that inner Spinner's adapter.
        Spinner vehicles = ((CustomInputDropDown) screen.findViewById(R.id.vehicle_spinner)).getInputView();
        // The vehicles arrive asynchronously, so the adapter can be null or empty at first; the
        // wait holds until exactly two are listed.
        Screens.idleUntil(() -> vehicles.getAdapter() != null && vehicles.getAdapter().getCount() == 2);
        assertEquals("Truck 1 [XT41AB]", vehicles.getAdapter().getItem(0));
        assertEquals("Truck 2 [XT42CD]", vehicles.getAdapter().getItem(1));

        // Picks the second vehicle, so the result below must carry its values and not the first
        // one's.
        vehicles.setSelection(1);
        Screens.button(screen, screen.getString(R.string.btn_continue)).performClick();
        // a change of vehicle is asked about; declined, the driver stays here
        assertEquals(screen.getString(R.string.already_select_another_vehicle_confirm), Screens.dialogMessage());
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(com.galritro.apac.common.R.id.confirmCancelBtn).performClick();
        // Cancelling only closes the dialog: the screen has not finished and has set no result
        // yet.
        assertFalse(screen.isFinishing());

        Screens.button(screen, screen.getString(R.string.btn_continue)).performClick();
        // The second attempt answers the same confirmation with OK, which ends the screen.
        ShadowDialog.getLatestDialog().findViewById(com.galritro.apac.common.R.id.confirmOkBtn).performClick();

        // This is the same code that WorkflowRun answers the VehicleConfirmationActivity step
        // with.
        assertEquals(2006, Shadows.shadowOf(screen).getResultCode());
        Intent result = Shadows.shadowOf(screen).getResultIntent();
        // The id and state come from the back office's vehicle data, not from the label; only the
        // registration is also shown on screen.
        assertEquals("42", result.getStringExtra("vehicle.id"));
        assertEquals("XT42CD", result.getStringExtra("vehicle.registration"));
        assertEquals("NSW", result.getStringExtra("vehicle.state"));
    }
}
