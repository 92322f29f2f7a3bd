/*
 * Dialog where a driver views and edits their experience in years and a driver-license photo. On
 * creation it loads the current driver data from the server, fills the experience field, the
 * license state and the status, and passes the data to outputDriverDataDto.update; the save button
 * is enabled in that same callback. Tapping the license card opens a photo chooser, and the picked
 * image goes to a MediaInterceptor for upload; the uploaded file name is then stored in
 * outputDriverDataDto.license. Saving validates the input and sends the DTO, reusing the load
 * callback so the form is redrawn from the reply. Permission and activity results are forwarded to
 * the interceptor.
 */
package com.mitato.vamos.dialog.best;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;

import com.mitato.vamos.R;
import com.mitato.vamos.activity.Txt;
import com.mitato.vamos.dialog.PhotoChooser;
import com.mitato.vamos.main.BestDialogFragment;
import com.mitato.vamos.model.input.FileDto;
import com.mitato.vamos.model.input.UserDto;
import com.mitato.vamos.model.output.OutputDriverDataDto;
import com.mitato.vamos.tool.API;
import com.mitato.vamos.tool.MediaInterceptor;

import java.util.Objects;

@SuppressWarnings("ALL")
public class DriverDataDialog extends BestDialogFragment.Handler {
    private CardView licenseContainerView;
    /**
     * Outgoing payload shared by the upload callback, the load callback and the save handler; it
     * carries the license file from upload until save.
     */
    private final OutputDriverDataDto outputDriverDataDto = new OutputDriverDataDto();
    /**
     * Kept so the reply to put is handled by the same code as the initial load, redrawing the form
     * and enabling the button.
     */
    private API.Success<UserDto.DriverData> completion;
    /**
     * Created in onCreateView; the result forwarders dereference it, so they rely on the view
     * having been created first.
     */
    private MediaInterceptor mediaInterceptor;

    public static DriverDataDialog getInstance(FragmentManager fm) {
        return BestDialogFragment.getInstance(fm, new DriverDataDialog());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dialog_driver_data, container, false);
        final TextView experienceView = Objects.requireNonNull(rootView.findViewById(R.id.experience));
        final TextView statusView = Objects.requireNonNull(rootView.findViewById(R.id.status));
        final Button button = Objects.requireNonNull(rootView.findViewById(R.id.save));

        mediaInterceptor = new MediaInterceptor(bestDialogFragment);

        licenseContainerView = rootView.findViewById(R.id.licenseContainer);
        licenseContainerView.setOnClickListener(new View.OnClickListener() {
            // Built once when the listener is created and reused for every tap on the license
            // card.
            private final PhotoChooser photoChooser = PhotoChooser.getInstance(bestDialogFragment.getChildFragmentManager(), source -> {
                final MediaInterceptor.Request.Image.Jpg imageParams = new MediaInterceptor.Request.Image.Jpg("userLicense");
                // Upload reports progress through three callbacks: extraction shows the uploading
                // text in gray, upload stores the file and uses the primary color, and failure
                // shows the error in gray.
                mediaInterceptor.onRequest(imageParams.quick(getContext(), source), new MediaInterceptor.Completion(){
                    @Override
                    public void onExtracted(Uri uri) {
                        onFinal(false, getContext().getString(R.string.file_uploading));
                    }

                    @Override
                    public void onUploaded(FileDto file) {
                        // Stored before the redraw; save refuses to send while this is null.
                        outputDriverDataDto.license = file.file;

                        onFinal(true, getContext().getString(R.string.file_uploaded_format, file.file));
                    }

                    @Override
                    public void onFailed(Throwable throwable) {
                        onFinal(false, Txt.des(throwable));
                    }

                    private void onFinal(boolean isSuccess, String text) {
                        final int colorId = isSuccess ? R.color.colorPrimaryDark : R.color.colorGray;
                        onDrawRegistrationForm(colorId, text);
                    }
                });
            });

            @Override
            public void onClick(View v) {
                photoChooser.show();
            }
        });

        // The assignment inside the call keeps the callback for put; if the load fails, the dialog
        // closes.
        API.User.DriverData.get(completion = driverData -> {
            // A null license means no file is on record, so the label is gray with the
            // not-uploaded text.
            final boolean uploaded = driverData.license != null;
            experienceView.setText(String.valueOf(driverData.experience));
            onDrawRegistrationForm(uploaded ? R.color.colorPrimaryDark : R.color.colorGray, getContext().getString(uploaded ? R.string.file_uploaded : R.string.file_not_uploaded));

            UserDto.DriverData.Status status = driverData.getStatus(getContext());

            statusView.setTextColor(status.getColor());
            statusView.setText(status.getText());

            outputDriverDataDto.update(driverData);

            // Save is enabled only here, after the payload has been updated from the loaded data.
            button.setEnabled(true);
        }, e -> dismiss());

        // Validation errors are thrown as Exceptions carrying user-facing text and shown through
        // Txt.failed; every failure path enables the button again.
        button.setOnClickListener(clickedView -> {
            try {
                button.setEnabled(false);

                final int experienceValue;
                try {
                    // Any parse failure, such as empty or non-numeric text, becomes the same
                    // single message.
                    experienceValue = Integer.parseInt(experienceView.getText().toString().trim());
                } catch (Throwable e) {
                    throw new Exception("Input your experience...");
                }

                // The accepted range is 1 to 60 inclusive: 0 and 61 are rejected, 60 passes.
                if (experienceValue < 1 || experienceValue > 60)
                    throw new Exception("Limit experience!");

                // Experience is stored before the license check, so it stays in the payload even
                // when that check fails.
                outputDriverDataDto.experience = experienceValue;

                if (outputDriverDataDto.license == null)
                    throw new Exception("Set driver license...");

                // On success the shared completion enables the button again; on failure this
                // handler does.
                API.User.DriverData.put(outputDriverDataDto, completion, throwable -> {
                    Txt.failed(getContext(), throwable);

                    button.setEnabled(true);
                });
            } catch (Throwable e) {
                Txt.failed(getContext(), e);

                button.setEnabled(true);
            }
        });

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded first so the interceptor can continue a media request that was waiting on a
        // permission.
        mediaInterceptor.onRequestPermissionsResult(requestCode, permissions, grantResults);

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mediaInterceptor.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies one resource color to both the license icon and its text, then sets the text. It
     * finds its views under licenseContainerView, so onCreateView must have run.
     */
    private void onDrawRegistrationForm(int colorId, String text) {
        final int color = getContext().getResources().getColor(colorId);

        final ImageView iconView = licenseContainerView.findViewById(R.id.licenseIcon);
        final TextView textView = licenseContainerView.findViewById(R.id.licenseText);

        iconView.setColorFilter(color);
        textView.setTextColor(color);
        textView.setText(text);
    }
}
