/*
 * A vote for a user on a trip, serialized with the JSON names trip, to, rate and text.
 */
package com.mitato.vamos.model.local;

import com.google.gson.annotations.SerializedName;
import com.mitato.vamos.main.MainModel;

@SuppressWarnings("unused")
public class NewVote extends MainModel {
  @SerializedName("trip")
  public Integer trip;

  /**
   * The field is named user here but is sent under the key to.
   */
  @SerializedName("to")
  public Integer user;

  @SerializedName("rate")
  public Integer rating;

  @SerializedName("text")
  public String comment;

  /**
   * Leaves rating and comment null, so the vote carries only a trip and a user.
   */
  public NewVote(Integer trip, Integer user) {
    this.trip = trip;
    this.user = user;
  }

  public NewVote(Integer trip, Integer user, Integer rating, String comment) {
    this.trip = trip;
    this.user = user;
    this.rating = rating;
    this.comment = comment;
  }
}
