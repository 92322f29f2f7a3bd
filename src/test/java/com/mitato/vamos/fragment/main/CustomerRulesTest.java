/*
 * Robolectric tests that drive the customer's screens through a CustomerTest instance, whose
 * fields main, search, page and frames hold each test's state. JUnit runs @After methods only on
 * the test class's own instance, so cleanUp here forwards to the helper to cancel the trips it
 * created. The tests cover search checks and radius, NewTrip's field checks and server error
 * dialogs, and a driver bet running out.
 */
package com.mitato.vamos.fragment.main;

import static android.view.View.GONE;
import static com.mitato.vamos.fragment.main.CustomerTest.EAST;
import static com.mitato.vamos.fragment.main.CustomerTest.ROUTE;
import static com.mitato.vamos.fragment.main.CustomerTest.betCard;
import static com.mitato.vamos.fragment.main.CustomerTest.choose;
import static com.mitato.vamos.fragment.main.CustomerTest.lastDialog;
import static com.mitato.vamos.fragment.main.CustomerTest.pick;
import static com.mitato.vamos.fragment.main.CustomerTest.serverTrip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitato.vamos.AppTest;
import com.mitato.vamos.R;
import com.mitato.vamos.activity.NewTrip;
import com.mitato.vamos.model.input.AuthResult;
import com.mitato.vamos.model.input.SearchLocation;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The rules the customer's jobs rest on: which trips a search finds, NewTrip's checks and the
 * dialogs of the server's errors, and the life of a driver's bet. The customer's screens are driven
 * through the helpers of CustomerTest.
 */
public class CustomerRulesTest extends AppTest {
    /**
     * JUnit makes a new instance of this class for each test method, so each test also gets a
     * fresh helper with an empty cleanup list and no driver socket.
     */
    private final CustomerTest c = new CustomerTest();

    @After
    public void cleanUp() {
        c.cleanUp();
    }

    private void notFound(int button) {
        // The not-found sheet is a child fragment of the Search fragment, tagged notFoundTrips;
        // the wait covers both its creation and its view, because findViewById needs the view.
        final FragmentManager fm = c.search.getChildFragmentManager();
        await(() -> fm.findFragmentByTag("notFoundTrips") != null && fm.findFragmentByTag("notFoundTrips").getView() != null);
        fm.findFragmentByTag("notFoundTrips").requireView().findViewById(button).performClick();
    }

