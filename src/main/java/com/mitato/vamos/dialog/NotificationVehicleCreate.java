/*
 * Prompts the user to create a vehicle, with one button that opens the Vehicles activity and one
 * that hides the dialog. Both buttons share one onClick, which calls the base handler and cancels
 * the dialog.
 */
package com.mitato.vamos.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mitato.vamos.R;
import com.mitato.vamos.activity.Vehicles;
import com.mitato.vamos.main.MainDialog;

public class NotificationVehicleCreate extends MainDialog {

    public NotificationVehicleCreate(Activity activity) {
        super(activity);
    }

    @Override
    protected View getView(Bundle savedInstanceState, LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_notification_vehicle_create, container, false);
        view.findViewById(R.id.vehicles).setOnClickListener(this);
        view.findViewById(R.id.hide).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the vehicles button starts an activity; both buttons then reach the base handler
        // and cancel.
        if (v.getId() == R.id.vehicles) {
            Intent intent = new Intent(getContext(), Vehicles.class);
            getContext().startActivity(intent);
        }

        super.onClick(v);
        cancel();
    }
}
