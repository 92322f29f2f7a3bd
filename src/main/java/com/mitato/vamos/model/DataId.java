/*
 * Record carrying an id, type, item, creation time and a data string that holds another object as
 * JSON. It can be filled through the public no-argument constructor or built field by field
 * through its Builder. withData and getData convert the payload to and from JSON through
 * MainTool.Json.
 */
package com.mitato.vamos.model;

import com.mitato.vamos.main.MainModel;
import com.mitato.vamos.main.MainTool;

public class DataId extends MainModel
{
    public Integer
        id,
        item,
        created;

    public String
        type,
        data;

    public DataId()
    {
    }

    private DataId(Builder builder)
    {
        id = builder.id;
        this.type = builder.type;
        this.item = builder.item;
        this.data = builder.data;
        this.created = builder.created;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    /**
     * Parses the stored JSON string into an instance of the requested class; what happens for a
     * null or malformed string is up to MainTool.Json.
     */
    public <T> T getData(Class<? extends T> tClass)
    {
        return MainTool.Json.toObject(data, tClass);
    }

    /**
     * Replaces the payload with the object's JSON and returns this, so it can be chained right
     * after build().
     */
    public DataId withData(Object object)
    {
        data = MainTool.Json.toString(object);

        return this;
    }

    public static final class Builder
    {
        private Integer
            id,
            item,
            created;

        private String
            type,
            data;

        private Builder()
        {
        }

        public Builder id(Integer id)
        {
            this.id = id;

            return this;
        }

        public Builder type(String type)
        {
            this.type = type;

            return this;
        }

        public Builder item(Integer item)
        {
            this.item = item;

            return this;
        }

        public Builder data(String data)
        {
            this.data = data;

            return this;
        }

        public Builder created(Integer created)
        {
            this.created = created;

            return this;
        }

        public DataId build()
        {
            return new DataId(this);
        }
    }
}
