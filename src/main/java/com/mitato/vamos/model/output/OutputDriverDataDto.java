/*
 * Driver experience and license, filled from a UserDto.DriverData by update.
 */
package com.mitato.vamos.model.output;

import com.mitato.vamos.main.MainModel;
import com.mitato.vamos.model.input.UserDto;

public class OutputDriverDataDto extends MainModel {
  public Integer experience;
  public String license;

  /**
   * Overwrites both fields, and a null driverData throws a NullPointerException.
   */
  public void update(UserDto.DriverData driverData) {
    experience = driverData.experience;
    license = driverData.license;
  }
}
