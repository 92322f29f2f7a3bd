/*
 * Checks, under Robolectric, how Constant builds HTTP, WebSocket and download URLs from BASE and
 * the session, and that Firebase.extractData reads a push's payload extra the way a socket frame
 * is read.
 */
package com.mitato.vamos;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.mitato.vamos.main.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConstantTest {

    @Test
    public void urlsAreBuiltOnTheConfiguredServer() {
        // BASE and the Session fields are static, so they are set before each URL is built from
        // them.
        Constant.BASE = "http://localhost:8080";
        Session.id = 42;
        Session.key = "k";
        assertEquals("http://localhost:8080/info/firstQuery?platform=android", Constant.getHandler("info/firstQuery?platform=android"));
        // The http scheme becomes ws, and the id:key pair is URL-encoded, so the colon shows as
        // %3A.
        assertEquals("ws://localhost:8080/ws?Authorization=42%3Ak", Constant.getWebSocketPath());
        // The space in the file name is form-encoded as a plus sign.
        assertEquals("http://localhost:8080/media/userPhoto/download?name=a+b.jpg&raw=true&Authorization=42%3Ak",
                Constant.getDownloadingURL("userPhoto", "a b.jpg", true));
    }

    @Test
    public void aPushIsReadLikeASocketFrame() {
        final Firebase.Data data = Firebase.extractData(new Intent()
                .putExtra("id", "p1")
                .putExtra("payload", "{\"handler\":\"chat\",\"command\":\"onMessage\",\"data\":{\"from\":7}}"));
        assertEquals("p1", data.id);
        assertEquals("chat", data.payload.handler);
        // getData turns the payload's data object into the given type.
        assertEquals(Integer.valueOf(7), data.getData(com.mitato.vamos.model.input.chat.ChatMessage.class).from);
    }
}
