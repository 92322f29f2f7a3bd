/*
 * Record for a radio entry with a name, logo and thread string, plus id and creation time, and a
 * toString that lists all five fields.
 */
package com.mitato.vamos.model.input;

import androidx.annotation.NonNull;

import com.mitato.vamos.main.MainModel;

public class RadioDto extends MainModel
{
    public Integer
        id,
        created;

    public String
        name,
        logo,
        thread;

    @NonNull
    @Override
    public String toString()
    {
        return "RadioDto{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", logo='" + logo + '\'' +
                ", thread='" + thread + '\'' +
                ", created=" + created +
                '}';
    }

}
