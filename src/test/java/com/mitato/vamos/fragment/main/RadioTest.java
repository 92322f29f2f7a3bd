/*
 * Tests the Radio page and RadioService. openStations signs a customer in, switches Main's bottom
 * navigation to the radio fragment and waits for four station rows. play taps a row, takes the
 * intent the page tried to start, and registers media for that station's stream. Each test then
 * starts RadioService by hand with that intent through a ServiceController. players records every
 * shadow player created after openStations, so index 0 is the first stream the test plays.
 */
package com.mitato.vamos.fragment.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mitato.vamos.AppTest;
import com.mitato.vamos.R;
import com.mitato.vamos.activity.Main;
import com.mitato.vamos.model.input.RadioDto;
import com.mitato.vamos.service.RadioService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class RadioTest extends AppTest {
    /**
     * Filled by the create listener that openStations installs, in the order players are created.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Set by openStations; holds the Radio fragment's view.
     */
    private View page;

    /**
     * The Radio page of a new user's Main, its stations listed.
     */
    private ListView openStations() {
        signIn("customer");
        final Main main = launchMain().get();
        // The fragment is looked up only after its tab is selected.
        main.objects.get(R.id.bnv, BottomNavigationView.class).setSelectedItemId(Main.FRAGMENT_RADIO);
        page = main.objects.get(Main.FRAGMENT_RADIO, Radio.class).requireView();
        final ListView list = page.findViewById(R.id.listView);
        await(() -> list.getChildCount() == 4);
        // Installed after the list has loaded, so only players made by the test's own playback are
        // recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return list;
    }

    /**
     * Taps play on the row of the named station and hands the service the intent the page sent,
     * its stream known to the player as a real one would be.
     */
    private Intent play(ListView list, String station) {
        // Clicks the action of every row whose name matches the station.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(station))
                list.getChildAt(i).findViewById(R.id.action).performClick();
        // The page's start request is only recorded by Robolectric, not run, so the tests start
        // the service themselves.
        final Intent intent = shadowOf(app).getNextStartedService();
        final RadioDto radioDto = (RadioDto) intent.getSerializableExtra("radioDto");
        assertEquals(station, radioDto.name);
        // 60000 ms of duration with a 500 ms preparation delay, which is why the tests idle 1000
        // ms before expecting STARTED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(radioDto.thread), new ShadowMediaPlayer.MediaInfo(60000, 500));
        return intent;
    }

    private String saved() {
        // Returns an empty string when nothing is stored under the last-start key.
        return app.getSharedPreferences(Radio.class.getName(), Context.MODE_PRIVATE).getString(Radio.Panel.LAST_START_DTO, "");
    }

    private static void idle(int millis) {
        // idleFor also moves the looper clock forward, which lets the 500 ms preparation delay
        // complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aPickedStationPlaysUntilStoppedFromTheNotification() {
        final ListView list = openStations();
        ((EditText) page.findViewById(R.id.searchText)).setText("rock");
        // The "rock" filter leaves a single row.
        await(() -> list.getChildCount() == 1);
        final Intent intent = play(list, "Road Rock");
        final RadioDto station = (RadioDto) intent.getSerializableExtra("radioDto");
        // Start flags 0 and start id 1.
        final ServiceController<RadioService> service = Robolectric.buildService(RadioService.class, intent).create().startCommand(0, 1);
        idle(1000);

        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(station.thread), players.get(0).getDataSource());
        assertEquals(State.STARTED, players.get(0).getState());
        final Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Inflates the notification's remote layout so its stop button can be clicked like a real
        // one.
        final View shown = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("Road Rock", ((TextView) shown.findViewById(R.id.title)).getText().toString());
        assertTrue(saved().contains("Road Rock"));

        shown.findViewById(R.id.stopAction).performClick();
        idle(100);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(RadioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(State.END, players.get(0).getState());
        // Once the service is destroyed, the saved station is cleared.
        assertEquals("", saved());
        // After stopping, the row's action button is tagged with its adapter item again.
        assertEquals(list.getChildAt(0).findViewById(R.id.action).getTag(), list.getAdapter().getItem(0));
    }

    @Test
    public void anotherStationReplacesOneStillOpeningItsStream() {
        final ListView list = openStations();
        final ServiceController<RadioService> service = Robolectric.buildService(RadioService.class, play(list, "City Jazz")).create().startCommand(0, 1);
        // Tapped again before the first stream is ready; on a device stop() then only reports an error.
        players.get(0).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // A second start with start id 2 arrives while the first stream is still within its 500 ms
        // preparation.
        service.withIntent(play(list, "Morning News")).startCommand(0, 2);
        idle(1000);

        assertEquals(2, players.size());
        assertEquals(State.END, players.get(0).getState());
        assertEquals(State.STARTED, players.get(1).getState());
        // Switching stations leaves the service running.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }
}
