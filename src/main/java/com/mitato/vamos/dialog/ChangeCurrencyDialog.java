/*
 * Asks the user to pick a currency and saves the choice on the server. The view reuses the generic
 * action layout and puts a Spinner into its container. The currency list is loaded asynchronously,
 * and only when it arrives are the spinner adapter and the action button's listener set. When the
 * change succeeds, the optional callback and Profile are updated with the chosen currency and the
 * dialog closes; any failure is reported through Txt.failed.
 */
package com.mitato.vamos.dialog;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.mitato.vamos.R;
import com.mitato.vamos.activity.Txt;
import com.mitato.vamos.fragment.main.Profile;
import com.mitato.vamos.main.BestDialogFragment;
import com.mitato.vamos.main.MainTool;
import com.mitato.vamos.model.input.CurrencyDto;
import com.mitato.vamos.tool.API;

public class ChangeCurrencyDialog extends BestDialogFragment.Handler {

    public interface Action {
        interface OnChangeCurrency {
            void onChangeCurrency(CurrencyDto currency);
        }
    }

    /**
     * The callback may be left null; it is checked before each use.
     */
    public static ChangeCurrencyDialog getInstance(FragmentManager fm, Action.OnChangeCurrency onChangeCurrency) {
        ChangeCurrencyDialog dialog = BestDialogFragment.getInstance(fm, new ChangeCurrencyDialog());
        dialog.onChangeCurrency = onChangeCurrency;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_action, container, false);
        TextView titleView = view.findViewById(R.id.title);
        titleView.setText(R.string.change_currency);
        TextView subtitleView = view.findViewById(R.id.subtitle);
        subtitleView.setText(R.string.change_currency_description);
        subtitleView.setVisibility(View.VISIBLE);
        Spinner spinner = new Spinner(getContext());
        spinner.setLayoutParams(MainTool.View.MP_WC);
        FrameLayout container_ = view.findViewById(R.id.container);
        container_.addView(spinner);

        // The adapter and the button listener are only set inside this success callback, so until
        // the list loads the button does nothing from this code and the spinner is empty.
        API.Info.getAllCurrencies(currencies -> {
            spinner.setAdapter(new BaseAdapter() {
                // Converts 12 dp into pixels for the current screen, for example 24 px at a
                // density of 2.0.
                private final int padding = Math.round(
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                                ChangeCurrencyDialog.this.getContext().getResources().getDisplayMetrics()
                        )
                );

                @Override
                public int getCount() {
                    return currencies.length;
                }

                @Override
                public CurrencyDto getItem(int position) {
                    return currencies[position];
                }

                @Override
                public long getItemId(int position) {
                    // The id is taken from the item's hashCode, so two equal items can share an
                    // id.
                    return getItem(position).hashCode();
                }

                @Override
                public View getView(int position, View v, ViewGroup parent) {
                    // A new TextView is built for every row and the recycled view v is never
                    // reused; rows show only the currency code.
                    TextView txt = new TextView(ChangeCurrencyDialog.this.getContext());
                    txt.setLayoutParams(MainTool.View.MP_WC);
                    txt.setText(getItem(position).code);
                    txt.setPadding(padding, padding, padding, padding);
                    return txt;
                }
            });

            view.findViewById(R.id.action).setOnClickListener(l -> {
                try {
                    // With an empty list getSelectedItem returns null, and the
                    // NullPointerException from getId is caught below and reported.
                    CurrencyDto currency = (CurrencyDto) spinner.getSelectedItem();
                    API.User.changeCurrency(currency.getId(),
                            result -> {
                                // The callback runs before Profile is updated and before the
                                // dialog closes.
                                if (onChangeCurrency != null){
                                    onChangeCurrency.onChangeCurrency(currency);
                                }
                                Profile.setCurrency(currency);
                                dismiss();
                            }, e -> Txt.failed(getContext(), e));
                } catch (Exception e) {
                    Txt.failed(getContext(), e);
                }
            });

        }, e -> Txt.failed(getContext(), e));

        return view;
    }

    public Action.OnChangeCurrency onChangeCurrency;
}
