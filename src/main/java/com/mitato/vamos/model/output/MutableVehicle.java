/*
 * Editable vehicle form that can be filled from a UserDto.Vehicle. The three d_ flags default to
 * true when it is built empty.
 */
package com.mitato.vamos.model.output;

import com.mitato.vamos.main.FastCollection;
import com.mitato.vamos.main.MainModel;
import com.mitato.vamos.model.input.UserDto;

import java.util.HashSet;
import java.util.Set;

public class MutableVehicle extends MainModel {
  public Integer id;
  public Integer root;
  public Integer year;
  public String color;
  public String number;
  public Boolean d_saddle = true;
  public Boolean d_animal = true;
  public Boolean d_smoking = true;
  public String registration;
  /**
   * A set, so duplicate photo file names collapse to one entry.
   */
  public Set<String> photos = new HashSet<>();

  public MutableVehicle() {
  }

  /**
   * Copies the dto field by field, taking root as the id of its root object and photos as each
   * photo's file string. registration is not copied and stays null.
   */
  public MutableVehicle(UserDto.Vehicle dto) {
    id = dto.getId();
    root = dto.root.getId();
    year = dto.year;
    color = dto.color;
    number = dto.number;
    d_saddle = dto.d_saddle;
    d_animal = dto.d_animal;
    d_smoking = dto.d_smoking;
    photos.addAll(new FastCollection<>(dto.photos, s -> s.file));
  }
}
