/*
 * Dialog that reads a numeric code the user types and hands it, together with the dialog itself,
 * to the OnCode callback. The dialog does not close itself; passing the instance lets the callback
 * decide when to dismiss it. Text that is not a valid int, such as an empty field, letters or a
 * value beyond int range, is reported in a long toast instead.
 */
package com.mitato.vamos.dialog.best;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.mitato.vamos.R;
import com.mitato.vamos.activity.Txt;
import com.mitato.vamos.main.BestDialogFragment;

public class VerificationDialog extends BestDialogFragment.Handler {
    public interface Action {
        interface OnCode {
            void onCode(VerificationDialog dialog, int code);
        }
    }

    private Action.OnCode onCode;

    public static VerificationDialog getInstance(FragmentManager fm, Action.OnCode onCode) {
        final VerificationDialog instance = BestDialogFragment.getInstance(fm, new VerificationDialog());
        instance.onCode = onCode;

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.authentication_code, container, false);

        rootView.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            private final TextView codeView = rootView.findViewById(R.id.code);

            @Override
            public void onClick(View view) {
                try {
                    // Surrounding spaces are trimmed, and leading zeros are lost, so "0123"
                    // arrives as 123.
                    final int code = Integer.parseInt(codeView.getText().toString().trim());

                    onCode.onCode(VerificationDialog.this, code);
                } catch (Throwable e) {
                    // Exceptions thrown inside onCode are caught here as well and shown the same
                    // way.
                    Toast.makeText(bestDialogFragment.requireContext(), Txt.des(e), Toast.LENGTH_LONG).show();
                }
            }
        });

        return rootView;
    }
}
