/*
 * Location search request carrying an id, coordinates, free text and a language code.
 */
package com.mitato.vamos.model.input;

import androidx.annotation.NonNull;

import com.mitato.vamos.main.MainModel;

import java.util.Locale;

public class SearchLocation extends MainModel
{
    /**
     * Taken from the device's default locale when the object is constructed, for example "en", so
     * later locale changes do not affect an existing instance.
     */
    public String language = Locale.getDefault().getLanguage();

    public Integer id;

    public Float
        latitude,
        longitude;

    public String text;

    @NonNull
    @Override
    public String toString()
    {
        return "SearchLocation{" +
                "id=" + id +
                ", language='" + language + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", text='" + text + '\'' +
                '}';
    }
}
