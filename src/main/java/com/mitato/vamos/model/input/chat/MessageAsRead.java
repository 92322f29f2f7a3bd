/*
 * Carries a message id and its read value, and prints both fields in toString.
 */
package com.mitato.vamos.model.input.chat;

import com.mitato.vamos.main.MainModel;

/**
 * Message as read
 */
public class MessageAsRead extends MainModel {
  public Integer messageId;
  public Integer read;

  @Override
  public String toString() {
    return "MessageAsRead{" +
           "messageId=" + messageId +
           ", read=" + read +
           '}';
  }
}
