/*
 * Centred, full-width dialog with a transparent window that closes on any touch reaching its decor
 * view. onCreate is final, so subclasses supply content only through getView, whose result is
 * placed in the layout's container frame. They can react through the empty show, dismiss and click
 * hooks; the show and dismiss hooks are registered on the dialog itself.
 */
package com.mitato.vamos.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.mitato.vamos.R;

import java.util.Objects;

public abstract class MainDialog extends Dialog implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener, View.OnClickListener {
    /**
     * Both are null until onCreate runs, and both are set before getView is called, so subclasses
     * can use them from getView onward.
     */
    protected Window window = null;
    protected FrameLayout rootView = null;
    public final Activity activity;

    public MainDialog(final Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        setOnShowListener(this);
        setOnDismissListener(this);
        setContentView(R.layout.dialog);
        this.window = Objects.requireNonNull(getWindow());

        window.setGravity(Gravity.CENTER_VERTICAL);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The status bar is drawn normally, and the window draws the system bar backgrounds
        // itself.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.getDecorView().setOnTouchListener((view, motionEvent) -> {
            cancel();
            view.performClick();
            return true;
        });

        rootView = this.findViewById(R.id.root);
        FrameLayout container = this.rootView.findViewById(R.id.container);
        // getView gets the container as parent for layout parameters, and its result is added to
        // that container.
        container.addView(getView(savedInstanceState, getLayoutInflater(), container));
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {

    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {

    }

    @Override
    public void onClick(View view) {

    }

    protected abstract View getView(final Bundle savedInstanceState, final LayoutInflater layoutInflater, final ViewGroup rootViewGroup);
}
