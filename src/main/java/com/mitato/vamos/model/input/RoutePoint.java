/*
 * One route coordinate as a nullable lat and lon pair, printed by toString.
 */
package com.mitato.vamos.model.input;

import com.mitato.vamos.main.MainModel;

public class RoutePoint extends MainModel
{
    public Float
        lat,
        lon;

    @Override
    public String toString()
    {
        return "RoutePoint{" +
                "lat=" + lat +
                ", lon=" + lon +
                '}';
    }
}
