/*
 * Participant status for a trip, with an optional user id.
 */
package com.mitato.vamos.model.output;

import com.mitato.vamos.main.MainModel;

@SuppressWarnings("unused")
public class OutputStatusOfParticipant extends MainModel {
  public Integer trip;
  public Integer user;
  public String status;

  /**
   * Leaves user null.
   */
  public OutputStatusOfParticipant(Integer trip, String status) {
    this.trip = trip;
    this.status = status;
  }

  /**
   * The argument order is user, trip, status, so the trip id comes second, unlike in the
   * two-argument form.
   */
  public OutputStatusOfParticipant(Integer user, Integer trip, String status) {
    this.user = user;
    this.trip = trip;
    this.status = status;
  }
}
