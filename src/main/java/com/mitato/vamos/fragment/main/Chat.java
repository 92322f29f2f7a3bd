package com.mitato.vamos.fragment.main;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitato.vamos.R;
import com.mitato.vamos.activity.Main;
import com.mitato.vamos.activity.Txt;
import com.mitato.vamos.dialog.best.ChatSyncDialog;
import com.mitato.vamos.main.FastCollection;
import com.mitato.vamos.main.MainModel;
import com.mitato.vamos.main.MainTool;
import com.mitato.vamos.main.Session;
import com.mitato.vamos.model.input.UserDto;
import com.mitato.vamos.model.input.chat.ChatDialog;
import com.mitato.vamos.model.input.chat.ChatMessage;
import com.mitato.vamos.model.input.chat.MessageAsRead;
import com.mitato.vamos.model.output.NewMessage;
import com.mitato.vamos.repository.ChatMessageRepo;
import com.mitato.vamos.tool.API;
import com.mitato.vamos.tool.Data;
import com.mitato.vamos.tool.Updater;
import com.mitato.vamos.tool.WS;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Dashboard list of my dialogs, read from the local messages table, with one open conversation
 * over it. Every message is stored in the table first, so none is lost while the page has no view.
 */
public class Chat extends Main.Fragment {
    /**
     * A page shorter than this means no older messages are left in the table.
     */
    private static final int PAGE_SIZE = 30;

    private final FastCollection<ChatDialog> dialogs = new FastCollection<>();
    private BaseAdapter dialogsAdapter = null, messagesAdapter = null;
    private Updater.Node<UserDto> userDtoNode = null;
    private View conversationView = null;
    private ListView messageListView = null;
    private TextView nameView = null, typingView = null, textView = null;
    // The open conversation; null while the list of dialogs is shown.
    private ChatDialog dialog = null;
    // A conversation asked for before the view existed; onCreateView opens it.
    private Integer pendingUserId = null;
    /**
     * exhausted is set by loadEarlier and stops further loads. typingSent is the last typing state
     * sent to the server.
     */
    private boolean exhausted = false, typingSent = false;

    /**
     * Stores the messages, then lets the page show them. Socket messages and the answers of send
     * and difference all come through here.
     */
    public static void onReceiveMessages(List<ChatMessage> messages) {
        // Messages are stored before anything else. When the page has no instance, the table alone
        // holds them until onDrawDialogs reads them.
        Main.appDatabase.chatMessageRepo().insertAll(messages);
        final Chat chat = Main.instance.objects.get(Main.FRAGMENT_CHAT, Chat.class);
        if (chat != null) chat.onMessages(messages);
    }

    private static int getPeer(ChatMessage message) {
        return Session.id.equals(message.from) ? message.to : message.from;
    }

    /**
     * Opens the conversation with this user on the chat tab, from a push or a profile. Before the
     * page has a view the user is kept and the conversation opens in onCreateView.
     */
    public void startChatWithUser(Integer userId) {
        MainTool.safety(() -> Main.instance.onChangeFragment(Main.FRAGMENT_CHAT));
        if (conversationView == null) pendingUserId = userId;
        else openConversation(userId);
    }

    /**
     * The other side has read one of my messages.
     */
    public void onReadMessage(MessageAsRead messageAsRead) {
        // The table is updated even when no conversation is open.
        Main.appDatabase.chatMessageRepo().readMessage(messageAsRead.messageId, messageAsRead.read);
        // Only the open conversation keeps messages in memory, so only its copy is updated here.
        final ChatMessage message = dialog == null ? null : dialog.findMessageById(messageAsRead.messageId);
        if (message != null) {
            message.read = messageAsRead.read;
            messagesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dashboard_chat, container, false);
        conversationView = rootView.findViewById(R.id.conversation);
        nameView = rootView.findViewById(R.id.name);
        typingView = rootView.findViewById(R.id.typing);
        textView = rootView.findViewById(R.id.text);
        messageListView = rootView.findViewById(R.id.messageList);

        // Names arrive later through the user updater; each arrival redraws the names shown.
        userDtoNode = new Updater.Node<>(getUserUpdater(), item -> {
            dialogsAdapter.notifyDataSetChanged();
            if (dialog != null) onDrawName();
        });

        final ListView dialogListView = rootView.findViewById(R.id.dialogList);
        dialogListView.setEmptyView(rootView.findViewById(R.id.empty));
        dialogListView.setAdapter(dialogsAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return dialogs.size();
            }

            @Override
            public ChatDialog getItem(final int i) {
                return dialogs.get(i);
            }

            @Override
            public long getItemId(final int i) {
                // A dialog's item id is the peer's user id.
                return getItem(i).userId;
            }

            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                // A recycled row reuses the holder stored in its tag.
                final Holder holder = convertView == null ? new Holder() : (Holder) convertView.getTag();
                holder.onDraw(getItem(position));
                holder.rootView.setTag(holder);
                return holder.rootView;
            }

