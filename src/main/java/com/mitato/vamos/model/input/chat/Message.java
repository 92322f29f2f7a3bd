/*
 * Pairs a chat message with a user name, for display.
 */
package com.mitato.vamos.model.input.chat;

import com.mitato.vamos.main.MainModel;

/**
 * Message for UI
 */
public class Message extends MainModel {
  public ChatMessage chatEntity;
  public String userName;
}
