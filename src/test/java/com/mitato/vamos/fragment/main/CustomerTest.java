/*
 * Robolectric tests of a customer's Search page against the server, with drivers created and moved
 * by direct calls and a socket. driver() signs a driver in and keeps its socket, trip() and
 * createTrip() create trips and queue their cancellation, and openSearch() launches Main and
 * stores main, search and page. The page helpers read those fields, so openSearch must run before
 * them. The driver's socket frames collect in frames, which tests scan to see what the server
 * pushed. cleanUp runs the queued cancellations and closes the socket, and CustomerRulesTest calls
 * it for its own instance.
 */
package com.mitato.vamos.fragment.main;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.slider.Slider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mitato.vamos.AppTest;
import com.mitato.vamos.R;
import com.mitato.vamos.activity.Main;
import com.mitato.vamos.activity.NewTrip;
import com.mitato.vamos.main.MainTool;
import com.mitato.vamos.model.input.AuthResult;
import com.mitato.vamos.model.input.SearchLocation;
import com.mitato.vamos.model.input.TripDto;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import okhttp3.WebSocket;

/**
 * Jobs of a signed-in customer around the Search page (J10-J16); drivers are other users of the
 * server. Trips made here are cancelled after each test, so later searches do not find them. The
 * helpers also drive CustomerRulesTest.
 */
public class CustomerTest extends AppTest {
    /**
     * Trafalgar Square to King's Cross for 12 in cash. createTrip uses only this route, while the
     * drivers' trips that the searches here look for use EAST.
     */
    static final String ROUTE = "{\"lat_from\":51.50809,\"lon_from\":-0.12804,\"text_from\":\"Trafalgar Square\","
            + "\"lat_to\":51.53088,\"lon_to\":-0.12337,\"text_to\":\"King's Cross\",\"price\":12,\"payment\":\"cash\"}";
    /** The drivers' route, away from other tests' trips: Tower Bridge to Greenwich Park. */
    static final String EAST = "{\"lat_from\":51.50546,\"lon_from\":-0.07536,\"text_from\":\"Tower Bridge\","
            + "\"lat_to\":51.4769,\"lon_to\":-0.0005,\"text_to\":\"Greenwich Park\",\"price\":12,\"payment\":\"cash\"}";
    /**
     * Frames received on the driver's socket; a copy-on-write list lets the socket's thread add
     * frames while the test thread streams over them.
     */
    final List<String> frames = new CopyOnWriteArrayList<>();
    /**
     * Cancellations queued by cancelLater, run in order by cleanUp.
     */
    private final List<Runnable> cleanup = new ArrayList<>();
    /**
     * Holds the socket of the latest driver() call only; that is the one cleanUp closes.
     */
    private WebSocket driverSocket;
    /**
     * Set by openSearch, together with search and page.
     */
    Main main;
    Search.Customer search;
    View page;

    @After
    public void cleanUp() {
        // Running the queued cancellations first ends this test's trips before the driver's
        // socket, if any, is closed.
        cleanup.forEach(Runnable::run);
        if (driverSocket != null) driverSocket.close(1000, null);
    }

    /** A driver signed in as its app would, with currency 1 (USD), a red car and an open socket. */
    AuthResult driver() {
        // A fresh phone number, then a two-step login. The first request makes the server issue a
        // code, and the second sends server.lastCode back and yields the driver's AuthResult.
        final String phone = newPhone(7);
        final AuthResult nobody = new AuthResult();
        callAs(nobody, "GET", "auth/request?login=" + phone, null);
        final AuthResult driver = MainTool.Json.GSON.fromJson(callAs(nobody, "GET",
                "auth/request?login=" + phone + "&code=" + server.lastCode(phone), null), AuthResult.class);
        callAs(driver, "GET", "user/changeRole?role=driver", null);
        callAs(driver, "GET", "user/changeCurrency?currency=1", null);
        callAs(driver, "POST", "vehicle/create", "{\"root\":1,\"color\":\"C5182D\"}");
        // The socket's frames go to the shared frames list, where tests look for what the server
        // tells the driver.
        driverSocket = openSocket(driver, frames);
        return driver;
    }

    private void driverAt(double lat, double lon) {
        // Reports the driver's position as a location frame on its socket, with degree and speed
        // set to 0.
        driverSocket.send("{\"handler\":\"location\",\"command\":\"setLocation\",\"data\":{\"latitude\":" + lat
                + ",\"longitude\":" + lon + ",\"degree\":0,\"speed\":0}}");
    }

