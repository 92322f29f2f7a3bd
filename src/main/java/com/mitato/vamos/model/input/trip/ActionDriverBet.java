/*
 * A driver bet action with a bet amount and an action string, serialized under the names bet and
 * action.
 */
package com.mitato.vamos.model.input.trip;

import com.google.gson.annotations.SerializedName;
import com.mitato.vamos.main.MainModel;
import com.mitato.vamos.model.input.TripDto;

public class ActionDriverBet extends MainModel {
  public TripDto.Participant.Driver driverBet;

  @SerializedName("bet")
  public Integer bet;

  @SerializedName("action")
  public String action;

  public ActionDriverBet(Integer bet, String action) {
    this.bet = bet;
    this.action = action;
  }

  /**
   * True only for the exact string accept, and a null action throws a NullPointerException.
   */
  public boolean isAccepted() {
    return action.equals("accept");
  }
}
