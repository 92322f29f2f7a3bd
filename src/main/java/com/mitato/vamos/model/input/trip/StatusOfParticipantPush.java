/*
 * Push payload holding one customer participant of a trip.
 */
package com.mitato.vamos.model.input.trip;

import com.mitato.vamos.main.MainModel;
import com.mitato.vamos.model.input.TripDto;

public class StatusOfParticipantPush extends MainModel {
  public TripDto.Participant.Customer participant;
}