    int bet(AuthResult driver, int trip) {
        // Bets 11 on the trip and returns the bet's id, which acceptance through actionDriverBet
        // needs.
        return callAs(driver, "PUT", "trip/driver/addBet", "{\"tripId\":" + trip + ",\"price\":11}").getAsJsonObject().get("id").getAsInt();
    }

    /** A trip of the user, as NewTrip creates it. */
    int trip(AuthResult user, String route) {
        final JsonObject trip = callAs(user, "POST", "trip/create", route).getAsJsonObject();
        // Comparing the trip's driver id with the creator's id decides which cancel request
        // cancelLater queues for it.
        cancelLater(user, trip.get("id").getAsInt(), trip.getAsJsonObject("driver").get("id").getAsInt() == user.id);
        return trip.get("id").getAsInt();
    }

    private void cancelLater(AuthResult user, int trip, boolean driver) {
        // The request is only queued here; it is sent when cleanUp runs after the test.
        cleanup.add(() -> callAs(user, "PUT", driver ? "trip/driver/statusOfTrip" : "trip/statusOfParticipant",
                "{\"trip\":" + trip + ",\"status\":\"" + (driver ? "canceled" : "canceled_c") + "\"}"));
    }

    /** The customer's trip from Trafalgar Square to King's Cross for 12 in the currency. */
    int createTrip(AuthResult user, int currency) {
        // The currency is changed first, so the trip's price of 12 is in that currency;
        // priceStepsByTheCurrencysOffset passes 4 and expects RUB.
        callAs(user, "GET", "user/changeCurrency?currency=" + currency, null);
        return trip(user, ROUTE);
    }

    /** The trip as the server now holds it, asked for on a socket of the user. */
    static JsonObject serverTrip(AuthResult user, int id) {
        final List<String> got = new CopyOnWriteArrayList<>();
        // A separate socket for the user keeps the request and its answer apart from frames.
        final WebSocket socket = openSocket(user, got);
        socket.send("{\"handler\":\"trip\",\"command\":\"onUpdate\",\"data\":" + id + "}");
        final JsonObject[] trip = new JsonObject[1];
        // Every collected frame is parsed on each poll. The matching frame's data is stored into
        // the one-element array from inside the predicate, because a lambda can only read
        // effectively final locals.
        await(() -> got.stream().map(f -> JsonParser.parseString(f).getAsJsonObject().getAsJsonObject("payload"))
                .anyMatch(p -> p.get("command").getAsString().equals("onUpdate") && p.get("handler").getAsString().equals("trip")
                        && (trip[0] = p.getAsJsonObject("data")).get("id").getAsInt() == id));
        socket.close(1000, null);
        return trip[0];
    }

    /** Main on its Search page, once the page offers a search or shows the customer's trip. */
    void openSearch() {
        main = launchMain().get();
        search = main.objects.get(Main.FRAGMENT_SEARCH, Search.Customer.class);
        page = search.requireView();
        // Either view counts as ready: the action for a customer with nothing open, the suggest
        // panel for one with a trip of their own.
        await(() -> action().getVisibility() == VISIBLE || page.findViewById(R.id.suggestPanel).getVisibility() == VISIBLE);
    }

