/*
 * Currency record with id, code, symbol, offset and creation time, plus a toString that prints
 * every field.
 */
package com.mitato.vamos.model.input;

import androidx.annotation.NonNull;

import com.mitato.vamos.main.MainModel;

public class CurrencyDto extends MainModel
{
    public Integer
        id,
        offset,
        created;

    public String
        code,
        symbol;

    /**
     * Unboxes id into an int, so calling this while id is null throws NullPointerException.
     */
    @Override
    public int getId()
    {
        return id;
    }

    @NonNull
    @Override
    public String toString()
    {
        return "Currency{" +
                "id=" + id +
                ", code='" + code + '\'' +
                ", offset=" + offset +
                ", symbol='" + symbol + '\'' +
                ", created=" + created +
                '}';
    }


}
