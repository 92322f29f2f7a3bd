/*
 * Request to join a trip between two locations. price starts null and comment starts as an empty
 * string.
 */
package com.mitato.vamos.model.output;

import com.mitato.vamos.main.MainModel;
import com.mitato.vamos.model.input.SearchLocation;

/**
 * Add participant for trip
 */
@SuppressWarnings("unused")
public class NewParticipantDto extends MainModel {
  public Integer trip;
  public Float price;
  public SearchLocation departure;
  public SearchLocation arrival;
  /**
   * Empty rather than null when the caller sets no comment.
   */
  public String comment = "";

  public NewParticipantDto(Integer trip, SearchLocation departure, SearchLocation arrival) {
    this.trip = trip;
    this.departure = departure;
    this.arrival = arrival;
  }
}
