/*
 * Push payload with a trip id, a status string and a customer participant named me.
 */
package com.mitato.vamos.model.input.trip;

import com.mitato.vamos.main.MainModel;
import com.mitato.vamos.model.input.TripDto;

public class StatusOfTripPush extends MainModel {
  public Integer trip;
  public String status;
  public TripDto.Participant.Customer me;
}
