/*
 * Drives the Settings screen under Robolectric against the test server as a signed-in user would,
 * opening it from Main's drawer and clicking through its Privacy and Security pages and the
 * dialogs they open. Each test calls signIn before any helper here, because launchSettings starts
 * from Main for that user. Pages are found by class among the activity's fragments, and dialogs by
 * a view id they hold, among a page's child fragments. Results are checked on screen, through
 * toasts and whether a dialog is still attached, and on the server, by reading the user or the
 * contacts back with callAs.
 */
package com.mitato.vamos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mitato.vamos.AppTest;
import com.mitato.vamos.R;
import com.mitato.vamos.model.input.AuthResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

public class SettingsTest extends AppTest {

    /**
     * Settings as the drawer's "settings" item opens it for the signed-in user.
     */
    private ActivityController<Settings> launchSettings() {
        // Settings is not built directly: the drawer item makes Main start it, and the intent Main
        // recorded is reused, so Settings gets exactly what Main put in it.
        final Main main = launchMain().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.settings, 0);
        final Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails here if the settings item starts some other activity, before that intent is handed
        // to Settings.
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its pages have views
        // when the tests look them up.
        return Robolectric.buildActivity(Settings.class, intent).setup();
    }

    private Settings openSettings() {
        return launchSettings().get();
    }

    /**
     * Returns the first fragment of the given class. It throws instead of returning null, so a
     * missing page fails with the wanted type named rather than with a later NullPointerException.
     */
    private static <T extends Fragment> T page(Settings settings, Class<T> type) {
        for (Fragment fragment : settings.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return type.cast(fragment);
        throw new AssertionError("No page " + type);
    }

    /**
     * The view of the dialog fragment that holds the given view id, waited for.
     */
    private static View dialog(FragmentManager fm, int id) {
        // The lambda cannot assign a local variable, so the found view is passed out through this
        // holder.
        final AtomicReference<View> view = new AtomicReference<>();
        await(() -> {
            // Each poll scans every fragment again; if several views hold the id, the last one
            // scanned wins.
            for (Fragment fragment : fm.getFragments())
                if (fragment.getView() != null && fragment.getView().findViewById(id) != null)
                    view.set(fragment.getView());
            return view.get() != null;
        });
        return view.get();
    }

    /**
     * The user as the server now holds it.
     */
    private static JsonObject stored(AuthResult user) {
        // Reads the user back from the server with the user's own credentials, with the id in the
        // query, and takes the answer as a JSON object.
        return callAs(user, "GET", "user/get?sf=true&id=" + user.id, null).getAsJsonObject();
    }

    @Test
    public void anEmailIsChangedWithTheCodeSentToIt() {
        final AuthResult user = signIn("customer");
        final Fragment privacy = page(openSettings(), Settings.Item.Privacy.class);
        final View view = privacy.requireView();
        final EditText tel = view.findViewById(R.id.tel_value);
        // The page has loaded the user once the phone field shows a number starting with +7555.
        // Only then is the email typed.
        await(() -> tel.getText().toString().startsWith("+7555"));

        ((EditText) view.findViewById(R.id.email_value)).setText("Rider@Example.org ");
        // The address is typed with capitals and a trailing space, but the code is looked up under
        // the lower-cased, trimmed address. The request therefore has to carry it normalised.
        view.findViewById(R.id.email_save).performClick();
        final View dialog = dialog(privacy.getChildFragmentManager(), R.id.done);
        final int code = Integer.parseInt(server.lastCode("rider@example.org"));
        final TextView codeView = dialog.findViewById(R.id.code);
        // A wrong code that still has six digits: 123456 becomes 123457, and 999999 wraps to
        // 100000 instead of becoming a seven-digit 1000000.
        codeView.setText(String.valueOf(code == 999999 ? 100000 : code + 1));
        dialog.findViewById(R.id.done).performClick();
        // This toast is read right after the click, with no wait; the server's "Wrong code" answer
        // comes later and is awaited.
        assertEquals("Input code...", ShadowToast.getTextOfLatestToast());
        await(() -> "Wrong code".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code leaves the dialog open, so the user can type the code again.
        assertTrue(dialog.isAttachedToWindow());

        codeView.setText(String.valueOf(code));
        dialog.findViewById(R.id.done).performClick();
        await(() -> "OK".equals(ShadowToast.getTextOfLatestToast()));
        // The right code closes the dialog, and the server now stores the normalised address.
        assertFalse(dialog.isAttachedToWindow());
        assertEquals("rider@example.org", stored(user).get("email").getAsString());
    }

    @Test
    public void theEyeHidesTheEmail() {
        final AuthResult user = signIn("driver");
        final View view = page(openSettings(), Settings.Item.Privacy.class).requireView();
        final EditText tel = view.findViewById(R.id.tel_value);
        // Waits until the page has filled in the user's data before it touches the eye.
        await(() -> tel.getText().length() > 0);
        final ImageView eye = view.findViewById(R.id.email_hide_icon);
        eye.performClick();
        // The icon changes at once, before the server has answered.
        assertEquals(R.drawable.ic_gray_eye_off, shadowOf(eye.getDrawable()).getCreatedFromResId());
        // The hidden flag reaches the server later, so it is polled. The telephone flag stays
        // false, so only the email is hidden.
        await(() -> stored(user).get("h_email").getAsBoolean());
        assertFalse(stored(user).get("h_telephone").getAsBoolean());
    }

    @Test
    public void securityContactsAreListedAddedAndDeleted() {
        final AuthResult user = signIn("customer");
        // One contact is stored before Settings opens, so the list starts with a row already in
        // it.
        callAs(user, "POST", "user/securityTrip", "{\"name\":\"Dad\",\"email\":\"dad@example.org\"}");
        // The pager is moved to its second item before the Security page is looked up and its list
        // is read.
        final Settings settings = openSettings();
        ((ViewPager) settings.findViewById(R.id.viewPager)).setCurrentItem(1);
        final Fragment security = page(settings, Settings.Item.Security.class);
        final ListView list = (ListView) security.requireView();
        // Two rows: the stored contact and the footer that adds one.
        await(() -> list.getAdapter().getCount() == 2);
        // The footer is the last adapter row. Passing a null convertView makes the adapter build a
        // fresh view to read and click.
        final View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals(settings.getString(R.string.add_contact), ((TextView) footer).getText().toString());
        footer.performClick();

        final View dialog = dialog(security.getChildFragmentManager(), R.id.add);
        // With the form still empty, the name is checked first.
        dialog.findViewById(R.id.add).performClick();
        assertEquals("Incorrect name!", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.name)).setText("Mum");
        ((EditText) dialog.findViewById(R.id.email)).setText("mum@home");
        // The name is set now, so the email is checked and "mum@home" is turned down.
        dialog.findViewById(R.id.add).performClick();
        assertEquals("Incorrect email!", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.email)).setText("mum@example.org");
        dialog.findViewById(R.id.add).performClick();
        // The list grows to three rows once the server has added the contact, and the dialog has
        // closed.
        await(() -> list.getAdapter().getCount() == 3);
        assertFalse(dialog.isAttachedToWindow());
        // The new contact sits at position 1, after the stored one at 0 and before the footer.
        assertEquals("mum@example.org", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.contact)).getText().toString());

        final View row = list.getAdapter().getView(0, null, list);
        assertEquals("Dad", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // Deleting the first row removes "Dad". The server then holds only "Mum".
        row.findViewById(R.id.delete).performClick();
        await(() -> list.getAdapter().getCount() == 2);
        final JsonArray contacts = callAs(user, "GET", "user/securityTrip", null).getAsJsonArray();
        assertEquals(1, contacts.size());
        assertEquals("Mum", contacts.get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void dialogsOpenWhenSettingsIsRecreatedClose() {
        signIn("customer");
        final ActivityController<Settings> controller = launchSettings();
        // Email is saved from Privacy and a contact is added from Security, so both pages have a
        // dialog open when the activity is recreated.
        final View privacy = page(controller.get(), Settings.Item.Privacy.class).requireView();
        ((EditText) privacy.findViewById(R.id.email_value)).setText("rider@example.org");
        privacy.findViewById(R.id.email_save).performClick();
        dialog(page(controller.get(), Settings.Item.Privacy.class).getChildFragmentManager(), R.id.done);
        final Fragment security = page(controller.get(), Settings.Item.Security.class);
        final ListView list = (ListView) security.requireView();
        // A count of one means only the footer, since this user has no contacts. Row 0 is
        // therefore the add row.
        await(() -> list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).performClick();
        dialog(security.getChildFragmentManager(), R.id.add);

        // A rotation: the code dialog cannot be built again and closes; the contact dialog comes
        // back empty and goes on back.
        controller.recreate();
        // After recreate the pages are new fragments, so they are looked up again rather than
        // reusing the earlier references.
        final FragmentManager privacyDialogs = page(controller.get(), Settings.Item.Privacy.class).getChildFragmentManager();
        await(() -> privacyDialogs.getFragments().stream().noneMatch(f -> f instanceof DialogFragment));
        final FragmentManager securityDialogs = page(controller.get(), Settings.Item.Security.class).getChildFragmentManager();
        ((DialogFragment) securityDialogs.getFragments().stream().filter(f -> f instanceof DialogFragment).findFirst().get())
                .requireDialog().onBackPressed();
        // Pressing back on the restored contact dialog dismisses it, leaving no DialogFragment on
        // the Security page.
        await(() -> securityDialogs.getFragments().stream().noneMatch(f -> f instanceof DialogFragment));
    }
}
