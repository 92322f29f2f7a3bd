/*
 * Holds the chat with one other user: a message list, an unread counter and a flag that reports
 * whether messages were already loaded. The dialog's id is that user's id. getLatestMessage reads
 * the last list element and getEarlyMessage the first, and both return null on an empty list.
 */
package com.mitato.vamos.model.input.chat;

import com.mitato.vamos.main.FastCollection;
import com.mitato.vamos.main.MainModel;

/**
 * One chat dialog
 */
public final class ChatDialog extends MainModel {
  public int userId;
  public int unreadCount;

  public FastCollection<ChatMessage> messages = new FastCollection<>();
  private boolean didLoadedMessages;

  /**
   * The Integer argument is unboxed into an int field, so passing null throws a
   * NullPointerException.
   */
  public ChatDialog(Integer userId) {
    unreadCount = 0;
    this.didLoadedMessages = false;
    this.userId = userId;
  }

  @Override
  public int getId() {
    return userId;
  }

  public ChatMessage getLatestMessage() {
    return messages.isEmpty() ? null : messages.get(messages.size() - 1);
  }

  public ChatMessage getEarlyMessage() {
    return messages.isEmpty() ? null : messages.get(0);
  }

  /**
   * Scans linearly and returns the first message whose boxed id equals messageId, or null when
   * none match.
   */
  public ChatMessage findMessageById(int messageId) {
    for (ChatMessage m : messages) {
      if (m.id.equals(messageId)) {
        return m;
      }
    }
    return null;
  }

  /**
   * Compares through getId and returns the first matching index, or -1 when nothing matches or the
   * list is empty.
   */
  public int findMessagePositionById(int id) {
    for (int i = 0; i < messages.size(); i++) {
      if (messages.get(i).getId() == id) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Works as a test-and-set: it returns the old flag and then sets it, so the first call gives
   * false and every later call gives true.
   */
  public boolean isDidLoadedMessages() {
    boolean loadedMessages = didLoadedMessages;
    if (!didLoadedMessages) {
      this.didLoadedMessages = true;
    }
    return loadedMessages;
  }

  public ChatDialog withUnreadCount(int unreadCount) {
    this.unreadCount = unreadCount;
    return this;
  }

  @Override
  public String toString() {
    return "ChatDialog{" +
           "userId=" + userId +
           ", unreadCount=" + unreadCount +
           ", messages=" + messages +
           ", didLoadedMessages=" + didLoadedMessages +
           '}';
  }
}
