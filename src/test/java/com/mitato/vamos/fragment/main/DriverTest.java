/*
 * Tests the driver's search page under Robolectric with native graphics. Each test first calls
 * onDuty, which signs a driver in, launches Main, feeds it a GPS fix and waits until the page
 * reports the search is on. Customers made by newUser then post trips through callAs using trip,
 * each placed a chosen latitude offset from the driver. The tests poll with await until a marker
 * appears at that trip's pickup in the page's cluster manager. The fields lat, lon, me, main and
 * driver are shared between onDuty and the helpers, so view, text, marker and tap only work after
 * onDuty has run.
 */
package com.mitato.vamos.fragment.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mitato.vamos.AppTest;
import com.mitato.vamos.R;
import com.mitato.vamos.activity.Main;
import com.mitato.vamos.dialog.NotificationTripAction;
import com.mitato.vamos.dialog.NotificationVehicleCreate;
import com.mitato.vamos.model.input.AuthResult;
import com.mitato.vamos.model.input.TripDto;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * J17-J20: the driver's search page against customers of the server stand-in, who act through its
 * HTTP API as their own phones would.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DriverTest extends AppTest {
    /**
     * Static, so it survives the fresh instance JUnit makes for each test and gives every test a
     * different longitude.
     */
    private static int spot = 0;
    /**
     * Counts MediaPlayer instances created, which the tests read as the number of new-request
     * sounds played; the assertions expect exact totals such as 1, then 2.
     */
    private final AtomicInteger sounds = new AtomicInteger();
    /**
     * The driver's position for the current test; every trip pickup and the simulated GPS fix are
     * derived from it.
     */
    private double lat, lon;
    private AuthResult me;
    private Main main;
    private Search.Driver driver;

    /**
     * Runs before each test: counts created players and moves the driver one degree east of the
     * previous test, so the first test sits at 48,10 and the second at 48,11.
     */
    @Before
    public void countSounds() {
        // Answers every data source with zero-length media, so any sound the app plays can be set
        // up without registering it first.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(0, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.incrementAndGet());
        // Each test drives at a place of its own, away from the trips other tests leave open.
        lat = 48;
        lon = 10 + spot++;
    }

    @Test
    public void onDutyTheRequestsAroundMeComeAsPriceMarkers() {
        onDuty(false);
        assertEquals(app.getString(R.string.search_radius, 1), text(R.id.searchRadiusTitle));
        assertEquals(app.getColor(R.color.color_status_green), ((TextView) view(R.id.headStatusText)).getCurrentTextColor());

        // 0.005 degrees of latitude is about 0.56 km north, inside the starting 1 km radius, so
        // its marker appears and exactly one sound plays.
        final int near = trip(newUser(), 0.005, null);
        await(() -> marker(near) != null);
        assertEquals(lat + 0.005, marker(near).getPosition().latitude, 1e-4);
        assertEquals(1, sounds.get());

        // 3 km away: outside 1 km, inside the 5 km preset.
        final int far = trip(newUser(), 0.027, null);
        ((ViewGroup) view(R.id.buttonContainer)).getChildAt(2).performClick();
        // Either condition is accepted: the far marker may be drawn inside a cluster, but two
        // items in the algorithm still prove both requests were loaded.
        await(() -> marker(far) != null || driver.clusterManager.getAlgorithm().getItems().size() == 2);
        assertEquals(app.getString(R.string.search_radius, 5), text(R.id.searchRadiusTitle));
        assertEquals(2, sounds.get());

        // The socket drops: the search is off and the map empty until it is back (tasks run one at a time to see it).
        main.webSocket.disconnect();
        // A plain await could miss the short off state before the socket reconnects, so this loop
        // runs one main-looper task at a time with a 20 second deadline.
        final long end = System.currentTimeMillis() + 20000;
        while (!app.getString(R.string.search_off).equals(text(R.id.headStatusText))) {
            assertTrue(System.currentTimeMillis() < end);
            if (!shadowOf(android.os.Looper.getMainLooper()).isIdle()) {
                shadowOf(android.os.Looper.getMainLooper()).runOneTask();
            }
        }
        // While the search is off, the cluster manager holds no requests at all.
        assertTrue(driver.clusterManager.getAlgorithm().getItems().isEmpty());
        // After reconnecting, the search turns back on and reloads the near request.
        await(() -> app.getString(R.string.search_on).equals(text(R.id.headStatusText)) && marker(near) != null);
    }

    @Test
    public void theRadiusEditorKeepsTheRadiusFrom1To50Km() {
        onDuty(false);
        view(R.id.edit).performClick();
        idle(0);
        final View editor = view(R.id.radiusEditor);
        assertEquals(View.VISIBLE, editor.getVisibility());
        assertEquals(View.GONE, view(R.id.buttonContainer).getVisibility());
        // Pressing at the right edge sets 50 km and pressing at x 0 sets 1 km, so the slider's
        // range is 1 to 50.
        slide(editor, editor.getWidth() - 1);
        assertEquals(app.getString(R.string.search_radius, 50), text(R.id.searchRadiusTitle));
        slide(editor, 0);
        assertEquals(app.getString(R.string.search_radius, 1), text(R.id.searchRadiusTitle));
    }

    @Test
    public void theSoundOfNewRequestsCanBeMuted() {
        onDuty(false);
        // Toggling the first toolbar item mutes the sound, and its icon switches to the
        // notification-off drawable.
        tapMenuItem();
        assertEquals(R.drawable.ic_white_notification_off, shadowOf(menu().getItem(0).getIcon()).getCreatedFromResId());
        final int muted = trip(newUser(), 0.002, null);
        await(() -> marker(muted) != null);
        // A marker is shown but no player was created, which proves the request arrived silently.
        assertEquals(0, sounds.get());

        tapMenuItem();
        // A negative offset puts this pickup south of the driver, at a spot different from the
        // muted trip's.
        final int loud = trip(newUser(), -0.002, null);
        await(() -> marker(loud) != null);
        assertEquals(1, sounds.get());
    }

    @Test
    public void aBidOnARequestCountsItsTimeInThePendingStrip() {
        onDuty(true);
        final int trip = trip(newUser(), 0.003, null);
        await(() -> marker(trip) != null);
        tap(marker(trip));
        assertEquals(View.VISIBLE, view(R.id.detailPanel).getVisibility());
        // The trip's price of 7 is shown with two decimals, and the name is the one newUser gives
        // every customer.
        assertEquals("7.00", text(R.id.paymentPrice));
        assertEquals("Ann", text(R.id.detailCustomerName));

        view(R.id.suggestPrice).performClick();
        final android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        final EditText price = dialog.findViewById(R.id.price);
        // The suggestion dialog starts with the trip's price in float form.
        assertEquals("7.0", price.getText().toString());
        price.setText("9.5");
        dialog.findViewById(R.id.suggestButton).performClick();
        await(() -> ((ViewGroup) view(R.id.pendingListView)).getChildCount() == 1);
        assertEquals(View.VISIBLE, view(R.id.pendingPanel).getVisibility());
        // The bid the page stores for this driver carries the typed 9.5 exactly (zero tolerance).
        assertEquals(9.5F, Main.tripDtoUpdater.get(trip).driver.findChunkById(me.id).price, 0);
        // Once the bid is placed, the detail panel closes.
        await(() -> view(R.id.detailPanel).getVisibility() == View.GONE);
        ((ViewGroup) view(R.id.pendingListView)).getChildAt(0).performClick();
        // Tapping the pending row opens a dialog naming the customer.
        await(() -> "Ann".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.name)).getText().toString()));
        ShadowDialog.getLatestDialog().dismiss();

        // A scheduled trip is not counted down: an explanation is shown instead.
        final int later = trip(newUser(), -0.003, (int) (System.currentTimeMillis() / 1000) + 7200);
        await(() -> marker(later) != null);
        tap(marker(later));
        view(R.id.acceptPrice).performClick();
        // The dialog is awaited together with the stored bid so the explanation is read only after
        // the bid is known.
        await(() -> Main.tripDtoUpdater.get(later).driver.findChunkById(me.id) != null && ShadowDialog.getLatestDialog().isShowing());
        final View info = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.container)).getChildAt(0);
        assertTrue(((TextView) info).getText().length() > 0);
        // The scheduled bid adds no second row to the pending strip.
        assertEquals(1, ((ViewGroup) view(R.id.pendingListView)).getChildCount());
    }

    @Test
    public void aBidIsRefusedWithoutAVehicleOrWithAnActiveTripAndAMistypedPriceSendsNothing() {
        onDuty(false);
        final int trip = trip(newUser(), 0.003, null);
        await(() -> marker(trip) != null);
        tap(marker(trip));
        view(R.id.acceptPrice).performClick();
        // With no vehicle, accepting opens the vehicle-creation dialog instead of bidding.
        await(() -> ShadowDialog.getLatestDialog() instanceof NotificationVehicleCreate);

        addVehicle();
        view(R.id.suggestPrice).performClick();
        final android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.price)).setText("7,5");
        dialog.findViewById(R.id.suggestButton).performClick();
        // A price with a comma still closes the dialog.
        assertFalse(dialog.isShowing());
        idle(500);
        // Even after half a second, no bid from this driver reaches the trip, and the pending
        // strip stays empty.
        assertNull(Main.tripDtoUpdater.get(trip).driver.findChunkById(me.id));
        assertEquals(0, ((ViewGroup) view(R.id.pendingListView)).getChildCount());

        // My own trip as its driver makes me busy.
        callAs(me, "GET", "user/changeCurrency?currency=1", null);
        // The driver's own trip, created through the API, leaves them with an active trip, so
        // accepting now opens the trip-action dialog.
        callAs(me, "POST", "trip/create", "{\"lat_from\":1,\"lon_from\":1,\"lat_to\":1.1,\"lon_to\":1.1,\"price\":1}");
        view(R.id.acceptPrice).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof NotificationTripAction);
    }

    @Test
    public void aTripIBidOnShowsTheRouteToItsPickup() {
        onDuty(true);
        final int trip = trip(newUser(), 0.004, null);
        await(() -> marker(trip) != null);
        tap(marker(trip));
        view(R.id.acceptPrice).performClick();
        await(() -> Main.tripDtoUpdater.get(trip).driver.findChunkById(me.id) != null);
        final View overlay = view(R.id.mapOverlayView);
        // Before the marker is tapped again, the overlay has no drawn pixel.
        assertEquals(0, painted(overlay));

        tap(marker(trip));
        // Tapping the marker of a trip already bid on draws the route on the overlay.
        await(() -> painted(overlay) > 0);
    }

    @Test
    public void theMapKeepsOnlyRequestsStillOpenToMe() {
        onDuty(true);
        final AuthResult canceling = newUser(), taken = newUser(), refusing = newUser();
        // Three requests: a is canceled by its customer, b goes to another driver, and c gets this
        // driver's bid, which its customer refuses.
        final int a = trip(canceling, 0.007, null), b = trip(taken, -0.007, null), c = trip(refusing, 0, null);
        await(() -> marker(a) != null && marker(b) != null && marker(c) != null);
        tap(marker(c));
        view(R.id.acceptPrice).performClick();
        await(() -> ((ViewGroup) view(R.id.pendingListView)).getChildCount() == 1);

        callAs(canceling, "PUT", "trip/statusOfParticipant", "{\"trip\":" + a + ",\"status\":\"canceled_c\"}");
        await(() -> marker(a) == null);

        final AuthResult other = newUser();
        // The other user becomes a driver with a vehicle, bids 5 on b, and b's customer accepts
        // that bet, which takes b off this map.
        callAs(other, "GET", "user/changeRole?role=driver", null);
        callAs(other, "POST", "vehicle/create", "{\"root\":1,\"color\":\"ffffff\"}");
        final int bet = callAs(other, "PUT", "trip/driver/addBet", "{\"tripId\":" + b + ",\"price\":5}").getAsJsonObject().get("id").getAsInt();
        callAs(taken, "PUT", "trip/customer/actionDriverBet", "{\"bet\":" + bet + ",\"action\":\"accept\"}");
        await(() -> marker(b) == null);

        // The bet's id is read from this driver's bid so the customer can refuse it.
        final TripDto.Participant.Driver mine = Main.tripDtoUpdater.get(c).driver.findChunkById(me.id);
        callAs(refusing, "PUT", "trip/customer/actionDriverBet", "{\"bet\":" + mine.id + ",\"action\":\"cancel\"}");
        // Once the bid is refused, the request and the pending panel both disappear.
        await(() -> marker(c) == null && view(R.id.pendingPanel).getVisibility() == View.GONE);

        // I bid again from my other phone: the next search shows the request once more.
        callAs(me, "PUT", "trip/driver/addBet", "{\"tripId\":" + c + ",\"price\":6}");
        ((ViewGroup) view(R.id.buttonContainer)).getChildAt(0).performClick();
        // Clicking the first radius preset runs a new search, which picks the request up again.
        await(() -> marker(c) != null);
    }

    /**
     * Signs a driver in, opens Main, gives it a first location fix and waits for the search to run.
     */
    private void onDuty(final boolean withVehicle) {
        // The session is stored in me before Main launches; addVehicle and callAs(me, ...) depend
        // on it.
        me = signIn("driver");
        if (withVehicle) {
            addVehicle();
        }
        main = launchMain().get();
        // driver is the search fragment that the view, text, marker and tap helpers all read from.
        driver = main.getFragment(Search.Driver.class);
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        // The fix is given through the shadow LocationManager at this test's lat and lon.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Both the radius panel and the status text must be ready, since tests click presets and
        // read the radius title right away.
        await(() -> view(R.id.radiusPanel).getVisibility() == View.VISIBLE
                && app.getString(R.string.search_on).equals(text(R.id.headStatusText)));
    }

    private void addVehicle() {
        callAs(me, "POST", "vehicle/create", "{\"root\":1,\"color\":\"ffffff\"}");
    }

    /**
     * A trip of the customer from dLat north of me to 5 km east, at price 7; its id.
     */
    private int trip(final AuthResult customer, final double dLat, final Integer departure) {
        // Every field except the pickup latitude and the departure is the same for all trips.
        final JsonObject body = new JsonObject();
        body.addProperty("lat_from", lat + dLat);
        body.addProperty("lon_from", lon);
        body.addProperty("text_from", "Home");
        body.addProperty("lat_to", lat);
        body.addProperty("lon_to", lon + 0.07);
        body.addProperty("text_to", "Work");
        body.addProperty("price", 7);
        body.addProperty("payment", "cash");
        body.addProperty("type", "city");
        // A null departure is written as JSON null, giving an unscheduled trip.
        body.addProperty("departure", departure);
        // The id comes from the create response; tests use it to look the trip up in
        // Main.tripDtoUpdater.
        return callAs(customer, "POST", "trip/create", body.toString()).getAsJsonObject().get("id").getAsInt();
    }

    /**
     * The map's marker of the trip, or null.
     */
    private Marker marker(final int tripId) {
        // The page knows the trip only once it appears in tripDtoUpdater; until then there can be
        // no marker.
        final TripDto trip = Main.tripDtoUpdater.get(tripId);
        if (trip == null) {
            return null;
        }
        // Markers are matched by the position of the customer's main pickup, to within 1e-5
        // degrees.
        final TripDto.Participant.Customer.Location.Point pickup = trip.customer.findMainChunk().location.departure;
        for (final Marker marker : driver.clusterManager.getMarkerCollection().getMarkers()) {
            if (Math.abs(marker.getPosition().latitude - pickup.latitude) < 1e-5 && Math.abs(marker.getPosition().longitude - pickup.longitude) < 1e-5) {
                return marker;
            }
        }
        // Returns null too when the trip's marker is merged into a cluster marker.
        return null;
    }

    private void tap(final Marker marker) {
        // Projects the marker to screen pixels and sends a down and up there, then runs the looper
        // so the map's click handling finishes.
        final Point point = driver.googleMap.getProjection().toScreenLocation(marker.getPosition());
        final View mapView = view(R.id.mapView);
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point.x, point.y, 0));
        idle(0);
    }

    private void slide(final View seekBar, final float x) {
        // Presses at mid-height; the up event's time is 10 ms after the down.
        final float y = seekBar.getHeight() / 2F;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
    }

    private android.view.Menu menu() {
        return ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    private void tapMenuItem() {
        // Acts on the first toolbar item as if it were tapped.
        menu().performIdentifierAction(menu().getItem(0).getItemId(), 0);
    }

    /**
     * Counts non-transparent pixels on a 2-pixel grid (a 100 by 100 view samples 2500 points); 0
     * means nothing was drawn.
     */
    private static int painted(final View view) {
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x += 2) {
            for (int y = 0; y < bitmap.getHeight(); y += 2) {
                count += bitmap.getPixel(x, y) != 0 ? 1 : 0;
            }
        }
        return count;
    }

    private View view(final int id) {
        // requireView throws if the fragment has no view yet.
        return driver.requireView().findViewById(id);
    }

    private String text(final int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Runs the main looper at least once, then again until the given wall-clock time has passed;
     * idle(0) runs it exactly once.
     */
    private static void idle(final long millis) {
        final long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(android.os.Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
    }

    /**
     * A new user of another phone, named Ann, who pays in dollars.
     */
    private static AuthResult newUser() {
        final AuthResult nobody = new AuthResult();
        nobody.session = "";
        final String phone = newPhone(1);
        // Requests a login code, reads it back through server.lastCode and trades it for a
        // session.
        callAs(nobody, "GET", "auth/request?login=" + phone, null);
        final AuthResult user = new Gson().fromJson(callAs(nobody, "GET", "auth/request?login=" + phone + "&code=" + server.lastCode(phone), null), AuthResult.class);
        callAs(user, "GET", "user/changeCurrency?currency=1", null);
        callAs(user, "GET", "user/changeName?name=Ann", null);
        return user;
    }
}
