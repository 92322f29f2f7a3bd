/*
 * Declares the Room data access contract for chat messages in the `messages` table. It covers
 * inserts that overwrite a row with a conflicting key, marking a message read, deleting every
 * message a user sent or received, and several lookups keyed on the sender and recipient columns.
 */
package com.mitato.vamos.repository;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.mitato.vamos.model.input.chat.ChatMessage;

import java.util.List;

@Dao
public interface ChatMessageRepo {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(ChatMessage chatMessage);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long[] insertAll(List<ChatMessage> list);

    /**
     * Stores readId in the `read` column of one message and returns the number of rows changed,
     * which is 0 when no row has that id.
     */
    @Query("UPDATE `messages`\n" +
            "SET `read` = :readId\n" +
            "WHERE `id` = :id;")
    int readMessage(int id, int readId);

    @Query("DELETE FROM `messages` WHERE `from` = :userId OR `to` = :userId;")
    int removeAllMessagesForUser(int userId);

    @Query("SELECT * FROM `messages` WHERE `from` = :me or `to` = :me;")
    List<ChatMessage>findAll(int me);

    /**
     * Pages backwards through one conversation in both directions. Only ids below earlyId are
     * returned, newest first, with at most limit rows.
     */
    @Query("SELECT *\n" +
            "FROM `messages`\n" +
            "WHERE `id` < :earlyId\n" +
            "AND ((`from` = :me AND `to` = :to) OR\n" +
            "     (`from` = :to AND `to` = :me)) ORDER BY `id` DESC LIMIT :limit;")
    List<ChatMessage> findChain(int me, int to, int earlyId, int limit);

    /**
     * Direction matters here: only messages sent by from to to that have no `read` value are
     * counted.
     */
    @Query("SELECT COUNT(`id`)\n" +
            "FROM `messages`\n" +
            "WHERE `from` = :from\n" +
            "AND `to` = :to\n" +
            "AND `read` IS NULL;")
    int getUnreadCountChain(int from, int to);

    /**
     * Returns the newest message for each conversation partner. Because me is fixed, from + to
     * equals me + partner, so with me = 5 and partner = 7 both directions fall into group 12.
     */
    @Query("SELECT *\n" +
            "FROM `messages`\n" +
            "WHERE `id` IN (\n" +
            "  SELECT MAX(`id`)\n" +
            "  FROM  `messages`\n" +
            "  WHERE `from` NOT IN (:excluded)\n" +
            "  AND   `to`   NOT IN (:excluded)\n" +
            "  AND ((`from` = :me AND `to` != :me) OR\n" +
            "       (`to`   = :me AND `from` != :me))\n" +
            "  GROUP BY (`from` + `to`)\n" +
            ")\n" +
            "ORDER BY `id` DESC\n" +
            "limit :limit;")
    List<ChatMessage> findDialogs(int me, int[] excluded, int limit);
}
