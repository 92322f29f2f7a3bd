/*
 * Pairs a trip id with a status string, serialized under the names trip and status.
 */
package com.mitato.vamos.model.output;

import com.google.gson.annotations.SerializedName;
import com.mitato.vamos.main.MainModel;

/**
 * Used for next action to trip
 */
@SuppressWarnings("unused")
public class NewStatusOfTrip extends MainModel {
  @SerializedName("trip")
  public Integer trip;

  @SerializedName("status")
  public String status;

  public NewStatusOfTrip(Integer trip, String status) {
    this.trip = trip;
    this.status = status;
  }
}
