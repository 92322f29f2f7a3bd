/*
 * Location sample with latitude, longitude, degree and speed as nullable Floats, keyed by an
 * integer id.
 */
package com.mitato.vamos.model.input;

import androidx.annotation.NonNull;

import com.mitato.vamos.main.MainModel;

public class LocationDto extends MainModel
{
    public Integer id;

    public Float
        latitude,
        longitude,
        degree,
        speed;

    /**
     * Unboxes id, so a null id throws NullPointerException here.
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
        return "LocationDto{" +
                "id=" + id +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", degree=" + degree +
                ", speed=" + speed +
                '}';
    }
}
