/*
 * Signs a user in through AppTest, opens Main and taps drawer items, then checks both the app's
 * state and the server's copy of the user. Logging out clears the session and socket and sends the
 * app back through Splash to Authentication; switching role restarts Main with the driver pages;
 * the currency dialog stores the chosen currency on the server; support sends a message that shows
 * in the server log and then closes its screen.
 */
package com.mitato.vamos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.mitato.vamos.AppTest;
import com.mitato.vamos.R;
import com.mitato.vamos.fragment.main.Profile;
import com.mitato.vamos.fragment.main.Search;
import com.mitato.vamos.fragment.main.Trip;
import com.mitato.vamos.main.Session;
import com.mitato.vamos.model.input.AuthResult;
import com.mitato.vamos.model.input.CurrencyDto;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

public class DrawerTest extends AppTest {

    /**
     * Taps a drawer item, as the NavigationView does for a touch on its row.
     */
    private static void tap(Main main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /**
     * The user as the server now holds it.
     */
    private static JsonObject stored(AuthResult user) {
        // Fetched with the user's own credentials through callAs, so it throws AssertionError once
        // the server rejects that session, which the log-out test relies on.
        return callAs(user, "GET", "user/get?sf=true&id=" + user.id, null).getAsJsonObject();
    }

    @Test
    public void logOutReturnsToTheSignInScreen() {
        final AuthResult user = signIn("customer");
        final Main main = launchMain().get();
        // performIdentifierAction runs the same selection handler a touch on the row would,
        // without needing the drawer open.
        tap(main, R.id.exit);
        await(main::isFinishing);
        // Log-out clears the stored session and drops the socket reference.
        assertFalse(Session.checkSession(app));
        assertNull(main.webSocket);
        // After log-out the server answers this user's old session with an error.
        assertThrows(AssertionError.class, () -> stored(user));

        final Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
        final Splash next = Robolectric.buildActivity(Splash.class, splash).setup().get();
        // Splash, finding no session now, goes on to Authentication.
        assertEquals(Authentication.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchingRoleRebuildsMainForTheOtherRole() {
        final AuthResult user = signIn("customer");
        final Main main = launchMain().get();
        tap(main, R.id.role);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The role dialog names the current role, customer, in its description.
        assertEquals(main.getString(R.string.dialog_change_role_description, main.getString(R.string.profile_role_customer)),
                ((TextView) dialog.findViewById(R.id.role)).getText().toString());
        // Choosing driver changes the role on the server and in Session, then finishes Main so it
        // can be rebuilt.
        dialog.findViewById(R.id.driver).performClick();
        await(main::isFinishing);
        assertEquals("driver", Session.role);
        assertEquals("driver", stored(user).get("role").getAsString());

        final Intent splash = shadowOf(main).getNextStartedActivity();
        final Splash next = Robolectric.buildActivity(Splash.class, splash).setup().get();
        final Main driver = Robolectric.buildActivity(Main.class, shadowOf(next).getNextStartedActivity()).setup().get();
        await(() -> driver.webSocket != null && driver.webSocket.isOpen());
        // The rebuilt Main holds the driver variants in its objects for the search and trip pages.
        assertTrue(driver.objects.get(Main.FRAGMENT_SEARCH) instanceof Search.Driver);
        assertTrue(driver.objects.get(Main.FRAGMENT_TRIP) instanceof Trip.Driver);
    }

    @Test
    public void theChosenCurrencyIsStored() {
        final AuthResult user = signIn("customer");
        final Main main = launchMain().get();
        tap(main, R.id.currency);
        final AtomicReference<View> dialog = new AtomicReference<>();
        // The currency dialog is a fragment recognised by its action button, polled until its view
        // exists.
        await(() -> {
            for (Fragment fragment : main.getSupportFragmentManager().getFragments())
                if (fragment.getView() != null && fragment.getView().findViewById(R.id.action) != null)
                    dialog.set(fragment.getView());
            return dialog.get() != null;
        });
        // The spinner is the first child placed in the dialog's container; its adapter is set only
        // once the currencies arrive, hence the wait.
        final Spinner spinner = (Spinner) ((FrameLayout) dialog.get().findViewById(R.id.container)).getChildAt(0);
        await(() -> spinner.getAdapter() != null);
        spinner.setSelection(2);
        // The same instance read back lets the wait below compare it by reference with
        // Profile.getCurrency().
        final CurrencyDto chosen = (CurrencyDto) spinner.getSelectedItem();
        dialog.get().findViewById(R.id.action).performClick();
        await(() -> Profile.getCurrency() == chosen);
        // Saving dismisses the dialog as well as storing the currency on the server.
        assertFalse(dialog.get().isAttachedToWindow());
        assertEquals(chosen.code, stored(user).getAsJsonObject("currency").get("code").getAsString());
    }

    @Test
    public void supportSendsTheMessageAndCloses() {
        final int id = signIn("driver").id;
        final Main main = launchMain().get();
        tap(main, R.id.support);
        final Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Support.class.getName(), intent.getComponent().getClassName());
        final Support support = Robolectric.buildActivity(Support.class, intent).setup().get();

        ((Spinner) support.findViewById(R.id.type)).setSelection(1);
        ((EditText) support.findViewById(R.id.text)).setText("More radio stations, please");
        // Sending shows a toast at once and a thank-you once the server answers.
        shadowOf(support).clickMenuItem(R.id.send);
        assertEquals("Sending...", ShadowToast.getTextOfLatestToast());
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("Thank you!"));
        // The server logs each support message with the sender's id, the type and the text;
        // selection 1 of the type spinner appears as suggest.
        assertTrue(server.log().stream().anyMatch(line -> line.endsWith("from user " + id + " (suggest): More radio stations, please")));
        // Advancing the main looper's clock by a second runs the delayed close of Support.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(support.isFinishing());
    }
}
