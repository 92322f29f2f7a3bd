/*
 * Drives a new driver's Vehicles screen against the test server. It adds a vehicle through a chain
 * of lookup spinners (type, then brand, model and seats), attaches photos through the chooser
 * dialog, then edits the vehicle, makes it main and deletes it from the catalogue. The
 * driver-documents dialog and the moderation colours of UserDto are tested too. Pages are reached
 * by position: 0 is the add form, 1 the catalogue and 2 the page a catalogue row opens. Camera and
 * gallery answers are faked by writing the JPEG bytes to a file and returning its URI. Server
 * state is read back through API calls that are awaited.
 */
package com.mitato.vamos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.material.navigation.NavigationView;
import com.mitato.vamos.AppTest;
import com.mitato.vamos.R;
import com.mitato.vamos.model.input.UserDto;
import com.mitato.vamos.tool.API;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class VehiclesTest extends AppTest {
    /**
     * These bytes are written as the picture on both chooser paths, camera and gallery.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, (byte) 0xFF, (byte) 0xD9};

    /**
     * FileProvider keeps the file roots of the first test in a static cache; each test has new
     * folders.
     */
    @Before
    public void forgetFileRoots() throws Exception {
        // The private static field is reached by reflection. If androidx renames it,
        // getDeclaredField throws NoSuchFieldException and every test fails before it starts.
        final Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * A new driver's Vehicles screen, opened from Main's drawer, with its empty catalogue loaded.
     */
    private Vehicles open() {
        // Signs in as a driver before Main launches, since the drawer item and the screen belong
        // to that user.
        signIn("driver");
        final Main main = launchMain().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.vehicles, 0);
        final Vehicles vehicles = Robolectric.buildActivity(Vehicles.class, shadowOf(main).getNextStartedActivity()).setup().get();
        await(() -> page(vehicles, 1).findViewById(R.id.placeholder).getVisibility() == View.VISIBLE);
        return vehicles;
    }

    private static View page(Vehicles vehicles, int position) {
        // requireView throws if the page at that position has no view yet.
        return vehicles.getFragmentByPosition(position).requireView();
    }

    /**
     * Picks an entry of the spinner in the given card once the lookup has shown it and the
     * spinner has been laid out, as a user sees it.
     */
    private static void choose(View page, int container, String entry) {
        // Each card holds its own spinner with the same id, so the search starts from the card's
        // container.
        final Spinner spinner = page.findViewById(container).findViewById(R.id.spinner);
        await(() -> spinner.isShown() && !spinner.isLayoutRequested() && entries(spinner).contains(entry));
        // As on a device, the listener hears of it once, at the next layout (Robolectric's
        // setSelection(int) also calls it at once, which sends each lookup twice).
        spinner.setSelection(entries(spinner).indexOf(entry) + 1, false);
    }

    /**
     * Lists the spinner's items from adapter position 1 on, leaving position 0 out. In choose, the
     * index in this list gets 1 added back, so entry 0 here is spinner position 1. A spinner with
     * a count of 4 therefore has three entries.
     */
    private static List<String> entries(Spinner spinner) {
        final List<String> entries = new ArrayList<>();
        for (int i = 1; i < spinner.getCount(); i++)
            entries.add(String.valueOf(spinner.getAdapter().getItem(i)));
        return entries;
    }

    /**
     * Answers the photo chooser now showing as the user and the system would: for the camera,
     * storage granted at the prompt, then a picture written to the file behind the URI the camera
     * was given; for the gallery, a picture served by the app's FileProvider as a content URI.
     */
    private void answerChooser(Activity activity, boolean camera) throws Exception {
        // Clicks the camera or gallery row of the dialog shown last, which is the chooser.
        ShadowDialog.getLatestDialog().findViewById(camera ? R.id.cameraContainer : R.id.galleryContainer).performClick();
        if (camera) {
            // Only the camera path asks for a permission first. The grant is made on the shadow
            // app, and the answer is passed in as new int[n], which is all zeros and so all
            // PERMISSION_GRANTED.
            final ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        }
        // This is the intent the activity started for a result: a capture intent for the camera, a
        // pick intent for the gallery.
        final Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK, request.getAction());
        // Only a camera request carries an output URI, so a null here leads into the gallery
        // branch.
        Uri picture = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (picture == null) {
            // For the gallery, the picture is written under external Pictures and returned as a
            // content URI under the authority "<package>.provider".
            final File file = new File(app.getExternalFilesDir("Pictures"), "picked.jpg");
            Files.write(file.toPath(), JPEG);
            picture = FileProvider.getUriForFile(app, app.getPackageName() + ".provider", file);
        } else {
            // For the camera, the URI path is read as relative to the external files folder once
            // its "/files/" prefix is removed. For example, "/files/Pictures/a.jpg" is written to
            // externalFilesDir/Pictures/a.jpg.
            Files.write(new File(app.getExternalFilesDir(null), picture.getPath().substring("/files/".length())).toPath(), JPEG);
        }
        // The camera answers with no data, because the picture is already in the output file; the
        // gallery answers with the picked URI.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, camera ? null : new Intent().setData(picture));
    }

    private static void confirm() {
        // Presses the positive button of the alert shown last, which is the confirmation for
        // commit, main or delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static UserDto.Vehicle[] stored() {
        final AtomicReference<UserDto.Vehicle[]> list = new AtomicReference<>();
        // The list arrives through the callback, so the holder is polled until the callback has
        // set it.
        API.Vehicle.list(list::set, null);
        await(() -> list.get() != null);
        return list.get();
    }

    @Test
    public void aVehicleIsCreatedChangedMadeMainAndDeleted() throws Exception {
        final Vehicles vehicles = open();
        // The add item opens the form at page 0.
        shadowOf(vehicles).clickMenuItem(R.id.add);
        final View form = page(vehicles, 0);
        // The spinners are filled in order, since each choice loads the next card's entries.
        choose(form, R.id.typeContainer, vehicles.getString(R.string.main_type_vehicle_car));
        choose(form, R.id.brandContainer, "Ford");
        choose(form, R.id.modelContainer, "Galaxy");
        choose(form, R.id.seatsContainer, "7");
        // The vehicle card appears only after the seats have been chosen.
        await(() -> form.findViewById(R.id.vehicleContainer).isShown());
        // After this click d_animal is stored false, while d_smoking, which is left alone, is
        // stored true.
        form.findViewById(R.id.dAnimalContainer).performClick();
        form.findViewById(R.id.photoAdd).performClick();
        answerChooser(vehicles, true);
        final LinearLayout photos = form.findViewById(R.id.photoList);
        // The photo counts as attached once its row shows the cancel control.
        await(() -> photos.getChildCount() == 1 && photos.getChildAt(0).findViewById(R.id.cancel).isShown());
        ((EditText) form.findViewById(R.id.numberContainer).findViewById(R.id.value)).setText(" A 123 BC ");
        // The plate was typed with spaces around it; it is stored trimmed, as "A 123 BC".
        shadowOf(vehicles).clickMenuItem(R.id.commit);

        final ListView catalog = page(vehicles, 1).findViewById(R.id.listView);
        await(() -> catalog.getChildCount() == 1);
        assertEquals(vehicles.getString(R.string.vehicles_title_list), vehicles.getTitle().toString());
        assertEquals("Ford Galaxy", ((TextView) catalog.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // The badge stays hidden because the vehicle is not yet the main one.
        assertFalse(catalog.getChildAt(0).findViewById(R.id.generalStatus).isShown());
        UserDto.Vehicle vehicle = stored()[0];
        assertEquals(7, vehicle.root.getId());
        assertEquals("A 123 BC", vehicle.number);
        assertFalse(vehicle.d_animal);
        assertTrue(vehicle.d_smoking);
        assertEquals(1, vehicle.photos.size());

        // Edit: the moderation status shows, smoking is turned off and the plate changed, and both are saved.
        catalog.getChildAt(0).performClick();
        // A catalogue row opens page 2. A vehicle under moderation shows the "checking now" text
        // on a gray background.
        final TextView status = page(vehicles, 2).findViewById(R.id.status);
        assertEquals(vehicles.getString(R.string.vehicle_status_checking_now), status.getText().toString());
        assertEquals(vehicles.getColor(R.color.color_status_gray), ((ColorDrawable) status.getBackground()).getColor());
        page(vehicles, 2).findViewById(R.id.dSmokingContainer).performClick();
        ((EditText) page(vehicles, 2).findViewById(R.id.number)).setText("C 456 DE");
        shadowOf(vehicles).clickMenuItem(R.id.commit);
        // A commit from the edit page needs confirmation. The server is then polled until smoking
        // is off.
        confirm();
        await(() -> !stored()[0].d_smoking);
        assertEquals("C 456 DE", stored()[0].number);
        // After saving, the screen goes back to the list title.
        await(() -> vehicles.getTitle().toString().equals(vehicles.getString(R.string.vehicles_title_list)));

        // Make main: the badge appears on the card.
        catalog.getChildAt(0).performClick();
        shadowOf(vehicles).clickMenuItem(R.id.main);
        confirm();
        await(() -> catalog.getChildAt(0).findViewById(R.id.generalStatus).isShown());
        // Once the vehicle is made main, Profile's vehicle has its id.
        assertEquals(vehicle.id, com.mitato.vamos.fragment.main.Profile.getVehicle().id);

        // Delete: the catalogue is empty again, here and on the server.
        catalog.getChildAt(0).performClick();
        shadowOf(vehicles).clickMenuItem(R.id.delete);
        confirm();
        // After the delete, both the empty list and its placeholder are awaited before the server
        // is checked.
        await(() -> catalog.getChildCount() == 0 && page(vehicles, 1).findViewById(R.id.placeholder).isShown());
        assertEquals(0, stored().length);
    }

    @Test
    public void driverDocumentsAreSavedWithTheirStatus() throws Exception {
        final Vehicles vehicles = open();
        // The doc item opens the documents dialog. Save is enabled only once its data has loaded,
        // with the status text for a driver who has no documents yet.
        shadowOf(vehicles).clickMenuItem(R.id.doc);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final TextView experience = dialog.findViewById(R.id.experience);
        final View save = dialog.findViewById(R.id.save);
        final TextView status = dialog.findViewById(R.id.status);
        await(save::isEnabled);
        assertEquals(vehicles.getString(R.string.driver_data_status_nu), status.getText().toString());

        experience.setText("");
        // The checks run in order: experience is missing, then 61 is over the limit, then 7 passes
        // and the licence is asked for.
        save.performClick();
        assertEquals("Input your experience...", ShadowToast.getTextOfLatestToast());
        experience.setText("61");
        save.performClick();
        assertEquals("Limit experience!", ShadowToast.getTextOfLatestToast());
        experience.setText("7");
        save.performClick();
        assertEquals("Set driver license...", ShadowToast.getTextOfLatestToast());

        dialog.findViewById(R.id.licenseContainer).performClick();
        // The licence picture goes through the camera path of the chooser.
        answerChooser(vehicles, true);
        final TextView license = dialog.findViewById(R.id.licenseText);
        await(() -> license.getText().toString().startsWith("Uploaded: "));
        // The uploaded file's name is taken from after the "Uploaded: " prefix, so it can be
        // compared with what the server stores.
        final String file = license.getText().toString().substring("Uploaded: ".length());
        save.performClick();
        // A save sends the documents for checking, which turns the status text gray.
        await(() -> status.getText().toString().equals(vehicles.getString(R.string.driver_data_status_checking)));
        assertEquals(vehicles.getColor(R.color.color_status_gray), status.getCurrentTextColor());

        final AtomicReference<UserDto.DriverData> stored = new AtomicReference<>();
        API.User.DriverData.get(stored::set, null);
        await(() -> stored.get() != null);
        assertEquals(Integer.valueOf(7), stored.get().experience);
        assertEquals(file, stored.get().license);
        // Once the save is done, the licence text shows the generic uploaded string instead of the
        // file name.
        assertEquals(vehicles.getString(R.string.file_uploaded), license.getText().toString());
    }

    @Test
    public void theLookupNarrowsLevelByLevelAndTheFormNamesWhatIsMissing() throws Exception {
        final Vehicles vehicles = open();
        shadowOf(vehicles).clickMenuItem(R.id.add);
        final View form = page(vehicles, 0);
        // Committing an empty form first reports the missing photo.
        shadowOf(vehicles).clickMenuItem(R.id.commit);
        assertEquals("Add photo!", ShadowToast.getTextOfLatestToast());

        final Spinner types = form.findViewById(R.id.typeContainer).findViewById(R.id.spinner);
        // Waits for the type spinner to be filled: a count of 4 means three types.
        await(() -> types.getCount() == 4);
        choose(form, R.id.typeContainer, vehicles.getString(R.string.main_type_vehicle_car));
        choose(form, R.id.brandContainer, "Toyota");
        choose(form, R.id.modelContainer, "Camry");
        choose(form, R.id.seatsContainer, "4");
        await(() -> form.findViewById(R.id.vehicleContainer).isShown());

        // Another type asks again from the top: the old brand and model do not narrow it.
        choose(form, R.id.typeContainer, vehicles.getString(R.string.main_type_vehicle_minibus));
        final Spinner brands = form.findViewById(R.id.brandContainer).findViewById(R.id.spinner);
        await(() -> entries(brands).equals(List.of("Mercedes-Benz", "Ford", "Volkswagen")));
        // A new type hides the model, seats and vehicle cards until a brand is chosen again.
        assertFalse(form.findViewById(R.id.modelContainer).isShown());
        assertFalse(form.findViewById(R.id.seatsContainer).isShown());
        assertFalse(form.findViewById(R.id.vehicleContainer).isShown());
        choose(form, R.id.brandContainer, "Ford");
        final Spinner models = form.findViewById(R.id.modelContainer).findViewById(R.id.spinner);
        await(() -> entries(models).equals(List.of("Transit")));
        choose(form, R.id.modelContainer, "Transit");
        choose(form, R.id.seatsContainer, "14");
        await(() -> form.findViewById(R.id.vehicleContainer).isShown());

        form.findViewById(R.id.photoAdd).performClick();
        // The photo here comes from the gallery path.
        answerChooser(vehicles, false);
        final LinearLayout photos = form.findViewById(R.id.photoList);
        await(() -> photos.getChildCount() == 1 && photos.getChildAt(0).findViewById(R.id.cancel).isShown());
        shadowOf(vehicles).clickMenuItem(R.id.commit);
        // With a photo attached, the missing plate is reported next.
        assertEquals("Input correct number of vehicle!", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.numberContainer).findViewById(R.id.value)).setText("B 7");
        // "B 7" is accepted, and the server stores one vehicle.
        shadowOf(vehicles).clickMenuItem(R.id.commit);
        await(() -> stored().length == 1);
        assertEquals(9, stored()[0].root.getId());
    }

    @Test
    public void statusColoursFollowTheModerationAnswer() {
        final UserDto.Vehicle vehicle = new UserDto.Vehicle();
        final UserDto.DriverData driverData = new UserDto.DriverData();
        final int green = app.getColor(R.color.color_status_green), gray = app.getColor(R.color.color_status_gray), red = app.getColor(R.color.color_status_red);

        // A fresh vehicle has no reason set and shows green.
        assertNull(vehicle.r_r);
        assertEquals(green, vehicle.getRejectedReason(app).getColor());
        // The reason "init" gives gray and the "checking later" text. Any other reason gives red
        // and is put into the rejected text.
        vehicle.r_r = "init";
        assertEquals(gray, vehicle.getRejectedReason(app).getColor());
        assertEquals(app.getString(R.string.vehicle_status_checking_later), vehicle.getRejectedReason(app).getText());
        vehicle.r_r = "blurred photos";
        assertEquals(red, vehicle.getRejectedReason(app).getColor());
        assertEquals(app.getString(R.string.vehicle_status_rejected, "blurred photos"), vehicle.getRejectedReason(app).getText());

        // Driver data follows the same rule: null is green, "init" is gray, and any other reason
        // is red and named in the text.
        driverData.rr = null;
        assertEquals(green, driverData.getStatus(app).getColor());
        driverData.rr = "init";
        assertEquals(gray, driverData.getStatus(app).getColor());
        driverData.rr = "expired licence";
        assertEquals(red, driverData.getStatus(app).getColor());
        assertEquals(app.getString(R.string.driver_data_status_rejected, "expired licence"), driverData.getStatus(app).getText());
    }
}
