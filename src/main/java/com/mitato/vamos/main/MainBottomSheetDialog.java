/*
 * Bottom sheet dialog whose window fills the screen over an undimmed, mostly opaque white
 * background and closes on any touch that reaches its decor view. Subclasses provide the content
 * through getView, which onCreate calls once and places in the layout's root frame. onCreate also
 * registers the dialog as its own show listener, whose default does nothing.
 */
package com.mitato.vamos.main;

import android.app.Activity;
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

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.mitato.vamos.R;

import java.util.Objects;

public abstract class MainBottomSheetDialog extends BottomSheetDialog implements DialogInterface.OnShowListener {
    public MainBottomSheetDialog(final Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        setOnShowListener(this);
        setContentView(R.layout.dialog_bottom);

        final Window window = Objects.requireNonNull(getWindow());
        window.setGravity(Gravity.BOTTOM);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Alpha 204 of 255 is 80 percent opacity.
        window.setBackgroundDrawable(new ColorDrawable(Color.argb(204, 255, 255, 255)));

        // Returning true consumes the event, so the first touch that reaches the decor view
        // cancels the dialog. performClick keeps accessibility click handling informed.
        window.getDecorView().setOnTouchListener((view, motionEvent) -> {
            cancel();
            view.performClick();
            return true;
        });

        final FrameLayout frameLayout = this.findViewById(R.id.rootView);
        // Called after setContentView, so the frame it fills already exists.
        frameLayout.addView(getView(savedInstanceState, getLayoutInflater(), frameLayout));
    }

    @Override
    public void onShow(final DialogInterface dialog) {

    }

    protected abstract View getView(final Bundle savedInstanceState, final LayoutInflater layoutInflater, final ViewGroup rootViewGroup);
}
