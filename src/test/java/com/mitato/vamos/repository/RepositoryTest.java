/*
 * Exercises the app's local database repositories directly under Robolectric: each test inserts
 * rows through a repository from AppDatabase.getInstance and checks what its queries return. Chat
 * messages cover dialog lists, unread counts, pages and removal; data rows are keyed by type and
 * item; last locations are filtered by language. The last test checks that NotificationEntity runs
 * an action only once per key.
 */
package com.mitato.vamos.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.mitato.vamos.model.DataId;
import com.mitato.vamos.model.input.SearchLocation;
import com.mitato.vamos.model.input.chat.ChatMessage;
import com.mitato.vamos.model.local.NotificationEntity;
import com.mitato.vamos.tool.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppDatabase db = AppDatabase.getInstance(context);

    private static ChatMessage message(int id, int from, int to) {
        final ChatMessage message = new ChatMessage();
        message.id = id;
        message.from = from;
        message.to = to;
        message.value = "m" + id;
        return message;
    }

    @Test
    public void dialogsUnreadAndPagesOfMessages() {
        final ChatMessageRepo repo = db.chatMessageRepo();
        // Messages as id (from→to): 1 (2→1), 2 (1→2), 3 (2→1), 4 (5→1), 5 (7→1).
        repo.insert(message(1, 2, 1));
        repo.insert(message(2, 1, 2));
        repo.insert(message(3, 2, 1));
        repo.insert(message(4, 5, 1));
        repo.insert(message(5, 7, 1));

        // User 1 has dialogs with 2, 5 and 7; 7 is in the array and drops out, leaving two
        // dialogs, each given by its newest message: 4 with user 5 ahead of 3 with user 2.
        final List<ChatMessage> dialogs = repo.findDialogs(1, new int[]{7}, 10);
        assertEquals(2, dialogs.size());
        assertEquals(Integer.valueOf(4), dialogs.get(0).id);
        assertEquals(Integer.valueOf(3), dialogs.get(1).id);

        // Messages 1 and 3 go from 2 to 1 unread; marking message 3 read changes one row and
        // leaves one unread.
        assertEquals(2, repo.getUnreadCountChain(2, 1));
        assertEquals(1, repo.readMessage(3, 3));
        assertEquals(1, repo.getUnreadCountChain(2, 1));

        // Of the chain between users 1 and 2 (ids 1, 2, 3), the arguments 3 and 1 are expected to
        // give only id 2.
        final List<ChatMessage> page = repo.findChain(1, 2, 3, 1);
        assertEquals(1, page.size());
        assertEquals(Integer.valueOf(2), page.get(0).id);
        // Messages 1, 2 and 3 involve user 2, so three rows are removed.
        assertEquals(3, repo.removeAllMessagesForUser(2));
    }

    @Test
    public void dataIsOneRowPerTypeAndItem() {
        final DataIdRepo repo = db.dataIdRepo();
        repo.insert(DataId.newBuilder().type("trip").item(3).data("{\"id\":3}").build());
        // Same type and item as the row before, so it replaces that row's data instead of adding a
        // second row.
        repo.insert(DataId.newBuilder().type("trip").item(3).data("{\"id\":33}").build());
        assertEquals("{\"id\":33}", repo.getDataByTypeItem("trip", 3).data);
        // Lookup needs both keys: item 3 under type user finds nothing.
        assertNull(repo.getDataByTypeItem("user", 3));
    }

    @Test
    public void lastLocationsAreNewestFirstForTheLanguage() {
        final LocationRepo repo = db.locationRepo();
        // Ids 1 and 3 are en and id 2 is ru; the limit of 5 exceeds the two en rows, so both
        // return, place 3 first.
        for (int i = 1; i <= 3; i++) {
            final SearchLocation location = new SearchLocation();
            location.id = i;
            location.language = i == 2 ? "ru" : "en";
            location.text = "place " + i;
            repo.insert(location);
        }
        final SearchLocation[] last = repo.getLastLocationByLanguage("en", 5);
        assertEquals(2, last.length);
        assertEquals("place 3", last[0].text);
    }

    @Test
    public void aNotificationRunsOnce() {
        final AtomicInteger runs = new AtomicInteger();
        NotificationEntity.runIfUnique(context, "push-1", runs::incrementAndGet);
        // The same key a second time skips its action, leaving the count at 1.
        NotificationEntity.runIfUnique(context, "push-1", runs::incrementAndGet);
        assertEquals(1, runs.get());
    }
}
