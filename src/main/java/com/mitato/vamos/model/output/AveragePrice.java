package com.mitato.vamos.model.output;

import com.mitato.vamos.main.MainModel;
import com.mitato.vamos.model.input.SearchLocation;

/**
 * Sent to server to get the average price of a route
 */
@SuppressWarnings("unused")
public class AveragePrice extends MainModel {
  /**
   * Field names are the wire keys. Both radii default to 10 and are never changed by the
   * constructor.
   */
  float lat_from;
  float lon_from;
  int departure_r = 10;

  float lat_to;
  float lon_to;
  int arrival_r = 10;

  public AveragePrice(SearchLocation departure, SearchLocation arrival) {
    lat_from = departure.latitude;
    lon_from = departure.longitude;

    lat_to = arrival.latitude;
    lon_to = arrival.longitude;
  }
}
