package com.mitato.vamos;

import android.app.Application;

import androidx.core.content.ContextCompat;

import com.mitato.vamos.main.Session;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

/**
 * The application: points both HTTP clients at the server of the string resource server_address,
 * loads the stored session for MitatoAPI and installs the emoji provider before any screen starts.
 */
public class Global extends Application {

    private static Global instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set first so getQuickColor works for anything that starts after onCreate. Before
        // this, instance is null.
        instance = this;
        // BASE must be set before MitatoAPI.init and before Constant builds any URL.
        Constant.BASE = getString(R.string.server_address);
        MitatoAPI.init(Constant.BASE, 16000, String.class);
        // The stored session is loaded only after MitatoAPI.init, for MitatoAPI's use.
        Session.checkSession(this);
        EmojiManager.install(new GoogleEmojiProvider());
    }

    /**
     * Resolves a colour without a Context of the caller's.
     */
    public static int getQuickColor(int colorRes) {
        return ContextCompat.getColor(instance, colorRes);
    }
}
