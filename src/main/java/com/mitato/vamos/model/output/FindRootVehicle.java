/*
 * Vehicle lookup criteria: type, brand, model and seats. Each constructor fills a longer leading
 * run of these fields and leaves the rest null. For example, new FindRootVehicle("car", "x") sets
 * type and brand, while model and seats stay null.
 */
package com.mitato.vamos.model.output;

import com.mitato.vamos.main.MainModel;

public class FindRootVehicle extends MainModel {
  public String type;
  public String brand;
  public String model;
  public Integer seats;

  /**
   * Sets no criteria, so all four fields stay null.
   */
  public FindRootVehicle() {
  }

  public FindRootVehicle(String type) {
    this.type = type;
  }

  public FindRootVehicle(String type, String brand) {
    this.type = type;
    this.brand = brand;
  }

  public FindRootVehicle(String type, String brand, String model) {
    this.type = type;
    this.brand = brand;
    this.model = model;
  }

  public FindRootVehicle(String type, String brand, String model, Integer seats) {
    this.type = type;
    this.brand = brand;
    this.model = model;
    this.seats = seats;
  }
}