            class Holder extends MainTool.ViewHolder<ChatDialog> {
                private final View rootView = View.inflate(getContext(), R.layout.dashboard_chat_dialog, null);
                private final TextView
                        nameView = rootView.findViewById(R.id.name),
                        valueView = rootView.findViewById(R.id.value),
                        unreadView = rootView.findViewById(R.id.unread);

                @Override
                protected void onDraw() {
                    // The user may still be unknown; the name stays empty until the updater
                    // delivers it.
                    final UserDto user = userDtoNode.get(item.userId);
                    nameView.setText(user != null ? user.name : null);
                    // onDrawDialogs puts exactly one message, the latest, in each dialog, so that
                    // one is shown.
                    valueView.setText(item.getLatestMessage().value);
                    unreadView.setText(String.valueOf(item.unreadCount));
                    unreadView.setVisibility(item.unreadCount > 0 ? View.VISIBLE : View.GONE);
                }
            }
        });
        dialogListView.setOnItemClickListener((parent, view, position, id) -> openConversation(dialogs.get(position).userId));

        messageListView.setAdapter(messagesAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // With no open conversation the count is 0, so the list empties when it closes.
                return dialog == null ? 0 : dialog.messages.size();
            }

            @Override
            public ChatMessage getItem(final int i) {
                return dialog.messages.get(i);
            }

            @Override
            public long getItemId(final int i) {
                return getItem(i).id;
            }

            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final Holder holder = convertView == null ? new Holder() : (Holder) convertView.getTag();
                holder.onDraw(getItem(position));
                holder.rootView.setTag(holder);
                return holder.rootView;
            }

            class Holder extends MainTool.ViewHolder<ChatMessage> {
                private final LinearLayout rootView = (LinearLayout) View.inflate(getContext(), R.layout.dashboard_chat_message, null);
                private final TextView
                        valueView = rootView.findViewById(R.id.value),
                        timeView = rootView.findViewById(R.id.time);

                @Override
                protected void onDraw() {
                    // My messages sit on the right and carry one mark when sent, two when read.
                    final boolean mine = Session.id.equals(item.from);
                    rootView.setGravity(mine ? Gravity.END : Gravity.START);
                    valueView.setText(item.value);
                    final String time = MainTool.Datetime.getDateStringFromTimestamp(item.created, null);
                    // read holds the time it was read in seconds, as set by markAsRead. Null means
                    // only sent.
                    timeView.setText(mine ? time + " " + getString(item.read != null ? R.string.chat_read : R.string.chat_sent) : time);
                }
            }
        });
        messageListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                // Scrolling up to the first loaded message loads the page before it, keeping the
                // same message on top.
                if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0 && !exhausted) {
                    // setSelection takes the number of messages added. For example, after 30 are
                    // added, the old first message sits at position 30 and stays on top.
                    view.setSelection(loadEarlier());
                }
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            }
        });

        // Only changes between empty and non-empty text are sent, not every key.
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Each change is sent once: the first character sends true, and clearing the field
                // sends false.
                if (typingSent != editable.length() > 0) WS.Chat.Typing.set(typingSent = editable.length() > 0, null);
            }
        });

        final View sendView = rootView.findViewById(R.id.send);
        sendView.setOnClickListener(view -> {
            // Text that is blank after trimming is not sent.
            final String value = textView.getText().toString().trim();
            if (value.isEmpty()) return;
            // Send stays disabled until the answer arrives, so one tap sends one message. Both
            // outcomes enable it again.
            sendView.setEnabled(false);
            API.Chat.send(new NewMessage(dialog.userId, "text", value), message -> {
                sendView.setEnabled(true);
                textView.setText(null);
                // My sent message takes the same path as received ones. Its later echo then
                // replaces it by id instead of adding a copy.
                onReceiveMessages(Collections.singletonList(message));
            }, error -> {
                sendView.setEnabled(true);
                Txt.failed(getContext(), error);
            });
        });

        getWebSocketCommand("chat", "typing").listen(new Data.Receiver() {
            @Override
            public void onReceive(final Data data) {
                final Typing typing = data.getData(Typing.class);
                // Typing from anyone but the open conversation's peer is ignored.
                if (dialog != null && typing.from.equals(dialog.userId)) {
                    typingView.setVisibility(typing.state ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });

        // The pending conversation can open only now, because openConversation needs the views set
        // up above.
        onDrawDialogs();
        if (pendingUserId != null) {
            openConversation(pendingUserId);
            pendingUserId = null;
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Position 0 is this fragment's slot in the main activity's pager.
        getTypedActivity().notifyFragmentReadyByPosition(0);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
        menu.add(Menu.NONE, R.id.chatSync, Menu.NONE, R.string.chat_sync);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        if (item.getItemId() == R.id.chatSync) {
            ChatSyncDialog.getInstance(getChildFragmentManager()).show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Redraws the badge, which the bottom bar may not have had when the view was made, and fetches
     * the messages newer than the newest one stored.
     */
    @Override
    protected void onConnectedWebSocket() {
        onDrawDialogs();
        // A limit of 1 gives the single newest stored message. Its id is the cursor for
        // difference; an empty table gives 0, which fetches everything.
        final List<ChatMessage> newest = Main.appDatabase.chatMessageRepo().findDialogs(Session.id, new int[0], 1);
        API.Chat.difference(newest.isEmpty() ? 0 : newest.get(0).id, messages -> onReceiveMessages(Arrays.asList(messages)), Txt::printError);
        // The peer's typing state is asked again, since it may have changed while the socket was
        // down.
        if (dialog != null) WS.Chat.Typing.get(dialog.userId, null);
    }

    private void onMessages(List<ChatMessage> messages) {
        if (dialog != null) {
            for (final ChatMessage message : messages) {
                // Messages for other peers only change the dialog list, redrawn at the end.
                if (getPeer(message) != dialog.userId) continue;
                // A message already shown (my own, echoed back) is replaced, not added twice.
                final int position = dialog.findMessagePositionById(message.id);
                if (position < 0) dialog.messages.add(message);
                else dialog.messages.set(position, message);
                // Every message of the open conversation passes through markAsRead, which skips
                // the ones that need no reading.
                markAsRead(message);
            }
            // Sorting by id keeps the conversation in order however the messages arrived.
            Collections.sort(dialog.messages, (m1, m2) -> m1.id.compareTo(m2.id));
            messagesAdapter.notifyDataSetChanged();
        }
        onDrawDialogs();
    }

    /**
     * Rebuilds the dialogs from the table, newest first, and sets the tab's badge to the number of
     * messages I have not read.
     */
    private void onDrawDialogs() {
        final ChatMessageRepo repo = Main.appDatabase.chatMessageRepo();
        int unread = 0;
        // The list is rebuilt from the table every time, never patched in place.
        dialogs.clear();
        // A limit of -1 returns the latest message of every dialog.
        for (final ChatMessage latest : repo.findDialogs(Session.id, new int[0], -1)) {
            final int peer = getPeer(latest);
            final ChatDialog chatDialog = new ChatDialog(peer).withUnreadCount(repo.getUnreadCountChain(peer, Session.id));
            chatDialog.messages.add(latest);
            unread += chatDialog.unreadCount;
            dialogs.add(chatDialog);
        }
        // The badge is the sum over all dialogs, for example 2 and 3 unread give 5.
        setBadgeCount(unread);
        // The adapter is null while the page has no view yet; then only the badge is set.
        if (dialogsAdapter != null) dialogsAdapter.notifyDataSetChanged();
    }

    private void onDrawName() {
        final UserDto user = userDtoNode.get(dialog.userId);
        nameView.setText(user != null ? user.name : null);
    }

    private void openConversation(int userId) {
        // Clearing the text first tells the previous conversation that typing stopped.
        textView.setText(null);
        // A fresh dialog is made each time, so its messages are always reloaded from the table.
        dialog = new ChatDialog(userId);
        // With no message loaded yet, this loads the newest page.
        loadEarlier();
        messageListView.setSelection(dialog.messages.size() - 1);
        onDrawName();
        typingView.setVisibility(View.INVISIBLE);
        conversationView.setVisibility(View.VISIBLE);
        WS.Chat.Typing.get(userId, null);
        onDrawDialogs();
        // Back first closes the conversation; closeConversation removes this handler again.
        registerBackHandler(() -> {
            closeConversation();
            return false;
        });
    }

    private void closeConversation() {
        // Clearing the text sends typing stopped when it was on, as in openConversation.
        textView.setText(null);
        // A null dialog makes the message list empty and marks the list of dialogs as shown.
        dialog = null;
        messagesAdapter.notifyDataSetChanged();
        conversationView.setVisibility(View.GONE);
        registerBackHandler(null);
        MainTool.hideKeyboard(getTypedActivity());
    }

    /**
     * Puts the page of messages before the earliest one loaded in front of the conversation, marks
     * those sent to me as read and returns how many it added.
     */
    private int loadEarlier() {
        final ChatMessage early = dialog.getEarlyMessage();
        final List<ChatMessage> page = Main.appDatabase.chatMessageRepo().findChain(Session.id, dialog.userId,
                early == null ? Integer.MAX_VALUE : early.id, PAGE_SIZE);
        // A short page, for example 12 of 30, stops further loads. When exactly 30 remain, one
        // more load returns an empty page.
        exhausted = page.size() < PAGE_SIZE;
        Collections.reverse(page);
        dialog.messages.addAll(0, page);
        for (final ChatMessage message : page) markAsRead(message);
        messagesAdapter.notifyDataSetChanged();
        return page.size();
    }

    /**
     * A message to me is marked read in the table only once the server has been told, so one the
     * socket missed stays unread until its conversation is opened again.
     */
    private void markAsRead(ChatMessage message) {
        if (!message.isNeedRead()) return;
        // A null error means the server took the read. On failure the table is left unread.
        WS.Chat.reading(message.id, e -> {
            if (e != null) return;
            // Milliseconds become seconds, for example 1,234,567 ms gives 1234.
            message.read = (int) (System.currentTimeMillis() / 1000);
            Main.appDatabase.chatMessageRepo().readMessage(message.id, message.read);
        });
    }

    /**
     * Payload of chat/typing: the user who started or stopped typing to me.
     */
    public static class Typing extends MainModel {
        public Integer from;
        public Boolean state;
    }
}
