package com.mitato.vamos.model.output;

import com.mitato.vamos.main.MainModel;

/**
 * Sent to server as a new chat message
 */
public class NewMessage extends MainModel {
  public Integer userId;
  public String type;
  public String value;

  /**
   * Outgoing message for the given user, with its type and value.
   */
  public NewMessage(Integer userId, String type, String value) {
    this.userId = userId;
    this.type = type;
    this.value = value;
  }
}
