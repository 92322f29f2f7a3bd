/*
 * Holds the id, session key and role that Session.setSession writes to preferences.
 */
package com.mitato.vamos.model.input;

import com.mitato.vamos.main.MainModel;

public class AuthResult extends MainModel
{
    public Integer
        id;

    public String
        session,
        role;
}
