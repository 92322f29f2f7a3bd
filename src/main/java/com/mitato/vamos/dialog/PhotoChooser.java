/*
 * A bottom sheet that offers camera or gallery as a photo source. A tap reports the choice either
 * to one Completion or to the matching Action, then dismisses the sheet. show() adds the fragment
 * to the stored FragmentManager under a random per-instance tag and commits at once, so
 * getInstance must have supplied that manager.
 */
package com.mitato.vamos.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.mitato.vamos.R;

import java.util.UUID;

public class PhotoChooser extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Generated once for each instance, so two choosers never share a fragment tag.
     */
    private final String TAG;

    private Completion completion;

    public interface Completion {
        void onCompletion(boolean isCamera);
    }

    private Action galleryAction;
    private Action cameraAction;

    private FragmentManager fm;

    public interface Action {
        void onAction();
    }

    public PhotoChooser() {
        TAG = UUID.randomUUID().toString();
    }

    public static PhotoChooser getInstance(FragmentManager fm, Completion completion) {
        PhotoChooser dialog = new PhotoChooser();
        dialog.completion = completion;
        dialog.fm = fm;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dashboard_profile_item_photo_add_dialog, container, false);

        v.findViewById(R.id.cameraContainer).setOnClickListener(this);
        v.findViewById(R.id.galleryContainer).setOnClickListener(this);

        return v;
    }

    public PhotoChooser withCompletion(Completion completion) {
        this.completion = completion; return this; }

    public void setGalleryAction(Action galleryAction) {
        this.galleryAction = galleryAction;
    }

    public void setCameraAction(Action cameraAction) {
        this.cameraAction = cameraAction;
    }

    @Override
    public void onClick(View v) {
        boolean camera = v.getId() == R.id.cameraContainer;
        // A set Completion takes precedence, and the camera and gallery Actions are only used
        // while completion is null.
        if (completion != null) completion.onCompletion(camera);
        else {
            Action action = camera
                    ? cameraAction
                    : galleryAction;
            if (action != null) action.onAction();
        }

        // Dismisses after any tap, even when no callback was set.
        dismiss();
    }

    public void show() {
        FragmentTransaction transaction = fm.beginTransaction();

        // Adds the fragment only if this tag is not already in the manager, so calling show twice
        // does not add it twice.
        if (fm.findFragmentByTag(TAG) == null) {
            transaction.add(this, TAG);
        }

        // commitNow applies the transaction synchronously, so the sheet is attached when show
        // returns.
        transaction.show(this).commitNow();
    }
}
