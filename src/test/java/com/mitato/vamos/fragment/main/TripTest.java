/*
 * Drives the Trip tab under Robolectric against the server that AppTest's calls reach. Helpers
 * first build the server-side state through callAs: users' trips, vehicles, bets, accepted bets
 * and closed trips. launchMain then opens the app, and the tests click list rows, detail buttons
 * and dialogs and read the statuses the views show. Server-side and app-side steps interleave, so
 * most expectations after an action go through await rather than being asserted at once. The last
 * test calls API.Trip directly to see a server refusal reach the error callback and not the
 * success one.
 */
package com.mitato.vamos.fragment.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.mitato.vamos.AppTest;
import com.mitato.vamos.R;
import com.mitato.vamos.activity.Main;
import com.mitato.vamos.model.input.AuthResult;
import com.mitato.vamos.model.output.OutputStatusOfParticipant;
import com.mitato.vamos.tool.API;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The user signed in last is the one the launched app acts as: the driver in the status test,
 * where bet signs the driver in after the customer, and the customer named me in the rating test.
 */
public class TripTest extends AppTest {
    /**
     * The join test reuses this body by replacing every '{' with '{"trip":<id>,', so the text must
     * stay a single JSON object with exactly one '{'; with trip 7 it starts
     * {"trip":7,"lat_from":...
     */
    private static final String ROUTE = "{\"lat_from\":51.50809,\"lon_from\":-0.12804,\"text_from\":\"Trafalgar Square\","
            + "\"lat_to\":51.53088,\"lon_to\":-0.12337,\"text_to\":\"King's Cross\",\"price\":12,\"payment\":\"cash\"}";

