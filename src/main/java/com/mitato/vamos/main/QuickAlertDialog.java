/*
 * Builds, but doesn't show, an AlertDialog with a message and optional positive and negative
 * buttons. The shorter overloads fill in a default warning message or a string resource, and null
 * for the parts they omit.
 */
package com.mitato.vamos.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.mitato.vamos.R;

public class QuickAlertDialog {

    public static class Button {
        private final DialogInterface.OnClickListener handler;
        /**
         * Used as the label when the one-argument constructor is chosen.
         */
        private String text = "OK";

        /**
         * A null handler leaves the button only closing the dialog.
         */
        public Button(DialogInterface.OnClickListener handler) {
            this.handler = handler;
        }

        public Button(String text, DialogInterface.OnClickListener handler) {
            this.text = text;
            this.handler = handler;
        }
    }

    /**
     * Null buttons are left off, and the caller must call show on the returned dialog.
     */
    public static AlertDialog create(Context context, String message, @Nullable Button button_positive, @Nullable Button button_negative, @Nullable DialogInterface.OnDismissListener dismiss) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (dismiss != null)
            builder.setOnDismissListener(dismiss);

        builder.setMessage(message);

        if (button_positive != null)
            builder.setPositiveButton(button_positive.text, button_positive.handler);

        if (button_negative != null)
            builder.setNegativeButton(button_negative.text, button_negative.handler);

        return builder.create();
    }

    /**
     * Uses the default warning text with only a positive button.
     */
    public static AlertDialog create(Context context, @Nullable Button button_positive, @Nullable DialogInterface.OnDismissListener dismiss) {
        return create(
                context,
                context.getString(R.string.warning_atomically),
                button_positive,
                null,
                dismiss
        );
    }

    /**
     * Resolves the message from a string resource, with no dismiss listener.
     */
    public static AlertDialog create(Context context, @StringRes int message, @Nullable Button button_positive, @Nullable Button button_negative) {
        return create(
                context,
                context.getString(message),
                button_positive,
                button_negative,
                null
        );
    }

    /**
     * Default warning text, a positive button only, and no dismiss listener.
     */
    public static AlertDialog create(Context context, @Nullable Button button_positive) {
        return create(
                context,
                context.getString(R.string.warning_atomically),
                button_positive,
                null,
                null
        );
    }

}
