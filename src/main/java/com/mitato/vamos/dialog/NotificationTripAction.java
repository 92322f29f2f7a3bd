/*
 * Shows a notification text with two buttons, one that opens the trips tab and one that hides the
 * dialog. Every tap first cancels the dialog. The trips button then hides the trip details,
 * switches the main screen to the trip tab and runs the optional afterTapTrips callback.
 */
package com.mitato.vamos.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitato.vamos.R;
import com.mitato.vamos.activity.Main;
import com.mitato.vamos.fragment.main.Trip;
import com.mitato.vamos.main.MainDialog;

public class NotificationTripAction extends MainDialog {

    private final String text;
    private final Runnable afterTapTrips;

    public NotificationTripAction(Activity activity, String text, Runnable afterTapTrips) {
        super(activity);
        this.text = text;
        this.afterTapTrips = afterTapTrips;
    }

    @Override
    protected View getView(Bundle savedInstanceState, LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_notification_trip_action, container, false);
        TextView description = view.findViewById(R.id.description);
        description.setText(text);

        view.findViewById(R.id.trips).setOnClickListener(this);
        view.findViewById(R.id.hide).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Cancels for both buttons, so Hide needs no branch of its own.
        super.cancel();
        if (v.getId() == R.id.trips) {
            // hide trip details before switching to the trips fragment
            try {
                // The lookup or the cast can fail, for example when the Trip fragment does not
                // exist yet; the exception is swallowed so the tab switch still happens.
                Trip trip = Main.instance.objects.get(R.id.dashboard_bottom_menu_trip, Trip.class);
                trip.setDetailVisibility(false);
            } catch (Exception ignore) {
            }

            Main.instance.onChangeFragment(R.id.dashboard_bottom_menu_trip);
            // The callback runs only after the fragment has been switched and may be null.
            if (afterTapTrips != null) afterTapTrips.run();
        }
    }
}
