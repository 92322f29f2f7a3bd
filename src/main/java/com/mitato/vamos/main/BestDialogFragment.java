/*
 * Hosts dialog content, built by a Handler subclass, inside a DialogFragment. getInstance creates
 * the fragment, links it and the handler to each other, and returns the handler, through which the
 * caller shows or dismisses the dialog. show adds the fragment under its own tag only if it is
 * absent and commits at once. The fragment wraps the handler's view in a common dialog layout and
 * forwards view creation, permission results, activity results and dismissal to the handler,
 * calling the handler before the framework's own handling. Handler.onViewCreated then centres the
 * dialog, makes it transparent and takes its width from getWidthForDialog.
 */
package com.mitato.vamos.main;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import androidx.fragment.app.FragmentTransaction;

import com.mitato.vamos.R;

import java.util.UUID;

public final class BestDialogFragment extends DialogFragment {
    /**
     * A random tag per instance keeps separate dialogs apart in the fragment manager and lets show
     * recognise one that is already added.
     */
    public final String TAG = UUID.randomUUID().toString();
    private FragmentManager fragmentManager;
    /**
     * Set only by getInstance. An instance recreated by the framework has none, which onCreate and
     * onCreateView check.
     */
    private Handler handler;

    public static <T extends Handler> T getInstance(final FragmentManager fragmentManager, final T handler) {
        final BestDialogFragment bestDialogFragment = new BestDialogFragment();
        // The links go both ways: the handler reaches the fragment to show it, dismiss it and get
        // its context.
        handler.bestDialogFragment = bestDialogFragment;
        bestDialogFragment.fragmentManager = fragmentManager;
        bestDialogFragment.handler = handler;
        return handler;
    }

    /**
     * Recreated by the framework (a rotation, a restored process), the fragment has no handler to
     * build its content from, so it closes.
     */
    @Override
    public void onCreate(final @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (handler == null)
            dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(final @NonNull LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState) {
        // Without a handler there is no content to build; onCreate has already asked for
        // dismissal.
        if (handler == null)
            return null;
        final View rootView = inflater.inflate(R.layout.dialog_layout, container, false);
        final FrameLayout frameView = rootView.findViewById(R.id.frameView);
        // The handler inflates its view with the dialog root as parent, and the view is placed in
        // the layout's frame. Window styling follows once the content is in.
        final View view = handler.onCreateView(inflater, (ViewGroup) rootView, savedInstanceState);
        frameView.addView(view);
        handler.onViewCreated(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(final @NonNull View view, final @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        handler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        handler.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDismiss(@NonNull final DialogInterface dialog) {
        handler.onDismiss(dialog);
        super.onDismiss(dialog);
    }

    private void show() {
        final FragmentTransaction beginTransaction = fragmentManager.beginTransaction();

        // Calling show again on a fragment that is already added only shows it again, instead of
        // adding it a second time.
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            beginTransaction.add(this, TAG);
        }

        beginTransaction.show(this);
        // Commits synchronously, even after the activity's state is saved, at the cost of this
        // change not being kept in saved state.
        beginTransaction.commitNowAllowingStateLoss();
    }

    public static abstract class Handler implements View.OnClickListener, DialogInterface.OnDismissListener {
        public DialogInterface.OnDismissListener onDismissListener;
        protected BestDialogFragment bestDialogFragment;

        public Handler() {
        }

        /**
         * Returns the content placed in the dialog's frame; it is called on each view creation.
         */
        public abstract View onCreateView(final LayoutInflater inflater, final ViewGroup frameLayout, final Bundle savedInstanceState);

        public void onViewCreated(final View rootView) {
            final Dialog dialog = bestDialogFragment.getDialog();

            // getDialog is null when the fragment is not shown as a dialog, and the window may
            // also be null; in either case the content is left unstyled.
            if (dialog == null) {
                return;
            }

            final Window window = dialog.getWindow();

            if (window == null) {
                return;
            }

            window.setGravity(Gravity.CENTER);

            dialog.setCanceledOnTouchOutside(true);
            // A fully transparent colour, so only the content's own background shows.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // The decor view keeps its own background, so it is cleared as well as the window's.
            window.getDecorView().setBackgroundResource(android.R.color.transparent);

            final int width = getWidthForDialog();

            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }


        public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        }

        public void onRequestPermissionsResult(final int requestCode, final String[] permission, final int[] grantResult) {
        }

        @Override
        public void onClick(final View view) {

        }

        /**
         * Works only while the fragment is attached; requireContext throws IllegalStateException
         * otherwise.
         */
        public final Context getContext() {
            return bestDialogFragment.requireContext();
        }

        @Override
        public void onDismiss(final DialogInterface dialogInterface) {
            // Dismissal is passed on only when a listener was assigned.
            if (onDismissListener != null) {
                onDismissListener.onDismiss(dialogInterface);
            }
        }

        public final void dismiss() {
            bestDialogFragment.dismiss();
        }

        public final void show() {
            bestDialogFragment.show();
        }

        /**
         * The default width wraps the content; subclasses can return a pixel width or
         * MATCH_PARENT.
         */
        public int getWidthForDialog() {
            return WindowManager.LayoutParams.WRAP_CONTENT;
        }
    }
}
