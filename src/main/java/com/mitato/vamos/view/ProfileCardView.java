/*
 * Builds a card of titled rows. Each row holder is inflated from a layout, given its title and
 * full-width, content-height params, and appended after the existing children. addRow then
 * inflates a value text into that holder, so rows appear in call order.
 */
package com.mitato.vamos.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitato.vamos.R;

import java.util.Objects;

public class ProfileCardView extends LinearLayout {

    /**
     * One shared params object is set on every row holder.
     */
    private static final FrameLayout.LayoutParams LP = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

    public ProfileCardView(Context context) {
        super(context);
    }

    public ProfileCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayout getItemHolder(String title) {
        // requireNonNull throws at once if the context gives no inflater service.
        LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // With attachToRoot false, the holder itself is returned and cast; it is attached
        // explicitly further down.
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.dashboard_profile_item_card, this, false);
        TextView titleView = view.findViewById(R.id.title);
        titleView.setText(title);
        view.setLayoutParams(LP);
        addView(view);
        return view;
    }

    /**
     * Appends a titled row with the value under its title, and returns the value's view.
     */
    public TextView addRow(String title, String value) {
        // The holder is already attached to the card before its value view is added.
        final RelativeLayout holder = getItemHolder(title);
        final TextView valueView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.profile_item_value, holder, false);
        valueView.setText(value);
        holder.addView(valueView);
        return valueView;
    }
}
