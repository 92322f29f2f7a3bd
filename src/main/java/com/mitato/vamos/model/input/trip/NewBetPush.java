/*
 * Push payload carrying one driver bet of a trip.
 */
package com.mitato.vamos.model.input.trip;

import com.mitato.vamos.main.MainModel;
import com.mitato.vamos.model.input.TripDto;

public class NewBetPush extends MainModel {
  public TripDto.Participant.Driver driverBet;
}
