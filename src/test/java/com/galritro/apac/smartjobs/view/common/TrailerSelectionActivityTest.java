package com.galritro.apac.smartjobs.view.common;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backoffice.BackOffice;

import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.RunsheetAttribute;
import com.galritro.apac.smartjobs.model.Trailer;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The trailer picker against the back-office stand-in; needs RabbitMQ on 127.0.0.1:5672. */
@RunWith(RobolectricTestRunner.class)
public class TrailerSelectionActivityTest {

    private BackOffice backOffice;

    @Before
    public void setUp() throws Exception {
        // The device must be connected before the engine starts, so that the trailer search can
        // reach the back office.
        backOffice = Screens.connect("SCREENS-TRAILER");
        Screens.startEngine();
        Screens.importRunsheets(0);
    }

    @After
    public void tearDown() {
        Screens.disconnect(backOffice);
    }

    @Test
    public void findsATrailerNoLongerOffersItOnceChosenAndStoresItForTheRunsheet() throws Exception {
        // as the workflow's TRAILERS step opens it
        TrailerSelectionActivity screen = Robolectric.buildActivity(TrailerSelectionActivity.class,
                Screens.intent(TrailerSelectionActivity.class, "runsheet.id", "101")).setup().get();
        CustomInputText search = screen.findViewById(R.id.trailer_edit_text);
        AutoCompleteTextView suggestions = search.getAutoCompleteInputView();

        search.setText("Trail");
        // Suggestions come from the back office on another thread, so the test idles until exactly
        // one is offered.
        Screens.idleUntil(() -> suggestions.getAdapter().getCount() == 1);
        assertEquals("Trailer 1 [TR51EF - NSW]", suggestions.getAdapter().getItem(0).toString());
        // The drop-down must be showing and the main looper idled before a list selection can be
        // completed into a choice.
        suggestions.showDropDown();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        suggestions.setListSelection(0);
        suggestions.performCompletion();
        RecyclerView selected = screen.findViewById(R.id.selected_trailer_recycler_view);
        assertEquals(1, selected.getAdapter().getItemCount());

        // a trailer already chosen is not offered again
        search.setText("Trail");
        // The same search now returns nothing because the only trailer is already chosen.
        Screens.idleUntil(() -> suggestions.getAdapter().getCount() == 0);

        Screens.button(screen, screen.getString(R.string.btn_continue)).performClick();

        assertEquals(2114, Shadows.shadowOf(screen).getResultCode());
        // The chosen trailer is stored under vehicle 41 with its registration TR51EF.
        Trailer stored = SmartJobsDao.find(Trailer.class).get("vehicleId = ?", "41").get(0);
        assertEquals("TR51EF", stored.getRegistration());
        RunsheetAttribute trailers = SmartJobsDao.find(RunsheetAttribute.class).get("key = ? and runsheetId = ?", "trailers", "101").get(0);
        // The runsheet's trailers attribute holds a JSON array; its first entry carries trailer id
        // 51.
        assertEquals(51, new JSONArray(trailers.getValue()).getJSONObject(0).getInt("id"));
    }
}
