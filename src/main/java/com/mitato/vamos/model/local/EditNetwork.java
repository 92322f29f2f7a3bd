/*
 * Has the same shape as EditField: a root id and a string value, set together by the constructor.
 */
package com.mitato.vamos.model.local;

import com.mitato.vamos.main.MainModel;

public class EditNetwork extends MainModel {
  public Integer rootId;
  public String value;

  public EditNetwork(Integer rootId, String value) {
    this.rootId = rootId;
    this.value = value;
  }
}