    TextView action() {
        return page.findViewById(R.id.actionView);
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private void moveTo(double lat, double lon) {
        // A GPS fix at the given point, stamped with the current time and fed to the shadow
        // LocationManager as if the device had moved there.
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The content of the dialog fragment shown last. */
    static View lastDialog(FragmentManager fm) {
        // Waits for at least one dialog fragment with a view, then walks the list backwards, so
        // the loop stops at the newest such fragment and never runs past the start.
        await(() -> fm.getFragments().stream().anyMatch(f -> f instanceof DialogFragment && f.getView() != null));
        final List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; ; i--) {
            if (fragments.get(i) instanceof DialogFragment && fragments.get(i).getView() != null) return fragments.get(i).requireView();
        }
    }

    /** Taps the view, types the text in the location dialog it opens and picks the first place found. */
    static void pick(TextView view, FragmentManager fm, String text) {
        view.performClick();
        choose(lastDialog(fm), text);
        // The chosen place's name must end up in the field that opened the dialog.
        assertTrue(view.getText().toString().contains(text));
    }

    static void choose(View dialog, String text) {
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        final ListView list = dialog.findViewById(R.id.listView);
        // Results come in asynchronously. The wait also requires the first row to be a location
        // containing the text, because the list can start with other rows, such as the recent
        // header checked in CustomerRulesTest.
        await(() -> list.getCount() > 0 && list.getItemAtPosition(0) instanceof SearchLocation
                && ((SearchLocation) list.getItemAtPosition(0)).text.contains(text));
        list.performItemClick(null, 0, 0);
    }

    /** Searches through the search type dialog (the search sheet being open). */
    void searchFor(int radius, boolean planned) {
        // actionSearch opens the search type dialog as a child fragment of Search. The radius is
        // set on its slider before the planned or performing button starts the search.
        page.findViewById(R.id.actionSearch).performClick();
        final View type = lastDialog(search.getChildFragmentManager());
        ((Slider) type.findViewById(R.id.radius_value)).setValue(radius);
        type.findViewById(planned ? R.id.planned : R.id.performing).performClick();
    }

    /** Signs a customer in at Tower Bridge and searches planned trips to Greenwich Park. */
    private void searchTheDriversTrip() {
        signIn("customer");
        openSearch();
        // Tower Bridge is EAST's departure, so the customer stands at the driver's starting point
        // and a search with radius 2 reaches that trip.
        moveTo(51.50546, -0.07536);
        await(() -> text(R.id.searchDeparture).startsWith("Tower Bridge"));
        action().performClick();
        pick(page.findViewById(R.id.searchArrival), search.getChildFragmentManager(), "Greenwich");
        searchFor(2, true);
    }

    private void tapMap(double lat, double lon) {
        // Idles the main looper first so the map is ready. The projection then turns the point
        // into screen pixels, where a single ACTION_UP event is dispatched.
        shadowOf(Looper.getMainLooper()).idle();
        final Point point = search.googleMap.getProjection().toScreenLocation(new LatLng(lat, lon));
        page.findViewById(R.id.mapView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point.x, point.y, 0));
    }

    private int selectedTab() {
        // Reads the bottom navigation through Main's objects lookup rather than findViewById.
        return main.objects.get(R.id.bnv, BottomNavigationView.class).getSelectedItemId();
    }

