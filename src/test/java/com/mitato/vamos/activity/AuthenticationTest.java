/*
 * Drives sign-in against the server started by AppTest. Splash forwards to Authentication when no
 * session is stored; a country must be chosen and the phone must be valid before the server's code
 * is typed into a dialog. A wrong code keeps the dialog open, the right one stores the session and
 * leads through Splash to Main on its search page. Also checks the missing-country toast and the
 * privacy-policy link.
 */
package com.mitato.vamos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mitato.vamos.AppTest;
import com.mitato.vamos.R;
import com.mitato.vamos.fragment.main.Search;
import com.mitato.vamos.main.Session;
import com.mitato.vamos.model.input.CountryDto;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AuthenticationTest extends AppTest {

    /**
     * The code dialog is found as whichever fragment's view holds the code field; null until that
     * view exists, which lets await poll it.
     */
    private static View dialogView(Authentication activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment.getView() != null && fragment.getView().findViewById(R.id.code) != null)
                return fragment.getView();
        return null;
    }

    @Test
    public void aNewUserSignsInWithTheCodeTheServerSent() {
        // With no stored session Splash starts Authentication during setup, so its next started
        // activity can be read right away.
        final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        final Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Authentication.class.getName(), next.getComponent().getClassName());
        final Authentication auth = Robolectric.buildActivity(Authentication.class, next).setup().get();

        final Spinner countries = auth.findViewById(R.id.loginFlag);
        // The adapter keeps a placeholder first, so a count above one means the countries have
        // loaded; position 1 is the first real country.
        await(() -> countries.getAdapter().getCount() > 1);
        countries.setSelection(1);
        // The chosen country is read back from the spinner's tag, which is set once the selection
        // is handled.
        await(() -> countries.getTag() != null);
        final CountryDto country = (CountryDto) countries.getTag();

        final EditText login = auth.findViewById(R.id.login);
        final View button = auth.findViewById(R.id.authentication);
        // A malformed number fails the phone check, so only a toast shows and no code is
        // requested.
        login.setText("12-34-5");
        button.performClick();
        assertEquals("Incorrect telephone!", ShadowToast.getTextOfLatestToast());

        login.setText("(900) 123-45-67");
        button.performClick();
        await(() -> dialogView(auth) != null);
        // The server keys codes by the dial code followed by the bare digits, without the
        // formatting characters.
        final String phone = country.dial + "9001234567";
        final String code = server.lastCode(phone);
        assertNotNull(code);

        final View dialog = dialogView(auth);
        final TextView codeView = dialog.findViewById(R.id.code);
        // A code surely unlike the real one: one more, with 999999 wrapping to 100000 so it keeps
        // six digits; 123456 becomes 123457.
        codeView.setText(String.valueOf(Integer.parseInt(code) == 999999 ? 100000 : Integer.parseInt(code) + 1));
        dialog.findViewById(R.id.done).performClick();
        // A second toast means the rejection was shown after the earlier telephone toast; the
        // dialog stays attached for another try.
        await(() -> ShadowToast.shownToastCount() > 1);
        assertNotEquals("Incorrect telephone!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isAttachedToWindow());

        codeView.setText(code);
        dialog.findViewById(R.id.done).performClick();
        await(auth::isFinishing);
        assertTrue(Session.checkSession(app));

        // Authentication restarts Splash, which now finds the session and opens Main; each
        // activity is built from the intent the previous one started.
        final Intent splashAgain = shadowOf(auth).getNextStartedActivity();
        final Splash relaunched = Robolectric.buildActivity(Splash.class, splashAgain).setup().get();
        final Main main = Robolectric.buildActivity(Main.class, shadowOf(relaunched).getNextStartedActivity()).setup().get();
        await(() -> main.webSocket != null && main.webSocket.isOpen());
        // A customer lands on the search page with the customer variant of Search.
        assertNotNull(main.getFragment(Search.Customer.class));
        assertEquals(Main.FRAGMENT_SEARCH, ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.bnv)).getSelectedItemId());
    }

    @Test
    public void aPhoneWithoutACountryIsNotSent() {
        final Authentication auth = Robolectric.buildActivity(Authentication.class).setup().get();
        final Spinner countries = auth.findViewById(R.id.loginFlag);
        // The spinner starts on its placeholder, which stays first once the countries are loaded.
        await(() -> countries.getAdapter().getCount() > 1 && countries.getTag() != null);
        ((EditText) auth.findViewById(R.id.login)).setText("(900) 123-45-67");
        // The valid phone is refused because the spinner still sits on its placeholder, and the
        // button stays enabled for another attempt.
        auth.findViewById(R.id.authentication).performClick();
        assertEquals("Select country!", ShadowToast.getTextOfLatestToast());
        assertTrue(auth.findViewById(R.id.authentication).isEnabled());
    }

    @Test
    public void thePrivacyPolicyOpensInTheBrowser() {
        final Authentication auth = Robolectric.buildActivity(Authentication.class).setup().get();
        // The link is expected to leave the app as an ACTION_VIEW intent whose URI names the
        // privacy policy.
        auth.findViewById(R.id.privacy_policy).performClick();
        final Intent intent = shadowOf(auth).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getData().toString().contains("privacy_policy"));
    }
}
