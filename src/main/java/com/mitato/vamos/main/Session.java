/*
 * Keeps the signed-in user's id, session key and role in a private SharedPreferences file and
 * mirrors them into static fields for the rest of the app. Each write commits synchronously and
 * then calls checkSession. checkSession reloads the stored values, refreshes the shared
 * Authorization request parameter, and either copies valid values into id, key and role or resets
 * them to 0 and empty strings. A push token is stored in the same file under its own key, and
 * removeSession leaves it in place.
 */
package com.mitato.vamos.main;

import android.content.Context;
import android.content.SharedPreferences;

import com.mitato.vamos.MitatoAPI;
import com.mitato.vamos.model.input.AuthResult;

import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class Session implements Serializable
{
    public static final String
        SP        = Session.class.getName(),
        ROLE_KEY  = "session_role",
        ID_KEY    = "session_id",
        KEY_KEY   = "session_key",
        TOKEN_KEY = "session_token";

    /**
     * Registered once when the class loads; checkSession rewrites its value on every call so it
     * follows the stored id and key.
     */
    public static final MitatoAPI.Param
        session_ = Objects.requireNonNull(MitatoAPI.StaticManager.addParam("Authorization", ""));

    public static Integer id = 0;
    public static String
        key = "",
        role = "";

    public static boolean setSession(Context context, AuthResult authResult)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(SP, Context.MODE_PRIVATE).edit();
        editor.putInt(ID_KEY, authResult.id).putString(KEY_KEY, authResult.session).putString(ROLE_KEY, authResult.role);

        // True only if the write succeeded and the stored values passed validation, which also
        // loads them into the static fields.
        return editor.commit() && checkSession(context);
    }

    public static boolean updateRole(Context context, String role)
    {
        return context.getSharedPreferences(SP, Context.MODE_PRIVATE).edit().putString(ROLE_KEY, role).commit() && checkSession(context);
    }

    public static boolean removeSession(Context context)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(SP, Context.MODE_PRIVATE).edit();
        editor.remove(ID_KEY).remove(KEY_KEY).remove(ROLE_KEY);

        // Succeeds only if the commit worked and the reload then found no valid session, which
        // leaves the static fields reset.
        return editor.commit() && !checkSession(context);
    }

    public static boolean checkSession(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences(SP, Context.MODE_PRIVATE);

        int sessionId = sp.getInt(ID_KEY, 0);
        String
            sessionKey = sp.getString(KEY_KEY, ""),
            sessionRole = sp.getString(ROLE_KEY, "");

        // Uses a stored "session" entry when one exists, otherwise builds "id:key"; for example,
        // id 42 and key "abc" give "42:abc".
        session_.setValue(sp.getString("session", sessionId + ":" + sessionKey));

        // matches() needs the whole string to match, so the role must be exactly "customer" or
        // "driver". An id of 0 or less, or an empty key, also fails.
        if (sessionId > 0 && !sessionKey.isEmpty() && sessionRole.matches("^customer|driver$"))
        {
            id = sessionId;
            key = sessionKey;
            role = sessionRole;

            return true;
        }

        else
        {
            id = 0;
            key = "";
            role = "";

            return false;
        }
    }

    public static boolean setToken(Context context, String token)
    {
        return context.getSharedPreferences(SP, Context.MODE_PRIVATE).edit().putString(TOKEN_KEY, token).commit();
    }

    /**
     * Returns null until setToken has stored a value.
     */
    public static String getToken(Context context)
    {
        return context.getSharedPreferences(SP, Context.MODE_PRIVATE).getString(TOKEN_KEY, null);
    }

    public static String getAuth()
    {
        // Example: id 7 and key "k1" give "7%3Ak1", because the colon is percent-encoded.
        return URLEncoder.encode(id + ":" + key, StandardCharsets.UTF_8);
    }
}
