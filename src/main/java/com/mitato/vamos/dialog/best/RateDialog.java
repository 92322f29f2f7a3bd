/*
 * Dialog for rating another user after a trip. It shows that user's avatar and name, a row of
 * stars and a message field, and sends the vote through API.User.addVote. The name and avatar come
 * from a callback registered on Main.userDtoUpdater for newVote.user, which onDismiss removes.
 * Star clicks set currentRate, and the done button reads it when building a new NewVote from the
 * trip and user of the one passed in. On success the caller's completion receives the vote and the
 * dialog closes; on failure an error is shown and the dialog stays open.
 */
package com.mitato.vamos.dialog.best;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.mitato.vamos.R;
import com.mitato.vamos.activity.Main;
import com.mitato.vamos.activity.Txt;
import com.mitato.vamos.main.BestDialogFragment;
import com.mitato.vamos.main.MainTool;
import com.mitato.vamos.model.input.UserDto;
import com.mitato.vamos.model.local.NewVote;
import com.mitato.vamos.tool.API;
import com.mitato.vamos.tool.Updater;

import java.util.Objects;

public class RateDialog extends BestDialogFragment.Handler {
    private API.Completion<UserDto.Vote> completion;
    private NewVote newVote;
    private Updater.Callback<UserDto> userDtoCallback;

    public static RateDialog getInstance(FragmentManager fm, NewVote newVote, API.Completion<UserDto.Vote> completion) {
        final RateDialog rateDialog = BestDialogFragment.getInstance(fm, new RateDialog());

        rateDialog.completion = completion;
        rateDialog.newVote = newVote;

        return rateDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = Objects.requireNonNull(inflater.inflate(R.layout.dialog_rate, container, false));

        // The previous callback is passed in along with the new one, and the returned callback is
        // kept so onDismiss can remove it.
        userDtoCallback = Updater.replaceCallback(Main.userDtoUpdater, userDtoCallback, newVote.user, new Updater.Callback<UserDto>() {
            private final ImageView avatarView = rootView.findViewById(R.id.avatar);
            private final TextView nameView = rootView.findViewById(R.id.name);

            @Override
            public void onUpdate(UserDto userDto) {
                MainTool.loadImage("userAvatar", userDto.avatar, avatarView, null);

                nameView.setText(userDto.name);
            }
        });


        rootView.findViewById(R.id.done).setOnClickListener(view -> {
            final String message = ((EditText) rootView.findViewById(R.id.text)).getText().toString().trim();
            // currentRate is already set before any tap, by the programmatic click on the last
            // star below.
            API.User.addVote(new NewVote(newVote.trip, newVote.user, currentRate, message), vote -> {
                if (completion != null)
                    completion.onComplete(vote);

                dismiss();
            }, throwable -> Txt.failed(getContext(), throwable));
        });

        rootView.findViewById(R.id.hide).setOnClickListener(view -> dismiss());

        final LinearLayout starsContainer = rootView.findViewById(R.id.starsContainer);
        final View.OnClickListener listener = new View.OnClickListener() {
            // Index 0 is the unlit image and index 1 the lit one.
            private final int[] starState = { R.drawable.star_false, R.drawable.star_true };

            @Override
            public void onClick(View view) {
                currentRate = null;

                final int count = starsContainer.getChildCount();
                boolean selected = false;

                // Stars from the clicked one down to the first are lit; the rate is the highest lit position
                for (int i=count - 1; i >= 0; i--) {
                    final ImageView starView = Objects.requireNonNull((ImageView) starsContainer.getChildAt(i));
                    // The assignment inside the condition runs only until the clicked star is
                    // found; after that, short-circuiting keeps selected true for every earlier
                    // star.
                    boolean partly = selected || (selected = view.equals(starView));

                    // The loop runs from the end, so the first lit star it meets is the clicked
                    // one; e.g. clicking the third of five stars gives rate 3 and lights stars 1
                    // to 3.
                    if (currentRate == null && partly)
                        currentRate = i + 1;

                    starView.setImageResource(starState[partly ? 1 : 0]);
                }
            }
        };

        final int count = starsContainer.getChildCount();
        for (int i=0; i<count; i++) {
            final View childView = starsContainer.getChildAt(i);

            childView.setOnClickListener(listener);

            // Only the last child is clicked here, so the dialog opens with every star lit; with
            // five stars, currentRate starts at 5.
            if (i >= count - 1)
                listener.onClick(childView);
        }

        return rootView;
    }

    /**
     * Null until a star listener runs; it is declared after onCreateView but shared with its
     * lambdas.
     */
    private Integer currentRate;

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Unregistering stops the updater from writing into this dialog's views after it closes.
        Main.userDtoUpdater.removeCallback(userDtoCallback);

        super.onDismiss(dialog);
    }
}
