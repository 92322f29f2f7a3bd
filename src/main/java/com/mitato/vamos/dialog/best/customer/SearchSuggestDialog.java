/*
 * Collects a price and a comment for a request to join a found trip. getInstance stores the
 * request, the participant and the callback on the instance, and onCreateView relies on all three.
 * Send writes the inputs into the NewParticipantDto and posts it with addLikeParticipant. The
 * participant the server returns goes to OnJoin, and the dialog closes afterwards.
 */
package com.mitato.vamos.dialog.best.customer;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import com.mitato.vamos.R;
import com.mitato.vamos.activity.Txt;
import com.mitato.vamos.main.BestDialogFragment;
import com.mitato.vamos.model.input.TripDto;
import com.mitato.vamos.model.output.NewParticipantDto;
import com.mitato.vamos.tool.API;

/**
 * Asks to join a found trip: the customer may offer a price and a comment, the request is sent
 * and the new participant is handed to the caller.
 */
public class SearchSuggestDialog extends BestDialogFragment.Handler {
    /**
     * Receives the participant the server created; it may throw.
     */
    public interface OnJoin {
        void onJoin(TripDto.Participant.Customer newParticipant) throws Throwable;
    }

    /**
     * Set only in getInstance; its price and comment are overwritten on each send.
     */
    private NewParticipantDto newParticipant;
    private TripDto.Participant.Customer participant;
    private OnJoin onJoin;

    public static SearchSuggestDialog getInstance(FragmentManager fm, NewParticipantDto newParticipant,
                                                  TripDto.Participant.Customer participant, OnJoin onJoin) {
        final SearchSuggestDialog instance = BestDialogFragment.getInstance(fm, new SearchSuggestDialog());
        instance.newParticipant = newParticipant;
        instance.participant = participant;
        instance.onJoin = onJoin;
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dialog_search_suggest, container, false);
        final EditText priceView = rootView.findViewById(R.id.price);
        final EditText commentView = rootView.findViewById(R.id.comment);

        // The trip's own price is offered; an empty field sends none, so that price stands.
        if (participant.payment.price != null)
            priceView.setText(String.valueOf(participant.payment.price));

        rootView.findViewById(R.id.send).setOnClickListener(view -> {
            try {
                final String price = priceView.getText().toString().trim();
                // "150" becomes 150.0, and an empty field becomes null. Text Float can't parse,
                // such as "12,5", throws before any request is made and is reported below.
                newParticipant.price = price.isEmpty() ? null : Float.valueOf(price);
                // The comment is trimmed, so an empty field sends an empty string, not null.
                newParticipant.comment = commentView.getText().toString().trim();
                API.Trip.Customer.addLikeParticipant(newParticipant, customer -> {
                    onJoin.onJoin(customer);
                    // Reached only if onJoin returns normally; if it throws, the dialog stays
                    // open.
                    dismiss();
                }, error -> Txt.failed(getContext(), error));
            } catch (Throwable throwable) {
                Txt.failed(getContext(), throwable);
            }
        });
        rootView.findViewById(R.id.hide).setOnClickListener(view -> dismiss());

        return rootView;
    }

    @Override
    public int getWidthForDialog() {
        final DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // On a screen 1080 pixels wide the dialog is 972 pixels wide.
        return (int) (displayMetrics.widthPixels * 0.9);
    }
}