    /**
     * Status sounds play as on a device, which can decode the app's raw sounds.
     */
    @Before
    public void decodeSounds() {
        // ShadowMediaPlayer needs media info for each data source it prepares; the provider gives
        // every source an empty MediaInfo, so the app's sounds can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /**
     * A trip of the user's role, created as the app's NewTrip would; returns its id.
     */
    private static int createTrip(AuthResult user) {
        // Currency 1 is set for the user before each trip/create made by these tests.
        callAs(user, "GET", "user/changeCurrency?currency=1", null);
        // The trip's id is read from the id field of the JSON object the server returns for the
        // creation.
        return callAs(user, "POST", "trip/create", ROUTE).getAsJsonObject().get("id").getAsInt();
    }

    /**
     * Opens the Trip tab and returns its list once it shows count trips.
     */
    private static ListView openTrips(Main main, int count) {
        // The list fills after the tab is shown, so the helper waits for the expected count
        // instead of reading it at once, e.g. 1 for a single created trip.
        main.onChangeFragment(Main.FRAGMENT_TRIP);
        final ListView list = main.objects.get(Main.FRAGMENT_TRIP, Trip.class).requireView().findViewById(R.id.listView);
        await(() -> list.getCount() == count);
        return list;
    }

    /**
     * Opens the Trip tab's only trip; returns the page.
     */
    private static View openTrip(Main main) {
        final ListView list = openTrips(main, 1);
        // A null view is accepted here; position 0 and its item id still reach the list's click
        // listener, which opens that trip's detail panel.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        // The detail panel lives in the same fragment view as the list, so callers can find both
        // listView and detailPanel in what is returned.
        return main.objects.get(Main.FRAGMENT_TRIP, Trip.class).requireView();
    }

    private static String status(View row) {
        return ((TextView) row.findViewById(R.id.status)).getText().toString();
    }

    private static String itemStatus(ListView list) {
        // Row 0 is built afresh from the adapter, so the status reflects the adapter's current
        // data even if the list has not been laid out again.
        return status(list.getAdapter().getView(0, null, list));
    }

    /**
     * Clicks a button the user can see.
     */
    private static void tap(View button) {
        // performClick works on hidden views too, so checking VISIBLE first keeps a test from
        // passing through a button the user could not reach.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
    }

    /**
     * Clicks a button, then OK in the confirmation it opens.
     */
    private static void confirm(View button) {
        tap(button);
        // The newest AlertDialog is taken, so the click must have opened one; if it opened none,
        // an older dialog or null is acted on instead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * A driver with a vehicle bets on the customer's trip; returns the bet's id.
     */
    private static int bet(int tripId, AuthResult driver) {
        callAs(driver, "POST", "vehicle/create", "{\"root\":1,\"color\":\"white\"}");
        // The bet's id from the reply is what accept later sends as its bet field.
        return callAs(driver, "PUT", "trip/driver/addBet", "{\"tripId\":" + tripId + ",\"price\":15}").getAsJsonObject().get("id").getAsInt();
    }

    private static void accept(AuthResult customer, int bet) {
        // The acceptance goes through the server as the customer, so a launched driver app learns
        // of it only from what the server sends.
        callAs(customer, "PUT", "trip/customer/actionDriverBet", "{\"bet\":" + bet + ",\"action\":\"accept\"}");
    }

    /**
     * A trip of the customer that the driver has taken to its end.
     */
    private static int completedTrip(AuthResult customer, AuthResult driver) {
        final int tripId = createTrip(customer);
        accept(customer, bet(tripId, driver));
        // The trip goes from an accepted bet straight to closed, with none of the landing or
        // performing steps the status test clicks through.
        callAs(driver, "PUT", "trip/driver/statusOfTrip", "{\"trip\":" + tripId + ",\"status\":\"closed\"}");
        return tripId;
    }

    private static View participant(View page) {
        // getChildAt gives null while the panel has no participant rows, which the join test waits
        // on.
        return ((ViewGroup) page.findViewById(R.id.detailParticipants)).getChildAt(0);
    }

    @Test
    public void customerSeesMyTripCancelsItAndHidesIt() {
        final AuthResult me = signIn("customer");
        createTrip(me);
        final Main main = launchMain().get();
        final ListView list = openTrips(main, 1);
        assertEquals(main.getString(R.string.status_of_trip_pending), itemStatus(list));

        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        final View page = main.objects.get(Main.FRAGMENT_TRIP, Trip.class).requireView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.detailPanel).getVisibility());
        // On a customer's own trip the single row is that customer, already accepted, and its
        // cancel button cancels the whole trip.
        final View row = participant(page);
        assertEquals(main.getString(R.string.status_of_participant_accepted), status(row));
        confirm(row.findViewById(R.id.cancel));
        // The server cancels the trip of its creator and pushes the change.
        await(() -> itemStatus(list).equals(main.getString(R.string.status_of_trip_canceled)));

        // Hiding the canceled trip removes it from the list; with no trip left the detail panel is
        // replaced by the placeholder.
        tap(page.findViewById(R.id.detailHide));
        await(() -> list.getCount() == 0);
        assertEquals(View.GONE, page.findViewById(R.id.detailPanel).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.placeholder).getVisibility());
    }

    @Test
    public void driverTakesTheTripThroughItsStatusesWhileTheCustomerSeesThem() {
        final AuthResult customer = signIn("customer");
        // The bet exists before the app starts, so the driver's list already holds its trip at
        // launch.
        final int bet = bet(createTrip(customer), signIn("driver"));
        // Frames arrive on the socket while await streams over the list, so a copy-on-write list
        // keeps the stream from failing on concurrent additions.
        final List<String> seen = new CopyOnWriteArrayList<>();
        openSocket(customer, seen);
        final Main main = launchMain().get();
        final View page = main.objects.get(Main.FRAGMENT_TRIP, Trip.class).requireView();
        final ListView list = page.findViewById(R.id.listView);
        // My bet's trip is listed; once the customer takes my bet it opens on the Trip tab.
        await(() -> list.getCount() == 1);
        accept(customer, bet);
        await(() -> page.findViewById(R.id.detailPanel).getVisibility() == View.VISIBLE);
        // The selected bottom item shows the app switched to the Trip tab by itself after the
        // acceptance.
        assertEquals(Main.FRAGMENT_TRIP, ((BottomNavigationView) main.findViewById(R.id.bnv)).getSelectedItemId());
        await(() -> itemStatus(list).equals(main.getString(R.string.status_of_trip_accepted)));

        // Next on the participant row moves the customer to landing; both the customer's socket
        // frame and the driver's row must show it.
        confirm(participant(page).findViewById(R.id.next));
        await(() -> seen.stream().anyMatch(f -> f.contains("forCustomer#statusOfParticipant") && f.contains("\"landing\"")));
        await(() -> status(participant(page)).equals(main.getString(R.string.status_of_participant_landing)));
        // The customer's socket is open here, so the beep is expected to be delivered, unlike in
        // the join test.
        tap(participant(page).findViewById(R.id.beep));
        await(() -> main.getString(R.string.dashboard_trip_beep_sent).equals(ShadowToast.getTextOfLatestToast()));

        // detailNext acts on the whole trip: the first confirm moves it to performing, the second
        // to closed.
        confirm(page.findViewById(R.id.detailNext));
        await(() -> itemStatus(list).equals(main.getString(R.string.status_of_trip_performing)));
        confirm(page.findViewById(R.id.detailNext));
        await(() -> itemStatus(list).equals(main.getString(R.string.status_of_trip_closed)));
        // Closing the trip completes the customer on board, who is told so.
        await(() -> seen.stream().anyMatch(f -> f.contains("forCustomer#statusOfParticipant") && f.contains("\"completed\"")));
        // A closed trip offers the hide button.
        assertEquals(View.VISIBLE, page.findViewById(R.id.detailHide).getVisibility());
    }

    @Test
    public void driverAcceptsACustomerWhoAsksToJoinMyTrip() {
        final AuthResult customer = signIn("customer");
        final AuthResult me = signIn("driver");
        // The driver gets a vehicle before creating the trip that the customer later asks to join.
        callAs(me, "POST", "vehicle/create", "{\"root\":1,\"color\":\"white\"}");
        final int tripId = createTrip(me);
        final Main main = launchMain().get();
        final View page = openTrip(main);
        // A driver's own new trip starts with no participant rows.
        assertEquals(0, ((ViewGroup) page.findViewById(R.id.detailParticipants)).getChildCount());

        // The customer's request carries the driver's trip id in front of the route fields.
        callAs(customer, "PUT", "trip/customer/addLikeParticipant", ROUTE.replace("{", "{\"trip\":" + tripId + ","));
        // The row appears only once the server's change reaches the app, so participant(page) is
        // polled until it is no longer null.
        await(() -> participant(page) != null);
        assertEquals(main.getString(R.string.status_of_participant_pending), status(participant(page)));
        // For a pending participant, next accepts them.
        confirm(participant(page).findViewById(R.id.next));
        await(() -> status(participant(page)).equals(main.getString(R.string.status_of_participant_accepted)));
        // The customer's app is not connected, so the beep reaches no one.
        tap(participant(page).findViewById(R.id.beep));
        await(() -> main.getString(R.string.dashboard_trip_beep_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void customerRatesTheDriverOfACompletedTrip() {
        final AuthResult driver = signIn("driver");
        final AuthResult me = signIn("customer");
        completedTrip(me, driver);
        final Main main = launchMain().get();
        final View page = openTrip(main);

        // The rate button opens a dialog; its done button sends the vote, and the dialog closing
        // shows the send finished.
        tap(participant(page).findViewById(R.id.rate));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text)).setText("Smooth ride");
        dialog.findViewById(R.id.done).performClick();
        await(() -> !dialog.isShowing());
        final JsonObject vote = callAs(driver, "GET", "user/votes?user=" + driver.id, null).getAsJsonArray().get(0).getAsJsonObject();
        // The test never sets a rate, so the expected 5 is what the dialog sends as it opens.
        assertEquals(5, vote.get("rate").getAsInt());
        assertEquals("Smooth ride", vote.get("text").getAsString());
        // The vote's sender must be the customer, the user the app acts as.
        assertEquals(me.id.intValue(), vote.get("from").getAsInt());
        // A vote is given once: the button is gone.
        await(() -> participant(page).findViewById(R.id.rate).getVisibility() == View.GONE);
    }

    @Test
    public void driverRatesACustomerWhoRatedFirst() {
        final AuthResult customer = signIn("customer");
        final AuthResult me = signIn("driver");
        final int tripId = completedTrip(customer, me);
        // The customer votes 4 first through the server; the driver's vote must still be accepted
        // afterwards.
        callAs(customer, "POST", "user/addVote", "{\"trip\":" + tripId + ",\"to\":" + me.id + ",\"rate\":4}");
        final Main main = launchMain().get();
        final View page = openTrip(main);

        tap(participant(page).findViewById(R.id.rate));
        ShadowDialog.getLatestDialog().findViewById(R.id.done).performClick();
        // Done is clicked on the dialog as opened, and success is checked on the server: the
        // customer ends up with exactly one vote.
        await(() -> callAs(me, "GET", "user/votes?user=" + customer.id, null).getAsJsonArray().size() == 1);
    }

    @Test
    public void aStatusChangeTheServerRefusesIsAFailureNotASuccess() {
        // The trip belongs to a first customer; the second signIn makes another customer the
        // current user.
        final int othersTrip = createTrip(signIn("customer"));
        signIn("customer");
        final AtomicBoolean applied = new AtomicBoolean();
        final AtomicReference<API.Error> refused = new AtomicReference<>();
        // I am no participant of that trip, so the server answers with an error.
        API.Trip.statusOfParticipant(new OutputStatusOfParticipant(othersTrip, "canceled_c"), o -> applied.set(true), refused::set);
        // Waiting for either callback makes a wrong success end the wait too, so it fails on
        // assertFalse instead of timing out.
        await(() -> refused.get() != null || applied.get());
        assertFalse(applied.get());
        // The refusal must carry error code 3 from the server.
        assertEquals(3, refused.get().error.intValue());
    }
}
