/*
 * Push payload that wraps one ActionDriverBet.
 */
package com.mitato.vamos.model.input.trip;

import com.mitato.vamos.main.MainModel;

public class ActionDriverBetPush extends MainModel {
  public ActionDriverBet actionDriverBet;
}
