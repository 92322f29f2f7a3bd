/*
 * Dialog that asks for an arrival radius on a slider and then for one of two search types. The
 * slider's listener clamps values the user picks to between 1 and 20 and keeps a title in step
 * with the value. Either button reports the radius as a whole number and whether the planned
 * button was tapped, then closes the dialog.
 */
package com.mitato.vamos.dialog.best;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.slider.Slider;
import com.mitato.vamos.R;
import com.mitato.vamos.main.BestDialogFragment;

import java.util.Objects;

public class SearchTypeDialog extends BestDialogFragment.Handler {
    public interface Action {
        interface OnSelect {
            void onSelected(int value, boolean active);
        }
    }

    private Action.OnSelect onSelect;

    public static SearchTypeDialog getInstance(FragmentManager fm, Action.OnSelect onSelect) {
        final SearchTypeDialog instance = BestDialogFragment.getInstance(fm, new SearchTypeDialog());
        instance.onSelect = onSelect;

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dialog_search_type, container, false);
        final Slider slider = Objects.requireNonNull(rootView.findViewById(R.id.radius_value));

        slider.addOnChangeListener(new Slider.OnChangeListener() {
            private final TextView radiusTitleView = rootView.findViewById(R.id.radius_title);

            @Override
            public void onValueChange(Slider slider, float v, boolean b) {
                if (b) {
                    // Clamped only for user changes (b true); the setValue here is not a user
                    // change, so it does not clamp again. For example, 25 becomes 20 and 0.4
                    // becomes 1.
                    v = Math.max(Math.min(v, 20), 1);
                    slider.setValue(v);
                }

                // The radius is shown truncated to an int, e.g. 3.7 shows as 3.
                radiusTitleView.setText(getContext().getResources().getString(R.string.radius_of_arrival_format, (int) v));
            }
        });

        // The listener is attached first, so this starting value of 1 also updates the title
        // whenever it differs from the slider's current value.
        slider.setValue(1);

       final View.OnClickListener listener = view -> {
            // active is true only for the planned button; performing reports false. There is no
            // null check, so the factory must be given a callback.
            onSelect.onSelected((int) slider.getValue(), view.getId() == R.id.planned);

            dismiss();
        };

        rootView.findViewById(R.id.performing).setOnClickListener(listener);
        rootView.findViewById(R.id.planned).setOnClickListener(listener);

        return rootView;
    }

    @Override
    public int getWidthForDialog() {
        // 90% of the screen width, e.g. 648 px on a 720 px wide display.
        final DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        return (int) (displayMetrics.widthPixels * 0.9);
    }
}
