package com.galritro.apac.smartjobs.utils;

import static org.junit.Assert.assertEquals;

import com.galritro.apac.common.db.CommonDatabase;
import com.galritro.apac.common.db.model.Config;
import com.galritro.apac.smartjobs.model.Job;
import com.galritro.apac.smartjobs.model.Location;
import com.galritro.apac.smartjobs.model.Runsheet;
import com.galritro.apac.smartjobs.model.Vehicle;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void formatsARunFromATemplate() {
        Runsheet runsheet = new Runsheet(101);
        runsheet.setName("Botany AM run");
        runsheet.setExternalId("RS-101");
        Location depot = new Location(21);
        depot.setName("Botany & Co Depot");
        Vehicle vehicle = new Vehicle(41);
        vehicle.setRegistration("");

        CharSequence run = Utils.formatRun("<b>{{runsheet.name}}</b> #{{runsheet.externalId}} - {{location.name}}"
                + "{{#vehicle.registration}} ({{vehicle.registration}}){{/vehicle.registration}}{{^user}}, no driver{{/user}}",
                runsheet, depot, null, vehicle, "AU");

        assertEquals("Botany AM run #RS-101 - Botany & Co Depot, no driver", run.toString());
    }

    @Test
    public void varianceCodesComeFromTheSettingOfTheJobsTypeAndAnUnknownKeyGivesNone() {
        CommonDatabase.get(RuntimeEnvironment.getApplication()).configDao().add(new Config("production", "SMARTJOBS",
                "variance.delivery.cancellation", "[{\"id\": 6, \"code\": \"NOACCESS\", \"description\": \"No access\"}]", null, "REMOTE"));
        Job delivery = new Job(1002);
        delivery.setType("DELIVERY");

        assertEquals("NOACCESS", Utils.getVarianceCodes(RuntimeEnvironment.getApplication(), delivery, false, true, false).get(0).getCode());
        assertEquals(Collections.emptyList(), Utils.getVarianceCodes(RuntimeEnvironment.getApplication(), "variance.unknown"));
    }

    @Test
    public void listsInExtrasComeBackAsTheyWent() {
        String[] notes = {"at the door", " ", "", "null"};

        assertEquals(Arrays.asList(notes), Utils.decodeToStringList(Utils.encodeStringArray(notes)));
        assertEquals(Collections.emptyList(), Utils.decodeToStringList(""));
    }
}
