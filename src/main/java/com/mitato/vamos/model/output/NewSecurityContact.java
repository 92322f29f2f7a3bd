/*
 * Name and email of a security contact, both set by the constructor.
 */
package com.mitato.vamos.model.output;

import com.mitato.vamos.main.MainModel;

public class NewSecurityContact extends MainModel {
  public String name;
  public String email;

  public NewSecurityContact(String name, String email) {
    this.name = name;
    this.email = email;
  }
}
