/*
 * Checks the state enums' lookups from server strings. Known trip and participant statuses map to
 * their constants, with colour and title, and unknown strings fall back to an unknown status.
 * Vehicle colours and types resolve only by exact key.
 */
package com.mitato.vamos.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.mitato.vamos.R;

import org.junit.Test;

public class StateTest {

    @Test
    public void statusesOfTripMapServerStringsAndFallBackToUnknown() {
        assertSame(StatusOfTrip.performing, StatusOfTrip.findCurrentByString("performing"));
        // canceled maps to a status shown in red.
        assertEquals(R.color.color_status_red, StatusOfTrip.findCurrentByString("canceled").getColor());
        assertEquals(R.string.status_of_trip_unknown, StatusOfTrip.findCurrentByString("lost").getTitle());
    }

    @Test
    public void statusesOfParticipantKeepCustomerAndDriverCancelApart() {
        // canceled_c and canceled_d give two different constants.
        assertNotSame(StatusOfParticipant.findCurrentByString("canceled_c"), StatusOfParticipant.findCurrentByString("canceled_d"));
        assertSame(StatusOfParticipant.aboard, StatusOfParticipant.findCurrentByString("aboard"));
        assertEquals(R.string.status_of_participant_unknown, StatusOfParticipant.findCurrentByString("?").getTitle());
    }

    @Test
    public void vehicleColourIndexIsExactAndTypesAreKnown() {
        assertEquals(Integer.valueOf(2), VehicleState.Color.indexOf("FFFFFF"));
        // Colour lookup is case-sensitive: the same hex in lowercase finds nothing.
        assertNull(VehicleState.Color.indexOf("ffffff"));
        assertEquals(Integer.valueOf(R.string.main_type_vehicle_car), VehicleState.Type.items.get("car"));
        assertNull(VehicleState.Type.items.get("boat"));
    }
}
