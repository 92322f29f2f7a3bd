/*
 * Country record whose fields map one to one onto JSON keys of the same names through Gson's
 * SerializedName, including the integer dial and currency fields.
 */
package com.mitato.vamos.model.input;

import com.google.gson.annotations.SerializedName;
import com.mitato.vamos.main.MainModel;

public class CountryDto extends MainModel
{
    @SerializedName("id")
    public Integer id;

    @SerializedName("name")
    public String name;

    @SerializedName("code")
    public String code;

    @SerializedName("flag")
    public String flag;

    @SerializedName("dial")
    public Integer dial;

    @SerializedName("currency")
    public Integer currency;

    @SerializedName("key")
    public String key;
}
