/*
 * Pairs a root id with a string value, and the constructor sets both.
 */
package com.mitato.vamos.model.local;

import com.mitato.vamos.main.MainModel;

public class EditField extends MainModel {
  public Integer rootId;
  public String value;

  public EditField(Integer rootId, String value) {
    this.rootId = rootId;
    this.value = value;
  }
}