    /**
     * Returns an empty string when no dialog is shown or the dialog lacks the view, so the await
     * conditions below keep polling instead of throwing.
     */
    private static String dialogText(int id) {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final TextView view = dialog == null ? null : dialog.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    @Test
    public void searchNeedsBothPointsAndFindsOnlyTripsOfItsModeWithinItsRadius() {
        c.trip(c.driver(), EAST);
        signIn("customer");
        c.openSearch();
        c.action().performClick();
        c.page.findViewById(R.id.actionSearch).performClick();
        // Without a departure the search stops at a toast before the search type dialog opens.
        assertEquals(app.getString(R.string.departure_is_null), ShadowToast.getTextOfLatestToast());
        final FragmentManager fm = c.search.getChildFragmentManager();
        pick(c.page.findViewById(R.id.searchDeparture), fm, "Tower");
        c.page.findViewById(R.id.actionSearch).performClick();
        assertEquals(app.getString(R.string.arrival_is_null), ShadowToast.getTextOfLatestToast());
        // The last pick is offered under its header. Canary Wharf is 3.5 km from Greenwich Park.
        c.page.findViewById(R.id.searchArrival).performClick();
        final View dialog = lastDialog(fm);
        final ListView recent = dialog.findViewById(R.id.listView);
        // The arrival dialog's list starts with the recent header formatted with 1, followed by
        // the Tower location picked above.
        assertEquals(app.getString(R.string.last_locations_format, 1), recent.getItemAtPosition(0));
        assertTrue(((SearchLocation) recent.getItemAtPosition(1)).text.startsWith("Tower"));
        choose(dialog, "Canary");
        // A radius of 1 km is short of the 3.5 km gap, so nothing is found; the not-found sheet
        // opens and its wait button is pressed.
        c.searchFor(1, true);
        notFound(R.id.wait);
        // "Cancel" ends the search, "Find a trip" opens the sheet again.
        c.action().performClick();
        c.action().performClick();
        // A radius of 5 km covers the 3.5 km, so the driver's planned trip is the single result.
        c.searchFor(5, true);
        final ListView list = c.page.findViewById(R.id.listView);
        await(() -> list.getCount() == 1);
        // The trip is planned, so a search of trips on the way finds nothing; "create" starts NewTrip.
        c.action().performClick();
        c.action().performClick();
        // A search of trips underway finds nothing. Create then hands the chosen arrival to
        // NewTrip as an extra, clears the result list and sets the action button back to
        // find_trip.
        c.searchFor(5, false);
        notFound(R.id.create);
        final ShadowActivity.IntentForResult started = shadowOf(c.main).getNextStartedActivityForResult();
        assertEquals(NewTrip.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(((SearchLocation) started.intent.getSerializableExtra("arrival")).text.startsWith("Canary"));
        assertEquals(0, list.getCount());
        assertEquals(app.getString(R.string.find_trip), c.action().getText().toString());
    }

    @Test
    public void newTripChecksItsFields() {
        signIn("customer");
        c.openSearch();
        final NewTrip newTrip = Robolectric.buildActivity(NewTrip.class).setup().get();
        // Each save goes through the activity's shadow menu click; each check below expects the
        // toast of the first field that is still wrong.
        final Runnable save = () -> shadowOf(newTrip).clickMenuItem(R.id.save);
        save.run();
        assertEquals("Select departure and arrival point!", ShadowToast.getTextOfLatestToast());
        final FragmentManager fm = newTrip.getSupportFragmentManager();
        pick(newTrip.findViewById(R.id.departure), fm, "Trafalgar");
        pick(newTrip.findViewById(R.id.arrival), fm, "King");
        final TextView price = newTrip.findViewById(R.id.price);
        // The price fills in asynchronously once both points are set, so the test waits for it
        // before it checks the payment.
        await(() -> price.getText().length() > 0);
        save.run();
        assertEquals("Select payment!", ShadowToast.getTextOfLatestToast());
        final ViewGroup payments = newTrip.findViewById(R.id.typePaymentContainer);
        payments.getChildAt(0).performClick();
        // The text "ten" is rejected as a price, and 0 is rejected for the first payment type.
        price.setText("ten");
        save.run();
        assertEquals("Input correct price!", ShadowToast.getTextOfLatestToast());
        price.setText("0");
        save.run();
        assertEquals("Price must be more that 0 if you payment type is not FREE!", ShadowToast.getTextOfLatestToast());
        // The third payment type hides the price field, so the next failure after spinner entry 1
        // is chosen is the departure time.
        payments.getChildAt(2).performClick();
        assertEquals(GONE, newTrip.findViewById(R.id.priceContainer).getVisibility());
        ((Spinner) newTrip.findViewById(R.id.departureTime)).setSelection(1);
        save.run();
        assertEquals("Select departure time!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newTripOpensTheDialogOfEachServerError() {
        final AuthResult me = signIn("customer");
        final SearchLocation from = new SearchLocation(), to = new SearchLocation();
        from.latitude = 51.50809f;
        from.longitude = -0.12804f;
        from.text = "Trafalgar Square";
        to.latitude = 51.53088f;
        to.longitude = -0.12337f;
        to.text = "King's Cross";
        // Both points arrive as intent extras, so only a payment and a price are set before the
        // save.
        final NewTrip newTrip = Robolectric.buildActivity(NewTrip.class, new Intent(app, NewTrip.class)
                .putExtra("departure", from).putExtra("arrival", to)).setup().get();
        ((ViewGroup) newTrip.findViewById(R.id.typePaymentContainer)).getChildAt(0).performClick();
        ((TextView) newTrip.findViewById(R.id.price)).setText("12");
        final FragmentManager fm = newTrip.getSupportFragmentManager();
        // 0: no currency chosen yet.
        final int dialogs = fm.getFragments().size();
        shadowOf(newTrip).clickMenuItem(R.id.save);
        await(() -> fm.getFragments().size() == dialogs + 1);
        assertEquals(app.getString(R.string.change_currency), ((TextView) lastDialog(fm).findViewById(R.id.title)).getText().toString());
        // 40: the customer has an active trip.
        c.createTrip(me, 1);
        // After c creates an active trip for the customer, the same save reaches the customer's
        // active-trip error.
        shadowOf(newTrip).clickMenuItem(R.id.save);
        await(() -> dialogText(R.id.description).equals(app.getString(R.string.trips_customer_active_trips_action)));
        // 20, then 21: a driver without a vehicle, then with an active trip.
        final AuthResult driver = signIn("driver");
        // The driver is given a currency so that its save gets past the currency error to the
        // vehicle dialog. After it gets a vehicle and a trip of its own, the driver's active-trip
        // error follows.
        callAs(driver, "GET", "user/changeCurrency?currency=1", null);
        shadowOf(newTrip).clickMenuItem(R.id.save);
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.vehicles) != null);
        callAs(driver, "POST", "vehicle/create", "{\"root\":1,\"color\":\"C5182D\"}");
        c.trip(driver, ROUTE);
        shadowOf(newTrip).clickMenuItem(R.id.save);
        await(() -> dialogText(R.id.description).equals(app.getString(R.string.trips_driver_active_trips_action)));
    }

    @Test
    public void aBetExpiresAfter180SecondsAndIsCancelled() {
        final AuthResult me = signIn("customer");
        final int trip = c.createTrip(me, 1);
        final AuthResult driver = c.driver();
        c.openSearch();
        c.bet(driver, trip);
        final RecyclerView bets = c.page.findViewById(R.id.suggestListView);
        betCard(bets);
        // 170 s of main-looper time is short of the 180 s limit, so the card stays; 11 more
        // seconds, 181 in all, pass that limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(170));
        assertEquals(1, bets.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The expiry sends a cancel of the bet that the driver's socket hears, removes the card
        // and leaves the driver participant marked not actual on the server.
        await(() -> c.frames.stream().anyMatch(f -> f.contains("forDriver#actionDriverBet") && f.contains("\"cancel\"")));
        assertEquals(0, bets.getAdapter().getItemCount());
        assertFalse(serverTrip(me, trip).getAsJsonObject("driver").getAsJsonArray("participants").get(0)
                .getAsJsonObject().get("actual").getAsBoolean());
    }
}
