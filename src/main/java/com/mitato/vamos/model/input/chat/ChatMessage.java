/*
 * Chat message model whose constructor defaults to a text message with id, sender and recipient 0,
 * and with read and created left null.
 */
package com.mitato.vamos.model.input.chat;

import com.mitato.vamos.main.MainModel;
import com.mitato.vamos.main.Session;

public class ChatMessage extends MainModel {
  public Integer id;
  public Integer from;
  public Integer to;
  public Integer read;
  public String type;
  public String value;
  public Integer created;

  public ChatMessage() {
    id = 0;
    from = 0;
    to = 0;
    read = null;
    type = "text";
    value = "ChatMessage";
    created = null;
  }

  @Override
  public int getId() {
    return id;
  }

  /**
   * True only while read is null and the recipient equals Session.id, so messages sent by this
   * user are never flagged.
   */
  public boolean isNeedRead() {
    return read == null && to.equals(Session.id);
  }

  @Override
  public String toString() {
    return "ChatMessage{" +
           "id=" + id +
           ", from=" + from +
           ", to=" + to +
           ", read=" + read +
           ", type='" + type + '\'' +
           ", value='" + value + '\'' +
           ", created=" + created +
           '}';
  }
}
