/*
 * Loads the session user's profile, stores its currency and vehicle in static fields, and draws it
 * with onDraw. onDraw attaches a handler to each editable part. Each handler gets a value from the
 * edit dialog or a photo from the chooser and sends it to the server. The UserDto and the view
 * change only when the server accepts. Photo uploads go through a MediaInterceptor, so activity
 * results and permission results must be forwarded to it. onDraw adds a delete listener to
 * Photos.deleteListeners, and onDestroy removes it.
 */
package com.mitato.vamos.fragment.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitato.vamos.R;
import com.mitato.vamos.activity.Main;
import com.mitato.vamos.activity.Photos;
import com.mitato.vamos.activity.Txt;
import com.mitato.vamos.dialog.PhotoChooser;
import com.mitato.vamos.main.MainDialog;
import com.mitato.vamos.main.MainTool;
import com.mitato.vamos.main.QuickAlertDialog;
import com.mitato.vamos.main.Session;
import com.mitato.vamos.model.input.CurrencyDto;
import com.mitato.vamos.model.input.FileDto;
import com.mitato.vamos.model.input.UserDto;
import com.mitato.vamos.model.local.EditField;
import com.mitato.vamos.model.local.EditNetwork;
import com.mitato.vamos.tool.API;
import com.mitato.vamos.tool.MediaInterceptor;
import com.mitato.vamos.tool.Placeholder;
import com.mitato.vamos.view.ProfileCardView;
import com.mitato.vamos.view.ProfilePhotoView;

import java.util.ArrayList;
import java.util.List;

/**
 * Dashboard page with the session user's own profile: name, avatar, fields, networks, interests
 * and photos can be edited here. It also keeps the user's currency and main vehicle for the other
 * screens; both are filled when the profile loads.
 */
public class Profile extends Main.Fragment {
    /**
     * Static, so other screens read it without this fragment. It keeps its value after this
     * fragment is gone.
     */
    private static CurrencyDto currency = null;
    private static UserDto.Vehicle vehicle = null;

    /**
     * Created in onCreateView; the result and permission forwards below assume the view has been
     * made.
     */
    private MediaInterceptor mediaInterceptor;
    /**
     * Kept so the retry in the failure handler can pass the same success callback again.
     */
    private API.Success<UserDto> success;
    /**
     * The listener onDraw registered, kept so onDestroy removes exactly this one.
     */
    private Photos.DeleteListener deleteListener = null;

    /**
     * Null until the profile has loaded, or when the user has not chosen a currency.
     */
    public static CurrencyDto getCurrency() {
        return currency;
    }

    /**
     * Also called on every profile load, which overwrites any value set elsewhere.
     */
    public static void setCurrency(CurrencyDto currencyDto) {
        currency = currencyDto;
    }

    /**
     * Null until the profile has loaded, or when the user has no main vehicle.
     */
    public static UserDto.Vehicle getVehicle() {
        return vehicle;
    }

    /**
     * Returns true when the main vehicle changed, that is, when its id differs from the stored
     * one or one of the two is null and the other is not.
     */
    public static boolean setVehicle(UserDto.Vehicle vehicleDto) {
        // With stored id 3 and new id 3 the result is false. With both null it is false. With null
        // stored and a vehicle given it is true. Ids are compared with equals.
        final boolean changed = vehicle == null || vehicleDto == null
                ? vehicle != vehicleDto
                : !vehicle.id.equals(vehicleDto.id);
        // The new vehicle is stored whether or not it changed.
        vehicle = vehicleDto;
        return changed;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dashboard_profile, container, false);
        final Placeholder placeholder = new Placeholder(rootView.findViewById(R.id.placeholder));
        mediaInterceptor = new MediaInterceptor(this);

        // The assignment runs before the request is made, so success is already set when the retry
        // reuses it.
        API.User.get(Session.id, true, success = userDto -> {
            placeholder.visible(false);
            rootView.findViewById(R.id.content).setVisibility(View.VISIBLE);
            setCurrency(userDto.currency);
            setVehicle(userDto.vehicle);
            onDraw(rootView, userDto);
        }, new API.Failed() {
            {
                // This instance initializer wires the retry when the Failed object is built.
                // Passing this reuses the same handler, so every later failure can be retried
                // again.
                placeholder.actionClickListener(view -> {
                    // While retrying, the placeholder stays visible with a loading text and its
                    // action hidden.
                    placeholder.text(R.string.profile_loading).visibleAction(false);
                    API.User.get(Session.id, true, success, this);
                });
            }

            @Override
            public void onFailed(final API.Error error) {
                // Shows the error and the retry action until the retry succeeds.
                placeholder.text(error).visibleAction(true).visible(true);
            }
        });

