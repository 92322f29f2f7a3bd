/*
 * Dialog with a combined date and time picker that returns the chosen moment to a caller-supplied
 * callback. The earliest selectable date is the moment the view is built. The done button passes
 * the picker's date to the callback, if one is set, and then closes the dialog.
 */
package com.mitato.vamos.dialog.best;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.mitato.vamos.R;
import com.mitato.vamos.main.BestDialogFragment;

import java.util.Date;

public class SelectDateDialog extends BestDialogFragment.Handler {
    public interface Action {
        interface OnSelectDate { void onSelectDate(Date date); }
    }

    /**
     * Public, so a caller can also set or replace it after getInstance.
     */
    public Action.OnSelectDate onSelectDate;

    public static SelectDateDialog getInstance(FragmentManager fm, Action.OnSelectDate onSelectDate) {
        final SelectDateDialog selectDateDialog = BestDialogFragment.getInstance(fm, new SelectDateDialog());
        selectDateDialog.onSelectDate = onSelectDate;

        return selectDateDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dialog_select_date, container, false);
        final SingleDateAndTimePicker singleDateAndTimePicker = rootView.findViewById(R.id.datetime);

        // The minimum is fixed when the view is built and is not refreshed while the dialog stays
        // open.
        singleDateAndTimePicker.setMinDate(new Date());

        rootView.findViewById(R.id.done).setOnClickListener(view -> {
            if (onSelectDate != null)
                onSelectDate.onSelectDate(singleDateAndTimePicker.getDate());

            dismiss();
        });

        return rootView;
    }
}
