/*
 * Plain data holder for a location search: a point, a radius and a performing flag.
 */
package com.mitato.vamos.model.both;

import com.mitato.vamos.main.MainModel;

public class SubscribeLocationSearch extends MainModel
{
    public Float
        latitude,
        longitude;

    public Integer radius;

    public Boolean performing;
}
