/*
 * Exercises the profile screens of the signed-in user and of others against the server started by
 * AppTest: editing name, fields, networks and interests, adding photos and an avatar through a
 * gallery pick, viewing another user's votes and photos and moving to chat, blocking and
 * unblocking, a profile that fails to load, and deleting photos on the Photos screen. Helpers turn
 * one asynchronous API call into a returned value, open the Profile page, answer the gallery pick
 * through the content resolver's shadow and drive the edit dialogs; after the changes each test
 * reads the user back through the API to compare with what the screen shows.
 */
package com.mitato.vamos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mitato.vamos.AppTest;
import com.mitato.vamos.R;
import com.mitato.vamos.model.input.AuthResult;
import com.mitato.vamos.model.input.SearchLocation;
import com.mitato.vamos.model.input.TripDto;
import com.mitato.vamos.model.input.UserDto;
import com.mitato.vamos.model.local.NewVote;
import com.mitato.vamos.model.output.NewTripRequest;
import com.mitato.vamos.tool.API;
import com.mitato.vamos.tool.InputStreamRequestBody;
import com.mitato.vamos.view.ProfileCardView;
import com.mitato.vamos.view.ProfilePhotoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public class ProfileTest extends AppTest {

    /**
     * Waits for one API call of the app and returns what it handed on.
     */
    private static <T> T call(Consumer<API.Success<T>> request) {
        // The value is boxed in an array so that a null result still ends the wait: the reference
        // turns non-null as soon as the success callback runs.
        final AtomicReference<Object[]> result = new AtomicReference<>();
        // Only the success callback is supplied here; each request decides what to do on error.
        request.accept(value -> result.set(new Object[]{value}));
        await(() -> result.get() != null);
        @SuppressWarnings("unchecked") final T value = (T) result.get()[0];
        return value;
    }

    private static UserDto user(int id) {
        // The error callback throws AssertionError, so a failed lookup fails the test rather than
        // only timing out.
        return call(done -> API.User.get(id, true, done, error -> { throw new AssertionError(error); }));
    }

    /**
     * Main with its Profile page shown and loaded.
     */
    private View profilePage(Main main) {
        // Main.FRAGMENT_PROFILE is also the id of the profile item in the bottom navigation, whose
        // view is clicked to switch pages.
        main.findViewById(Main.FRAGMENT_PROFILE).performClick();
        final View page = main.getFragment(com.mitato.vamos.fragment.main.Profile.class).requireView();
        // The content view turns visible only once the profile has loaded.
        await(() -> page.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        return page;
    }

    /**
     * Chooses the gallery in the open PhotoChooser and answers the pick that MediaInterceptor
     * asked for with a picture the test serves (under an authority no provider of Robolectric
     * answers, so the resolver's shadow serves it).
     */
    private static void pickPicture(Main main) {
        ShadowDialog.getLatestDialog().findViewById(R.id.galleryContainer).performClick();
        // The gallery choice starts an ACTION_PICK for a result, which is answered below with a
        // served picture.
        final ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        final Uri picture = Uri.parse("content://gallery/images/7");
        final RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE));
        // The cursor answers the name and size queries for the picked URI: face.jpg of 4 bytes,
        // matching the four-byte stream registered next.
        cursor.setResults(new Object[][]{{"face.jpg", 4L}});
        shadowOf(main.getContentResolver()).setCursor(picture, cursor);
        shadowOf(main.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(new byte[]{1, 2, 3, 4}));
        // Delivering RESULT_OK with the URI as data completes the pick, so the app reads the four
        // bytes and uploads them.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /**
     * Opens a row's edit dialog, sets the text, or the spinner when selector is not negative, and
     * saves.
     */
    private static void edit(View row, String text, int selector) {
        row.performClick();
        final Dialog edit = ShadowDialog.getLatestDialog();
        // A negative selector means a text dialog; otherwise the dialog has a spinner and that
        // index is selected.
        if (selector < 0) ((EditText) edit.findViewById(R.id.text)).setText(text);
        else ((Spinner) edit.findViewById(R.id.spinner)).setSelection(selector);
        edit.findViewById(R.id.save).performClick();
        // Waiting for the dialog to close orders the next edit after this save.
        await(() -> !edit.isShowing());
    }

    private static String value(View row) {
        return ((TextView) row.findViewById(R.id.value)).getText().toString();
    }

    @Test
    public void myNewNameAndAPickedPhotoReachTheServer() {
        final AuthResult me = signIn("customer");
        final Main main = launchMain().get();
        final View page = profilePage(main);

        // The name is typed with surrounding spaces and shown trimmed.
        edit(page.findViewById(R.id.name), " Ann ", -1);
        assertEquals("Ann", ((TextView) page.findViewById(R.id.name)).getText().toString());

        // The same chooser opens again for a second photo.
        final ProfilePhotoView photos = page.findViewById(R.id.photos);
        for (int i = 1; i <= 2; i++) {
            page.findViewById(R.id.photoAdd).performClick();
            pickPicture(main);
            // count copies i because the lambda can only read an effectively final value; after
            // pass 2 the row must hold two children.
            final int count = i;
            await(() -> photos.getChildCount() == count);
        }
        final UserDto stored = user(me.id);
        assertEquals("Ann", stored.name);
        assertEquals(2, stored.photos.size());
        // The second child's tag holds the same file as the server's second photo, so the row
        // keeps the server's order.
        assertEquals(((UserDto.Photo) photos.getChildAt(1).getTag()).file, stored.photos.get(1).file);
        assertTrue(stored.photos.get(1).file.endsWith(".jpg"));
    }

    @Test
    public void myFieldNetworkInterestsAndAvatarReachTheServer() {
        final AuthResult me = signIn("customer");
        final Main main = launchMain().get();
        final View page = profilePage(main);
        final ProfileCardView fields = page.findViewById(R.id.fields), networks = page.findViewById(R.id.networks);
        final ProfileCardView interests = page.findViewById(R.id.interests);

        // Two static rows come first, then Smoking with its two selectors.
        edit(fields.getChildAt(2), null, 1);
        // Selector 1 on Smoking shows as Smoking is fine; the server keeps it as the first field
        // with value yes, checked below.
        assertEquals("Smoking is fine", value(fields.getChildAt(2)));
        edit(networks.getChildAt(0), "ann_rides", -1);
        assertEquals("ann_rides", value(networks.getChildAt(0)));
        edit(page.findViewById(R.id.interestAdd), "Chess", -1);
        edit(page.findViewById(R.id.interestAdd), "Jazz", -1);
        assertEquals(2, interests.getChildCount());
        // Clicking an interest asks for confirmation; the positive button deletes Chess and leaves
        // Jazz.
        interests.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> interests.getChildCount() == 1);

        page.findViewById(R.id.avatar).performClick();
        pickPicture(main);
        // The avatar upload finishes asynchronously, so the server is polled until it holds one.
        await(() -> user(me.id).avatar != null);
        final UserDto stored = user(me.id);
        assertEquals("yes", stored.fields.get(0).value);
        assertEquals("ann_rides", stored.networks.get(0).value);
        assertEquals(1, stored.interests.size());
        assertEquals("Jazz", stored.interests.get(0).value);
        assertTrue(stored.avatar.endsWith(".jpg"));
    }

    @Test
    public void anotherUsersProfileShowsTheirVotesAndLeadsToTheChat() {
        // The first user sets a currency and the name Bob and creates a trip, so the next user can
        // vote on that trip.
        final AuthResult other = signIn("customer");
        call(done -> API.User.changeCurrency(1, done, null));
        call(done -> API.User.changeName("Bob", done, null));
        final SearchLocation from = new SearchLocation(), to = new SearchLocation();
        from.latitude = 50.45f;
        from.longitude = 30.52f;
        to.latitude = 50.40f;
        to.longitude = 30.60f;
        final TripDto trip = call(done -> API.Trip.create(new NewTripRequest(from, to), done, null));
        // A second sign-in replaces the stored session, so the vote and Main belong to the voter.
        signIn("customer");
        // The type argument is given explicitly because the lambda alone does not fix T.
        ProfileTest.<UserDto.Vote>call(done -> API.User.addVote(new NewVote(trip.id, other.id, 4, "On time"), done, null));

        final Main main = launchMain().get();
        Profile.show(main, other.id);
        // Profile.show starts the Profile activity for the given user; it is built here from that
        // intent.
        final Profile profile = Robolectric.buildActivity(Profile.class, shadowOf(main).getNextStartedActivity()).setup().get();
        final ProfileCardView votes = profile.findViewById(R.id.votes);
        await(() -> votes.getChildCount() == 1);
        // The vote of 4 shows as 4/5 with its comment.
        assertEquals("4/5", ((TextView) votes.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("On time", ((TextView) votes.getChildAt(0).findViewById(R.id.value)).getText().toString());
        // The activity's title is the other user's name.
        assertEquals("Bob", profile.getTitle().toString());

        // Their photos open read-only.
        profile.findViewById(R.id.photoAll).performClick();
        final Photos photos = Robolectric.buildActivity(Photos.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        // On another user's photos the select-for-delete action is hidden.
        assertFalse(shadowOf(photos).getOptionsMenu().findItem(R.id.selectForDelete).isVisible());

        profile.findViewById(R.id.write).performClick();
        // Write finishes the profile and switches Main to its chat page.
        assertTrue(profile.isFinishing());
        assertEquals(Main.FRAGMENT_CHAT, ((BottomNavigationView) main.findViewById(R.id.bnv)).getSelectedItemId());
    }

    /**
     * Opens the blacklist dialog from the profile and waits until it shows the server's status.
     */
    private View blacklist(Profile profile, int status) {
        profile.findViewById(R.id.blacklist).performClick();
        // The dialog is a DialogFragment tagged blacklist; its status text follows the server's
        // answer once loaded.
        final View dialog = ((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("blacklist")).requireView();
        await(() -> profile.getString(status).equals(((TextView) dialog.findViewById(R.id.status)).getText().toString()));
        return dialog;
    }

    /**
     * Presses block or unblock: the dialog shows the new status, then closes a second later.
     */
    private void press(Profile profile, View dialog, int button, int status) {
        dialog.findViewById(button).performClick();
        await(() -> profile.getString(status).equals(((TextView) dialog.findViewById(R.id.status)).getText().toString()));
        // A second of looper time runs the delayed close, after which the fragment is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> profile.getSupportFragmentManager().findFragmentByTag("blacklist") == null);
    }

    @Test
    public void aUserIsBlockedWithAReasonThenUnblocked() {
        final AuthResult other = signIn("customer");
        signIn("customer");
        // The profile of the first user is opened straight from an intent with the userId extra,
        // while the second user is signed in.
        final Profile profile = Robolectric.buildActivity(Profile.class, new Intent().putExtra("userId", other.id)).setup().get();

        View dialog = blacklist(profile, R.string.unblocked_status);
        ((EditText) dialog.findViewById(R.id.reason)).setText("Rude");
        press(profile, dialog, R.id.block, R.string.blocked_status);

        dialog = blacklist(profile, R.string.blocked_status);
        // Reopening shows the blocked status together with the reason saved with the block.
        assertEquals("Rude", ((EditText) dialog.findViewById(R.id.reason)).getText().toString());
        press(profile, dialog, R.id.unblock, R.string.unblocked_status);
        blacklist(profile, R.string.unblocked_status);
    }

    @Test
    public void aProfileThatCannotLoadShowsWhy() {
        signIn("customer");
        // 999999 is taken to be unknown to the server, so loading fails; the wait ends once the
        // text leaves the loading message.
        final Profile profile = Robolectric.buildActivity(Profile.class, new Intent().putExtra("userId", 999999)).setup().get();
        final TextView text = profile.findViewById(R.id.textView);
        await(() -> !profile.getString(R.string.profile_loading).equals(text.getText().toString()));
        assertEquals(View.GONE, profile.findViewById(R.id.content).getVisibility());
        // The failure text names the requested id.
        assertTrue(text.getText().toString().contains("999999"));
    }

    @Test
    public void iDeleteOneOfMyPhotosInThePhotosScreen() throws Exception {
        final AuthResult me = signIn("customer");
        final File picture = File.createTempFile("photo", ".jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        for (int i = 0; i < 2; i++) {
            // Each upload hands on the stored file name, which is then attached as a profile
            // photo; this runs twice before Main opens.
            final String file = call(done -> API.Media.upload("userPhoto", new InputStreamRequestBody(app, Uri.fromFile(picture)), stored -> done.onHandle(stored.file), null));
            ProfileTest.<UserDto.Photo>call(done -> API.User.Photo.put(file, done, null));
        }
        final Main main = launchMain().get();
        final View page = profilePage(main);
        page.findViewById(R.id.photoAll).performClick();
        final Photos photos = Robolectric.buildActivity(Photos.class, shadowOf(main).getNextStartedActivity()).setup().get();

        final GridView grid = photos.findViewById(R.id.gridView);
        await(() -> grid.getChildCount() == 2);
        // Clicking grid position 1 opens the viewer on that photo, so its pager's current item is
        // 1.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        final Dialog viewer = ShadowDialog.getLatestDialog();
        assertEquals(1, ((ViewPager) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0)).getCurrentItem());
        viewer.dismiss();

        // Committing with nothing selected sends nothing and leaves the choice open.
        final Menu menu = shadowOf(photos).getOptionsMenu();
        shadowOf(photos).clickMenuItem(R.id.selectForDelete);
        // A photo checked and then cancelled is not chosen when the choice opens again.
        grid.getChildAt(1).findViewById(R.id.checkboxDelete).performClick();
        shadowOf(photos).clickMenuItem(R.id.cancelForDelete);
        shadowOf(photos).clickMenuItem(R.id.selectForDelete);
        assertFalse(((CheckBox) grid.getAdapter().getView(1, null, grid).findViewById(R.id.checkboxDelete)).isChecked());
        shadowOf(photos).clickMenuItem(R.id.commitForDelete);
        // The commit item stays visible after the empty commit, so the choice is still open.
        assertTrue(menu.findItem(R.id.commitForDelete).isVisible());
        // Position 0 holds the newest photo, the one deleted next.
        final UserDto.Photo newest = (UserDto.Photo) grid.getAdapter().getItem(0);
        grid.getChildAt(0).findViewById(R.id.checkboxDelete).performClick();
        shadowOf(photos).clickMenuItem(R.id.commitForDelete);

        final ProfilePhotoView row = page.findViewById(R.id.photos);
        // The deletion shows both in the Photos grid and in the row on the Profile page.
        await(() -> grid.getAdapter().getCount() == 1 && row.getChildCount() == 1);
        final UserDto stored = user(me.id);
        assertEquals(1, stored.photos.size());
        // The photo that remains has a smaller id than the deleted newest one.
        assertTrue(stored.photos.get(0).id < newest.id);
    }
}
