/*
 * Dialog that replaces the current user's locally stored chat messages with the set fetched from
 * the server. A click on the sync button disables it and calls API.Chat.synchronization. On
 * success the received messages are written on a separate thread: every stored message for
 * Session.id is removed, then the received ones are inserted, and the counts are shown on the UI
 * thread. After that the same button is rewired to finish Main.instance so the app restarts. On
 * failure the error text is shown and the button is enabled again.
 */
package com.mitato.vamos.dialog.best;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentManager;

import com.mitato.vamos.R;
import com.mitato.vamos.activity.Main;
import com.mitato.vamos.activity.Txt;
import com.mitato.vamos.main.BestDialogFragment;
import com.mitato.vamos.main.Session;
import com.mitato.vamos.repository.ChatMessageRepo;
import com.mitato.vamos.tool.API;

import java.util.Arrays;

public class ChatSyncDialog extends BestDialogFragment.Handler {
    public static ChatSyncDialog getInstance(FragmentManager fm) {
        return BestDialogFragment.getInstance(fm, new ChatSyncDialog());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dialog_chat_sync, container, false);
        rootView.findViewById(R.id.sync).setOnClickListener(new View.OnClickListener() {
            private final TextView descriptionView = rootView.findViewById(R.id.description);

            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View syncView) {
                // Disabled first so a second tap cannot start another request while this one is in
                // flight.
                syncView.setEnabled(false);
                descriptionView.setText("Request sent...");

                API.Chat.synchronization(messages -> {
                    descriptionView.setText(String.format("Received %d messages... Don't close window!", messages.length));
                    // The delete and insert run on a new thread rather than in the API callback,
                    // and only the final view update is posted back.
                    new Thread(new Runnable()  {
                        private final ChatMessageRepo chatMessageRepo = Main.appDatabase.chatMessageRepo();
                        @Override
                        public void run() {
                            // Delete comes before insert so the stored set ends up as exactly the
                            // received messages; both counts are reported, e.g. deleted = 12,
                            // inserted = 15.
                            final int delCount = chatMessageRepo.removeAllMessagesForUser(Session.id);
                            final int insCount = chatMessageRepo.insertAll(Arrays.asList(messages)).length;
                            // View updates must go back to the UI thread; posted through the
                            // button, they are dropped if the dialog was closed meanwhile.
                            syncView.post(()-> {
                                descriptionView.setText(String.format("Deleted = %d, inserted = %d. Restart app!", delCount, insCount));
                                // From here on the button finishes the main activity instead of
                                // syncing again.
                                syncView.setOnClickListener(view -> Main.instance.finish());
                                ((AppCompatButton) syncView).setText("Restart app");
                                syncView.setEnabled(true);
                            });
                        }
                    }).start();
                }, e -> {
                    // The button is enabled again only on failure, so a failed request can be
                    // retried.
                    descriptionView.setText(Txt.des(e));
                    syncView.setEnabled(true);
                });
            }
        });
        return rootView;
    }
}
