/*
 * A price for a trip, serialized under the names trip and price.
 */
package com.mitato.vamos.model.output;

import com.google.gson.annotations.SerializedName;
import com.mitato.vamos.main.MainModel;

@SuppressWarnings("unused")
public class NewPrice extends MainModel {
  @SerializedName("trip")
  public Integer trip;

  @SerializedName("price")
  public Float price;

  public NewPrice(Integer trip, Float price) {
    this.trip = trip;
    this.price = price;
  }
}