        return rootView;
    }

    private void onDraw(final View rootView, final UserDto userDto) {
        final ImageView avatarView = rootView.findViewById(R.id.avatar);
        final TextView nameView = rootView.findViewById(R.id.name);
        final ProfileCardView fieldsView = rootView.findViewById(R.id.fields);
        final ProfileCardView networksView = rootView.findViewById(R.id.networks);
        final ProfileCardView interestsView = rootView.findViewById(R.id.interests);
        final ProfilePhotoView photosView = rootView.findViewById(R.id.photos);

        MainTool.loadImage("userAvatar", userDto.avatar, avatarView);
        nameView.setText(userDto.name);
        ((TextView) rootView.findViewById(R.id.rating)).setText(getString(R.string.profile_rating, userDto.rating));

        // The name is free text: no hint, no selectors, and position -1.
        nameView.setOnClickListener(view -> edit(getString(R.string.profile_name), userDto.name, null, null, -1,
                (value, dialog) -> API.User.changeName(value, response -> {
                    // The model and the label change only after the server accepts; on error the
                    // dialog stays open for another try.
                    userDto.name = value;
                    nameView.setText(value);
                    dialog.dismiss();
                }, error -> Txt.failed(requireContext(), error))));

        // The photo is uploaded first, and its stored file name is then set as the avatar. The
        // avatar is redrawn from that name.
        avatarView.setOnClickListener(choose("userAvatar", file ->
                API.User.changeAvatar(file.file, response -> {
                    userDto.avatar = file.file;
                    MainTool.loadImage("userAvatar", file.file, avatarView);
                }, error -> Txt.failed(requireContext(), error))));

        // Static fields are shown only; the others open the edit dialog, with a spinner when the
        // field has selectors.
        for (final UserDto.FieldStatic field : userDto.fields_static) fieldsView.addRow(field.title, field.value);
        for (final UserDto.Field field : userDto.fields) {
            // addRow returns the value's TextView; its parent, the whole row, takes the tap.
            final TextView valueView = fieldsView.addRow(field.title, field.getFinalValue());
            ((View) valueView.getParent()).setOnClickListener(view -> edit(field.title, field.value, null, field.selectors,
                    field.getCurrentSelectorPosition(), (value, dialog) -> API.User.Field.editField(new EditField(field.id, value), response -> {
                        field.value = value;
                        // The row is redrawn through getFinalValue, not with the raw value just
                        // saved.
                        valueView.setText(field.getFinalValue());
                        dialog.dismiss();
                    }, error -> Txt.failed(requireContext(), error))));
        }

        for (final UserDto.Network network : userDto.networks) {
            final TextView valueView = networksView.addRow(network.name, network.value);
            ((View) valueView.getParent()).setOnClickListener(view -> edit(network.name, network.value, network.example, null, -1,
                    (value, dialog) -> API.User.Network.editNetwork(new EditNetwork(network.id, value), response -> {
                        network.value = value;
                        valueView.setText(value);
                        dialog.dismiss();
                    }, error -> Txt.failed(requireContext(), error))));
        }

        for (final UserDto.Interest interest : userDto.interests) addInterest(interestsView, userDto, interest);
        // Starts from an empty text. The server's interest, not the typed text, is added to the
        // model and the rows.
        rootView.findViewById(R.id.interestAdd).setOnClickListener(view -> edit(getString(R.string.profile_interest_add), null, null, null, -1,
                (value, dialog) -> API.User.Interest.addInterest(value, interest -> {
                    userDto.interests.add(interest);
                    // Goes through addInterest, so an interest added here can be deleted like the
                    // loaded ones.
                    addInterest(interestsView, userDto, interest);
                    dialog.dismiss();
                }, error -> Txt.failed(requireContext(), error))));

        // The grid shows the photos that came with the profile.
        for (final UserDto.Photo photo : userDto.photos) photosView.addItem(photo, null);

        rootView.findViewById(R.id.photoAdd).setOnClickListener(choose("userPhoto", file ->
                API.User.Photo.put(file.file, photo -> {
                    userDto.photos.add(photo);
                    // An uploaded photo is added to both the model and the grid, so Photos
                    // receives it with the userDto.
                    photosView.addItem(photo, null);
                }, error -> Txt.failed(requireContext(), error))));

        rootView.findViewById(R.id.photoAll).setOnClickListener(view ->
                startActivity(new Intent(requireContext(), Photos.class).putExtra("userDto", userDto)));

        // Photos deleted in the Photos screen leave the profile and the row as well.
        Photos.deleteListeners.add(deleteListener = photoId -> {
            // The model and the grid both drop the photo deleted in Photos.
            userDto.deletePhotoById(photoId);
            // Runs backwards so that removeViewAt doesn't shift children not yet visited. Each
            // child's tag is read as the Photo it shows.
            for (int i = photosView.getChildCount() - 1; i >= 0; i--) {
                if (((UserDto.Photo) photosView.getChildAt(i).getTag()).id == photoId) photosView.removeViewAt(i);
            }
        });
    }


    /**
     * One row per interest; a tap asks before the interest is deleted.
     */
    private void addInterest(final ProfileCardView interestsView, final UserDto userDto, final UserDto.Interest interest) {
        // Deleting removes exactly this holder view from the card.
        final RelativeLayout holder = interestsView.getItemHolder(interest.value);
        // Only the confirming button deletes; the null second button adds no action of its own.
        holder.setOnClickListener(view -> QuickAlertDialog.create(requireContext(), R.string.profile_interest_delete,
                new QuickAlertDialog.Button((dialog, which) -> API.User.Interest.deleteInterest(interest.id, response -> {
                    // The model and the row change only after the server confirms the deletion.
                    userDto.interests.remove(interest);
                    interestsView.removeView(holder);
                }, error -> Txt.failed(requireContext(), error))), null).show());
    }

    /**
     * A click listener that lets the user pick or take a photo, uploads it as the given media
     * type and hands the stored file on.
     */
    private View.OnClickListener choose(final String type, final API.Success<FileDto> uploaded) {
        // One chooser per listener, created when choose is called during onDraw. The chosen source
        // becomes a JPEG request of the given media type.
        final PhotoChooser photoChooser = PhotoChooser.getInstance(getChildFragmentManager(), source ->
                mediaInterceptor.onRequest(new MediaInterceptor.Request.Image.Jpg(type).quick(requireContext(), source), new MediaInterceptor.Completion() {
                    @Override
                    public void onUploaded(FileDto fileDto) {
                        try {
                            // An exception from the caller's handler is reported the same way as a
                            // failed upload.
                            uploaded.onHandle(fileDto);
                        } catch (Throwable throwable) {
                            Txt.failed(requireContext(), throwable);
                        }
                    }

                    @Override
                    public void onFailed(Throwable throwable) {
                        Txt.failed(requireContext(), throwable);
                    }
                }));
        return view -> photoChooser.show();
    }

    /**
     * Opens a dialog for one value. With selectors the value is picked from a spinner, starting at
     * position, and the selector's key is passed on; otherwise the typed text is.
     */
    private void edit(final String title, final String value, final String hint, final List<UserDto.Field.Selector> selectors, final int position, final Edit edit) {
        // A new dialog per edit. In the save handler, this is the dialog, which the callback
        // dismisses once the server accepts.
        new MainDialog(getTypedActivity()) {
            @Override
            protected View getView(final Bundle savedInstanceState, final LayoutInflater layoutInflater, final ViewGroup rootViewGroup) {
                final View view = layoutInflater.inflate(R.layout.profile_edit, rootViewGroup, false);
                final EditText textView = view.findViewById(R.id.text);
                final Spinner spinner = view.findViewById(R.id.spinner);
                ((TextView) view.findViewById(R.id.title)).setText(title);
                textView.setText(value);
                textView.setHint(hint);
                // With selectors the text field is hidden, so the value can only be picked.
                if (selectors != null) {
                    final List<String> titles = new ArrayList<>();
                    for (final UserDto.Field.Selector selector : selectors) titles.add(selector.title);
                    spinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, titles));
                    // A position of -1 leaves the spinner on its first entry.
                    if (position >= 0) spinner.setSelection(position);
                    spinner.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.GONE);
                }
                // Sends the key of the selected entry. Without selectors it sends the trimmed
                // text, which may be empty.
                view.findViewById(R.id.save).setOnClickListener(v -> edit.onEdit(selectors != null
                        ? selectors.get(spinner.getSelectedItemPosition()).key
                        : textView.getText().toString().trim(), this));
                return view;
            }
        }.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Results from the camera or gallery go to the interceptor before the superclass sees
        // them.
        mediaInterceptor.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission answers go to the interceptor, which asked for them.
        mediaInterceptor.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Position 4 is this fragment's slot in the main activity's pager.
        getTypedActivity().notifyFragmentReadyByPosition(4);
    }

    @Override
    public void onDestroy() {
        // Photos stops calling into this fragment's views once it is destroyed.
        Photos.deleteListeners.remove(deleteListener);
        super.onDestroy();
    }

    /**
     * The dialog is passed along so the callback can close it only on success.
     */
    private interface Edit {
        void onEdit(String value, MainDialog dialog);
    }
}
