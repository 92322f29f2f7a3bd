/*
 * Trip creation request whose route is split out of two SearchLocation values into flat coordinate
 * and text fields.
 */
package com.mitato.vamos.model.output;

import com.mitato.vamos.main.MainModel;
import com.mitato.vamos.model.input.SearchLocation;

/**
 * Create new trip
 */
@SuppressWarnings("unused")
public class NewTripRequest extends MainModel {
  /**
   * Sent as city unless the caller changes it.
   */
  @Deprecated
  public String type = "city";

  public String comment;
  public Float price = 0f;
  public String payment;
  public Integer departure;
  public Float lat_from;
  public Float lon_from;
  public String text_from;
  public Float lat_to;
  public Float lon_to;
  public String text_to;

  /**
   * Copies latitude, longitude and text from each location. comment, payment and departure stay
   * null, and price stays 0, until set.
   */
  public NewTripRequest(SearchLocation departure, SearchLocation arrival) {
    lat_from = departure.latitude;
    lon_from = departure.longitude;
    text_from = departure.text;

    lat_to = arrival.latitude;
    lon_to = arrival.longitude;
    text_to = arrival.text;
  }
}
