/*
 * Turns a throwable into display text, using its message or else its toString when the message is
 * null, and shows that text as a long toast and an error log entry.
 */
package com.mitato.vamos.activity;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class Txt {

    public static void printError(Throwable throwable) {
        Log.e("TxtError", des(throwable));
    }

    public static String des(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null ? String.valueOf(throwable) : message;
    }

    public static void failed(Context context, Throwable throwable) {
        String des = des(throwable);
        Toast.makeText(context, des, Toast.LENGTH_LONG).show();
        Log.e("HTTP Failed", des);
    }
}
