/*
 * Result holder whose only field reports whether a token was accepted.
 */
package com.mitato.vamos.model.input;

import com.mitato.vamos.main.MainModel;

public class FirstQuery extends MainModel
{
    public Boolean tokenAccepted;
}
