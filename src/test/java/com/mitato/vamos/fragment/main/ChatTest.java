/*
 * Robolectric tests of the Chat tab and of chat pushes, with two customers signed in on the
 * server. The other user acts through callAs requests and, where needed, a raw socket whose frames
 * are collected into a list, while the app's Main activity plays me. Each test then checks what
 * the screen, the local database or the other user's socket shows, waiting with await for anything
 * that arrives asynchronously. The push helper wraps data the way a socket frame does, so
 * Firebase.onMessageReceived can be fed messages the socket has not brought.
 */
package com.mitato.vamos.fragment.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mitato.vamos.AppTest;
import com.mitato.vamos.Firebase;
import com.mitato.vamos.R;
import com.mitato.vamos.activity.Main;
import com.mitato.vamos.activity.Splash;
import com.mitato.vamos.dialog.best.ChatSyncDialog;
import com.mitato.vamos.model.input.AuthResult;
import com.mitato.vamos.model.input.chat.ChatMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class ChatTest extends AppTest {

    /**
     * Posts a text message from one user to another through the chat endpoint and returns the
     * server's reply; the push test uses that reply as the data of its push.
     */
    private static JsonElement send(AuthResult from, AuthResult to, String text) {
        return callAs(from, "POST", "chat/sendMessage", "{\"userId\":" + to.id + ",\"type\":\"text\",\"value\":\"" + text + "\"}");
    }

    /**
     * The Chat tab's view, once the tab is shown.
     */
    private static View openChat(Main main) {
        // Switching to the tab first gives the Chat fragment its view; requireView throws while
        // the fragment has none.
        main.onChangeFragment(Main.FRAGMENT_CHAT);
        return main.objects.get(Main.FRAGMENT_CHAT, Chat.class).requireView();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String lastMessage(ListView messages) {
        // Builds a fresh row for the last adapter position, with no view to reuse, and reads its
        // value text, so the check does not depend on which rows the ListView has laid out.
        return text(messages.getAdapter().getView(messages.getCount() - 1, null, messages), R.id.value);
    }

    /**
     * The push the server's message push service would send for a message: the socket's frame.
     */
    private static RemoteMessage push(String handler, String command, JsonElement data) {
        // Each call makes a random id; the last test delivers one RemoteMessage twice, so both
        // deliveries carry the same id.
        final Map<String, String> map = new HashMap<>();
        map.put("id", UUID.randomUUID().toString());
        // The payload has the same handler, command and data shape as the socket frames written in
        // this file, with data inserted as raw JSON.
        map.put("payload", "{\"handler\":\"" + handler + "\",\"command\":\"" + command + "\",\"data\":" + data + "}");
        map.put("title", "New message");
        return new RemoteMessage(map);
    }

    @Test
    public void twoUsersExchangeMessagesBothWays() {
        // The other user signs in and opens its socket before Main starts, so the frames the app
        // causes to be sent to it, such as reading and onMessage, land in seen.
        final AuthResult other = signIn("customer");
        final List<String> seen = new CopyOnWriteArrayList<>();
        final okhttp3.WebSocket otherSocket = openSocket(other, seen);
        final AuthResult me = signIn("customer");
        final Main main = launchMain().get();
        final View page = openChat(main);

        send(other, me, "Hi there");
        final ListView dialogs = page.findViewById(R.id.dialogList);
        // One message from a new contact makes one dialog row, with unread count 1, and a badge of
        // 1 on the Chat tab.
        await(() -> dialogs.getCount() == 1);
        final View dialog = dialogs.getAdapter().getView(0, null, dialogs);
        assertEquals("Hi there", text(dialog, R.id.value));
        assertEquals("1", text(dialog, R.id.unread));
        assertEquals(1, ((BottomNavigationView) main.findViewById(R.id.bnv)).getBadge(Main.FRAGMENT_CHAT).getNumber());

        // performItemClick with a null view still fires the list's item listener, which opens the
        // conversation.
        dialogs.performItemClick(null, 0, dialogs.getItemIdAtPosition(0));
        assertEquals(View.VISIBLE, page.findViewById(R.id.conversation).getVisibility());
        final ListView messages = page.findViewById(R.id.messageList);
        assertEquals("Hi there", lastMessage(messages));
        // Opening it reads it: the sender is told and the badge goes.
        await(() -> seen.stream().anyMatch(f -> f.contains("\"reading\"")));
        assertNull(((BottomNavigationView) main.findViewById(R.id.bnv)).getBadge(Main.FRAGMENT_CHAT));

        // A typing frame sent on the other user's socket must reach the app and show the typing
        // indicator.
        otherSocket.send("{\"handler\":\"chat\",\"command\":\"typing\",\"data\":\"set:true\"}");
        await(() -> page.findViewById(R.id.typing).getVisibility() == View.VISIBLE);

        ((EditText) page.findViewById(R.id.text)).setText("Hello back");
        page.findViewById(R.id.send).performClick();
        // Sending from the box adds the message to the list, so the count becomes 2, and the
        // server forwards it to the other socket as an onMessage frame carrying the text.
        await(() -> messages.getCount() == 2);
        assertEquals("Hello back", lastMessage(messages));
        await(() -> seen.stream().anyMatch(f -> f.contains("\"onMessage\"") && f.contains("Hello back")));
        // The other user marks my message read by its id, taken from the adapter's second item;
        // the row's time text then ends with the read label.
        otherSocket.send("{\"handler\":\"chat\",\"command\":\"reading\",\"data\":" + ((ChatMessage) messages.getItemAtPosition(1)).id + "}");
        await(() -> text(messages.getAdapter().getView(1, null, messages), R.id.time).endsWith(main.getString(R.string.chat_read)));

        send(other, me, "See you");
        await(() -> messages.getCount() == 3 && lastMessage(messages).equals("See you"));
        // Close code 1000 is the WebSocket normal closure.
        otherSocket.close(1000, null);
    }

    @Test
    public void aMessageTheServerRefusesStaysInTheBox() {
        final AuthResult other = signIn("customer");
        final AuthResult me = signIn("customer");
        // The message sent before the blacklist gives me a dialog row to open; once the other user
        // blacklists me, the server refuses my reply.
        send(other, me, "Stop writing to me");
        callAs(other, "POST", "user/addInBlacklist", "{\"userId\":" + me.id + ",\"reason\":\"spam\"}");
        final Main main = launchMain().get();
        final View page = openChat(main);
        final ListView dialogs = page.findViewById(R.id.dialogList);
        await(() -> dialogs.getCount() == 1);
        dialogs.performItemClick(null, 0, dialogs.getItemIdAtPosition(0));

        ((EditText) page.findViewById(R.id.text)).setText("Why?");
        page.findViewById(R.id.send).performClick();
        // A refused send shows the server's reason as a toast, leaves the send button enabled and
        // the typed text in the box, and keeps the message list at its one received message.
        await(() -> "This user does not take your messages".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(page.findViewById(R.id.send).isEnabled());
        assertEquals("Why?", text(page, R.id.text));
        assertEquals(1, ((ListView) page.findViewById(R.id.messageList)).getCount());
    }

    @Test
    public void chatSyncReplacesTheLocalHistoryWithTheServers() {
        final AuthResult other = signIn("customer");
        final AuthResult me = signIn("customer");
        send(other, me, "one");
        send(me, other, "two");
        final Main main = launchMain().get();
        final View page = openChat(main);
        final ListView dialogs = page.findViewById(R.id.dialogList);
        await(() -> dialogs.getCount() == 1);
        // A row the server does not hold.
        final ChatMessage stale = new ChatMessage();
        stale.id = 100000;
        stale.from = me.id;
        stale.to = other.id;
        // The row is written only to the local database, so a sync that takes the server's history
        // must remove it.
        Main.appDatabase.chatMessageRepo().insert(stale);

        // The test waits for the sync item to appear in the toolbar menu before invoking it.
        await(() -> ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.chatSync) != null);
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.chatSync, 0);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.sync).performClick();
        // The description changes once the sync finishes. The counts match three local rows wiped
        // (the two sent messages plus the stale row) and the server's two messages written back,
        // which leaves two rows for me.
        await(() -> text(dialog.getWindow().getDecorView(), R.id.description).startsWith("Deleted"));
        assertEquals("Deleted = 3, inserted = 2. Restart app!", text(dialog.getWindow().getDecorView(), R.id.description));
        assertEquals(2, Main.appDatabase.chatMessageRepo().findAll(me.id).size());
        // Pressing sync again after a finished sync restarts the app, so Main is finishing.
        dialog.findViewById(R.id.sync).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void closingChatSyncWhileItSavesKeepsTheAppRunning() throws InterruptedException {
        final AuthResult other = signIn("customer");
        final AuthResult me = signIn("customer");
        send(other, me, "one");
        final Main main = launchMain().get();
        openChat(main);
        await(() -> ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.chatSync) != null);
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.chatSync, 0);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The database is held, so the sync's worker waits in it while the dialog is closed.
        Main.appDatabase.beginTransaction();
        dialog.findViewById(R.id.sync).performClick();
        final AtomicReference<Thread> worker = new AtomicReference<>();
        await(() -> {
            // The worker is found by scanning every thread's stack for a frame whose class name
            // starts with ChatSyncDialog's, which also matches its inner and anonymous classes.
            worker.set(Thread.getAllStackTraces().entrySet().stream()
                    .filter(e -> Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith(ChatSyncDialog.class.getName())))
                    .map(Map.Entry::getKey).findFirst().orElse(null));
            return worker.get() != null;
        });
        final AtomicReference<Throwable> crash = new AtomicReference<>();
        // An exception escaping the worker after the dialog is gone is caught here, so a crash
        // shows up as a failed assertion rather than being lost with the thread.
        worker.get().setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        dialog.dismiss();
        // Idling the main looper runs the dismissal's callbacks while the worker is still blocked.
        shadowOf(Looper.getMainLooper()).idle();
        // Ending the transaction lets the worker go on; join then waits until it has finished.
        Main.appDatabase.endTransaction();
        worker.get().join();
        assertNull(crash.get());
        // One row for me remains, as there was before the sync started.
        assertEquals(1, Main.appDatabase.chatMessageRepo().findAll(me.id).size());
    }

    @Test
    public void aChatPushTappedWhileTheAppIsClosedOpensTheConversation() {
        final AuthResult other = signIn("customer");
        final AuthResult me = signIn("customer");
        final JsonElement message = send(other, me, "Are you there?");

        // The push goes straight to a freshly created Firebase service, with no Main running.
        Robolectric.buildService(Firebase.class).create().get().onMessageReceived(push("chat", "onMessage", message));
        final Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals("New message", shadowOf(notification).getContentTitle().toString());
        // The notification's content intent is replayed as a tap: Splash is started with it, and
        // the activity Splash starts next is built as Main.
        final Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        final Splash splash = Robolectric.buildActivity(Splash.class, tap).setup().get();
        final ActivityController<Main> controller = Robolectric.buildActivity(Main.class, shadowOf(splash).getNextStartedActivity()).setup();
        final Main main = controller.get();

        // Main was started from the tap's intent, so the test does not open the tab itself; Main
        // must select the Chat tab and the conversation.
        final View page = main.objects.get(Main.FRAGMENT_CHAT, Chat.class).requireView();
        await(() -> page.findViewById(R.id.conversation).getVisibility() == View.VISIBLE);
        assertEquals(Main.FRAGMENT_CHAT, ((BottomNavigationView) main.findViewById(R.id.bnv)).getSelectedItemId());
        final ListView messages = page.findViewById(R.id.messageList);
        await(() -> messages.getCount() == 1);
        assertEquals("Are you there?", lastMessage(messages));
    }

    @Test
    public void pushesWhileMainRunsAreDispatchedAndATripPushOpensTheTripTab() {
        final AuthResult other = signIn("customer");
        final AuthResult me = signIn("customer");
        final ActivityController<Main> controller = launchMain();
        final Main main = controller.get();
        final View page = openChat(main);
        final ListView dialogs = page.findViewById(R.id.dialogList);
        // A message the socket has not brought (yet): only the push carries it.
        final RemoteMessage push = push("chat", "onMessage", JsonParser.parseString(
                "{\"id\":900000,\"from\":" + other.id + ",\"to\":" + me.id + ",\"type\":\"text\",\"value\":\"Ping\"}"));
        final Firebase firebase = Robolectric.buildService(Firebase.class).create().get();
        firebase.onMessageReceived(push);
        // The push alone creates the dialog row with the message text.
        await(() -> dialogs.getCount() == 1);
        assertEquals("Ping", text(dialogs.getAdapter().getView(0, null, dialogs), R.id.value));
        // The same push delivered again is not shown again.
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first delivery posts one notification; after the notifications are cleared, the same
        // RemoteMessage delivered again posts none.
        assertEquals(1, shadowOf(notifications).size());
        notifications.cancelAll();
        firebase.onMessageReceived(push);
        assertEquals(0, shadowOf(notifications).size());

        // A trip push with empty data. Its notification's tap goes through Splash, and the
        // resulting intent is delivered to the running Main through newIntent, which must switch
        // to the Trip tab.
        final RemoteMessage tripPush = push("trip", "onSynchronize", new JsonArray());
        firebase.onMessageReceived(tripPush);
        final Notification notification = shadowOf(notifications).getNotification(2);
        final Splash splash = Robolectric.buildActivity(Splash.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        controller.newIntent(shadowOf(splash).getNextStartedActivity());
        assertEquals(Main.FRAGMENT_TRIP, ((BottomNavigationView) main.findViewById(R.id.bnv)).getSelectedItemId());
    }
}
