package com.mitato.vamos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mitato.vamos.AppTest;
import com.mitato.vamos.main.Session;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void aStoredSessionOpensMainWithTheSocketConnected() {
        signIn("customer");
        final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        final Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());

        final Main main = launchMain().get();
        assertTrue(main.webSocket.isOpen());
        // A new user has no push token on the server, so the first query asks for it.
        await(() -> Session.getToken(app) != null);
    }
}
