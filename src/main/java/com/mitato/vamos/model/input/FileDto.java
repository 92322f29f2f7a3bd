/*
 * Record describing a file entry: its id, user id, type, file string and creation time, with a
 * toString that lists every field.
 */
package com.mitato.vamos.model.input;

import androidx.annotation.NonNull;

import com.mitato.vamos.main.MainModel;

public class FileDto extends MainModel
{
    public Integer
        id,
        user,
        created;

    public String
        type,
        file;

    @NonNull
    @Override
    public String toString()
    {
        return "FileDto{" +
                "id=" + id +
                ", user=" + user +
                ", type='" + type + '\'' +
                ", file='" + file + '\'' +
                ", created=" + created +
                '}';
    }

}