    private static void confirm() {
        // Presses the positive button of the latest alert dialog, the confirmation that the accept
        // and cancel buttons open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The first bet card, once the suggest panel has laid it out. */
    static View betCard(RecyclerView bets) {
        await(() -> {
            // Each poll lets 20 ms of main-looper time pass, so layout work posted to the
            // RecyclerView runs before the view holder is looked up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return bets.findViewHolderForAdapterPosition(0) != null;
        });
        return bets.findViewHolderForAdapterPosition(0).itemView;
    }

    @Test
    public void searchShowsTheDriversTripOnTheMapAndItsDetail() {
        final AuthResult driver = driver();
        // The driver's location is sent before its trip exists, close to the Tower Bridge
        // departure.
        driverAt(51.51, -0.08);
        trip(driver, EAST);
        searchTheDriversTrip();
        final View detail = page.findViewById(R.id.detailPanel);
        // The marker of a planned trip stands at its departure; a tap on it opens the detail.
        await(() -> {
            tapMap(51.50546, -0.07536);
            return detail.getVisibility() == VISIBLE;
        });
        assertEquals("Toyota Camry", text(R.id.detailDriverCar));
        // EAST's price of 12 in the driver's currency 1.
        assertEquals("12.00 USD", text(R.id.priceCurrency));
        assertEquals("Tower Bridge", ((TextView) detail.findViewById(R.id.departure)).getText().toString());
        assertEquals(app.getString(R.string.cancel), action().getText().toString());
    }

    @Test
    public void customerAsksToJoinAFoundTrip() {
        final AuthResult driver = driver();
        final int trip = trip(driver, EAST);
        searchTheDriversTrip();
        page.findViewById(R.id.actionViewList).performClick();
        final ListView list = page.findViewById(R.id.listView);
        // Besides the list row, the wait needs the driver's entry in Main.userDtoUpdater before
        // the row is opened.
        await(() -> list.getCount() == 1 && Main.userDtoUpdater.get(driver.id) != null);
        list.performItemClick(null, 0, 0);
        page.findViewById(R.id.actionButton).performClick();
        final View suggest = lastDialog(search.getChildFragmentManager());
        // The suggest dialog starts at the trip's price of 12, shown as 12.0; the customer then
        // offers 10 with a comment.
        assertEquals("12.0", ((TextView) suggest.findViewById(R.id.price)).getText().toString());
        ((TextView) suggest.findViewById(R.id.price)).setText("10");
        ((TextView) suggest.findViewById(R.id.comment)).setText("Two bags");
        suggest.findViewById(R.id.send).performClick();
        // The driver hears of the new participant; the app opens the trip on the Trip tab.
        await(() -> frames.stream().anyMatch(f -> f.contains("likeParticipant") && f.contains("Two bags")));
        await(() -> selectedTab() == Main.FRAGMENT_TRIP);
        final View tripPage = main.objects.get(Main.FRAGMENT_TRIP, Trip.class).requireView();
        await(() -> tripPage.findViewById(R.id.detailPanel).getVisibility() == VISIBLE);
        // A trip I take part in no longer counts as found.
        await(() -> list.getCount() == 0);
        // The joining customer is the second entry of the trip's customer participants, still
        // pending and carrying the offered 10.
        final JsonObject mine = serverTrip(driver, trip).getAsJsonObject("customer").getAsJsonArray("participants").get(1).getAsJsonObject();
        assertEquals("pending", mine.get("status").getAsString());
        assertEquals(10, mine.getAsJsonObject("payment").get("price").getAsInt());
    }

    @Test
    public void customerCreatesATripThroughNewTrip() {
        final AuthResult me = signIn("customer");
        callAs(me, "GET", "user/changeCurrency?currency=1", null);
        openSearch();
        moveTo(51.50809, -0.12804);
        await(() -> text(R.id.searchDeparture).length() > 0);
        action().performClick();
        pick(page.findViewById(R.id.searchArrival), search.getChildFragmentManager(), "King");
        page.findViewById(R.id.actionCreate).performClick();
        final ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        final NewTrip newTrip = Robolectric.buildActivity(NewTrip.class, started.intent).setup().get();
        final TextView price = newTrip.findViewById(R.id.price);
        // Both points came with the intent, so the average price of the route is filled in.
        await(() -> price.getText().length() > 0);
        ((ViewGroup) newTrip.findViewById(R.id.typePaymentContainer)).getChildAt(0).performClick();
        shadowOf(newTrip).clickMenuItem(R.id.save);
        // A successful save finishes NewTrip with RESULT_OK and the created trip in the result
        // intent.
        await(newTrip::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(newTrip).getResultCode());
        final Intent result = shadowOf(newTrip).getResultIntent();
        // NewTrip, not trip(), made this trip, so its cancellation is queued here from the
        // result's id as a customer's trip.
        cancelLater(me, ((TripDto) result.getSerializableExtra("trip")).id, false);
        // Hands the result back to Main as if NewTrip had returned; the suggest panel must then
        // show the same price and the user's USD currency.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        await(() -> page.findViewById(R.id.suggestPanel).getVisibility() == VISIBLE);
        await(() -> text(R.id.price).equals(price.getText().toString()));
        assertEquals("USD", text(R.id.currency));
    }

    @Test
    public void customerAcceptsADriversBet() {
        final AuthResult me = signIn("customer");
        final int trip = createTrip(me, 1);
        final AuthResult driver = driver();
        openSearch();
        final View panel = page.findViewById(R.id.suggestPanel);
        await(() -> panel.getVisibility() == VISIBLE);
        bet(driver, trip);
        // bet() offers 11, and the card shows it with two decimals.
        final View card = betCard(page.findViewById(R.id.suggestListView));
        assertEquals("11.00", ((TextView) card.findViewById(R.id.price)).getText().toString());
        final String left = ((TextView) card.findViewById(R.id.timeLeft)).getText().toString();
        // The pattern accepts 100 to 199 whole seconds, which a freshly placed bet is expected to
        // show.
        assertTrue(left, left.matches("1\\d\\d s left"));
        card.findViewById(R.id.accept).performClick();
        confirm();
        // After confirmation the panel hides and the action becomes cancel; the server then lists
        // this driver on the trip, and the driver's socket hears the accept.
        await(() -> panel.getVisibility() == GONE && action().getText().toString().equals(app.getString(R.string.cancel)));
        assertEquals(driver.id.intValue(), serverTrip(me, trip).getAsJsonObject("driver").get("id").getAsInt());
        await(() -> frames.stream().anyMatch(f -> f.contains("forDriver#actionDriverBet") && f.contains("\"accept\"")));
    }

    @Test
    public void theBetsStopTheirClockWhenThePageIsGone() {
        signIn("customer");
        // java.util.Timer names its threads "Timer-" plus a number by default; taking the set
        // before the launch from the set after keeps only the timers started during the launch.
        final Set<Thread> earlier = timers();
        final ActivityController<Main> controller = launchMain();
        final Set<Thread> clocks = timers();
        clocks.removeAll(earlier);
        assertFalse(clocks.isEmpty());
        // Destroying Main must cancel those timers; a cancelled Timer's thread ends, which the
        // wait checks.
        controller.pause().stop().destroy();
        await(() -> clocks.stream().noneMatch(Thread::isAlive));
    }

    private static Set<Thread> timers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    @Test
    public void priceStepsByTheCurrencysOffset() {
        final AuthResult me = signIn("customer");
        // RUB steps by 50.
        final int trip = createTrip(me, 4);
        openSearch();
        // The trip holds 12. One press of plus adds the currency's step of 50, giving 62 on screen
        // and on the server, and minus brings it back to 12.
        await(() -> text(R.id.price).equals("12.00"));
        assertEquals("RUB", text(R.id.currency));
        page.findViewById(R.id.plus).performClick();
        await(() -> text(R.id.price).equals("62.00"));
        assertEquals(62, serverTrip(me, trip).getAsJsonObject("customer").getAsJsonArray("participants").get(0)
                .getAsJsonObject().getAsJsonObject("payment").get("price").getAsInt());
        page.findViewById(R.id.minus).performClick();
        await(() -> text(R.id.price).equals("12.00"));
    }

    @Test
    public void customerCancelsTheTrip() {
        final AuthResult me = signIn("customer");
        final int trip = createTrip(me, 1);
        openSearch();
        await(() -> page.findViewById(R.id.suggestPanel).getVisibility() == VISIBLE);
        // The cancel button and its confirmation end the trip: the page offers find_trip again and
        // the server reports the trip as canceled.
        page.findViewById(R.id.cancel).performClick();
        confirm();
        await(() -> action().getText().toString().equals(app.getString(R.string.find_trip)) && action().getVisibility() == VISIBLE);
        assertEquals(GONE, page.findViewById(R.id.suggestPanel).getVisibility());
        assertEquals("canceled", serverTrip(me, trip).get("status").getAsString());
    }

    @Test
    public void customerFollowsTheAssignedDriver() {
        final AuthResult me = signIn("customer");
        final int trip = createTrip(me, 1);
        final AuthResult driver = driver();
        // The bet is accepted straight through the API, so the driver is assigned before Main
        // starts.
        callAs(me, "PUT", "trip/customer/actionDriverBet", "{\"bet\":" + bet(driver, trip) + ",\"action\":\"accept\"}");
        driverAt(51.515, -0.129);
        openSearch();
        moveTo(51.50809, -0.12804);
        // Waits until the driver's reported location reaches Main.locationDtoUpdater, so a marker
        // exists to tap.
        await(() -> Main.locationDtoUpdater.get(driver.id) != null);
        // A tap on the driver's marker opens the trip on the Trip tab.
        tapMap(51.515, -0.129);
        assertEquals(Main.FRAGMENT_TRIP, selectedTab());
        assertEquals(VISIBLE, main.objects.get(Main.FRAGMENT_TRIP, Trip.class).requireView().findViewById(R.id.detailPanel).getVisibility());
        main.onChangeFragment(Main.FRAGMENT_SEARCH);
        // Once the driver moves, the marker moves with it: a tap at the old point stays on Search,
        // and a tap at the new point opens the Trip tab.
        driverAt(51.525, -0.125);
        await(() -> Main.locationDtoUpdater.get(driver.id).latitude > 51.52);
        tapMap(51.515, -0.129);
        assertEquals(Main.FRAGMENT_SEARCH, selectedTab());
        tapMap(51.525, -0.125);
        assertEquals(Main.FRAGMENT_TRIP, selectedTab());
        // The driver cancels: the Search page offers a search again.
        main.onChangeFragment(Main.FRAGMENT_SEARCH);
        // The driver cancels the whole trip through the API.
        callAs(driver, "PUT", "trip/driver/statusOfTrip", "{\"trip\":" + trip + ",\"status\":\"canceled\"}");
        await(() -> action().getText().toString().equals(app.getString(R.string.find_trip)));
    }
}
