/*
 * Shows caller-supplied content inside a shared dialog layout. Each factory and the Builder link a
 * new fragment and its Executor to each other. onCreateDialog sets up the window, and onCreateView
 * wraps the content from getView or the executor in the layout's container. Show and dismiss
 * events are passed on to the executor. When the three-argument factory supplied a FragmentManager
 * and tag, show() uses them and onDismiss removes the fragment by that tag.
 */
package com.mitato.vamos.main;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.mitato.vamos.R;

public class MainDialogFr extends DialogFragment implements View.OnClickListener, DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

    /**
     * Supplies the content view and receives the dialog's show and dismiss callbacks, whose
     * defaults do nothing. mainDialog is filled in by the factory or Builder, so an executor can
     * reach and dismiss its own dialog.
     */
    public static abstract class Executor implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener, View.OnClickListener {

        public MainDialogFr mainDialog;

        public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

        @Override public void onShow(DialogInterface dialog) {}

        @Override public void onDismiss(DialogInterface dialog) {}

        @Override public void onClick(View v) {}

    }

    public static class Builder {

        private final MainDialogFr mainDialogFr;

        /**
         * Links the fragment and executor in both directions, just as the one-argument getInstance
         * does.
         */
        public Builder(Executor executor) {
            this.mainDialogFr = new MainDialogFr();
            mainDialogFr.executor = executor;
            executor.mainDialog = mainDialogFr;
        }

        public MainDialogFr build() {
            return this.mainDialogFr;
        }

    }

    public static MainDialogFr getInstance(MainDialogFr.Executor executor) {
        final MainDialogFr mainDialog = new MainDialogFr();
        mainDialog.executor = executor;
        executor.mainDialog = mainDialog;
        return mainDialog;
    }

    /**
     * Keeps the manager and tag so that show() and onDismiss can use them later without being
     * passed them again.
     */
    public static MainDialogFr getInstance(FragmentManager fragmentManager, String tag,  MainDialogFr.Executor executor) {
        final MainDialogFr mainDialog = new MainDialogFr();
        mainDialog.fragmentManager = fragmentManager;
        mainDialog.tag = tag;
        mainDialog.executor = executor;
        executor.mainDialog = mainDialog;
        return mainDialog;
    }

    /**
     * Returns true only if some fragment holds the tag. A fragment of another class under that tag
     * makes the cast throw ClassCastException. commitAllowingStateLoss lets the removal go through
     * even after the host has saved its state.
     */
    public static boolean removeDialog(FragmentManager fragmentManager, String tag) {
        final MainDialogFr mainDialog;
        if ((mainDialog = (MainDialogFr) fragmentManager.findFragmentByTag(tag)) != null) {
            fragmentManager.beginTransaction().remove(mainDialog).commitAllowingStateLoss();
            return true;
        }
        return false;
    }

    public String tag;
    public FragmentManager fragmentManager;
    protected MainDialogFr.Executor executor;
    /**
     * Set in onCreateDialog and read again in onResume, which relies on it being non-null.
     */
    public Window window;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog, container, false);
        // A click on the root layout dismisses the dialog, unless a child view handles the click
        // first.
        v.setOnClickListener(v1 -> MainDialogFr.this.dismiss());

        final FrameLayout frameLayout = v.findViewById(R.id.container);

        // A subclass's getView wins, and the executor is only the fallback. If both give null, the
        // container stays empty.
        View contentView = getView(savedInstanceState, inflater, container);
        if (contentView == null && executor != null)
            contentView = executor.onCreateView(inflater, container, savedInstanceState);
        if (contentView != null)
            frameLayout.addView(contentView);

        return v;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Fails here rather than letting onResume dereference a null window later.
        if (null == (this.window = dialog.getWindow()))
            throw new RuntimeException("Window in MainDialog is NULL!");
        window.setGravity(Gravity.CENTER_VERTICAL);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The window spans the full width and takes the height of its content.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.setOnCancelListener(MainDialogFr.this);
        dialog.setOnShowListener(MainDialogFr.this);

        return dialog;
    }

    protected View getView(@Nullable Bundle savedInstanceState, LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    // Listeners
    @Override
    public void onClick(View view) {}

    @Override
    public void onShow(DialogInterface dialog) {
        if (executor != null)
            executor.onShow(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (executor != null)
            executor.onDismiss(dialog);

        // Removal by tag runs only for dialogs built with the three-argument factory, where both
        // values are set.
        if (fragmentManager != null && tag != null)
            removeDialog(fragmentManager, tag);

        super.onDismiss(dialog);
    }

    // Control
    @Override
    public void show(FragmentManager manager, String tag) {
        // The isAdded check keeps a second call from adding the same fragment instance twice,
        // which FragmentManager would reject.
        if (!isAdded())
            super.show(manager, tag);
    }

    @Override
    public void showNow(FragmentManager manager, String tag) {
        if (!isAdded())
            super.showNow(manager, tag);
    }

    /**
     * Does nothing unless both the manager and the tag were set. showNow commits the transaction
     * immediately rather than queueing it.
     */
    public void show() {
        if (fragmentManager != null && tag != null)
            showNow(fragmentManager, tag);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the width, height and gravity set in onCreateDialog each time the fragment
        // resumes.
        WindowManager.LayoutParams params = window.getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER_VERTICAL;
        window.setAttributes(params);
    }
}
