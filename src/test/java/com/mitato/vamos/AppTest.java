package com.mitato.vamos;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.mitato.vamos.activity.Main;
import com.mitato.vamos.main.Session;
import com.mitato.vamos.model.input.AuthResult;
import com.mitato.vamos.server.Server;
import com.mitato.vamos.tool.API;
import com.mitato.vamos.tool.AppDatabase;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Base of the job tests: the app runs under Robolectric against the server stand-in of
 * stubs/server, started once on a free port of this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static Server server;
    /**
     * Shared counter, so every sign-in uses a new phone. The first newPhone(7) gives "7555100000".
     */
    private static int phones = 100000;
    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pointAtServer() throws Exception {
        // Port 0 lets the system choose a free port; server.url() then reports the real one.
        if (server == null)
            server = Server.start(0);
        Constant.BASE = server.url();
        MitatoAPI.init(Constant.BASE, 16000, String.class);
        // Each test gets a fresh application, so the database is opened again in its files.
        final Field db = AppDatabase.class.getDeclaredField("appDatabase");
        db.setAccessible(true);
        db.set(null, null);
        // Granted up front, so the code under test finds location permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Runs the main looper until the condition holds; fails after 60 seconds.
     */
    public static void await(BooleanSupplier condition) {
        // The condition is checked before each idle, so one that already holds returns without
        // running the looper.
        final long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out");
            // Runs callbacks posted to the main thread; the sleep gives network threads time to
            // post them.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A new phone number of the given country code.
     */
    protected static String newPhone(int dial) {
        return dial + "555" + (phones++);
    }

    /**
     * Signs a new user in as Authentication does (a code requested, then exchanged) and stores
     * the session; the server's role is changed first when another is asked for.
     */
    protected AuthResult signIn(String role) {
        final String phone = newPhone(7);
        final AtomicReference<AuthResult> result = new AtomicReference<>();
        // The code is read only once the first request has answered, so the server has issued it.
        // It must be numeric for parseInt.
        API.Auth.request(phone, null, sent -> API.Auth.request(phone, Integer.parseInt(server.lastCode(phone)), result::set, null), null);
        await(() -> result.get() != null);
        Session.setSession(app, result.get());
        Session.checkSession(app);
        // The role is changed on the server and in the stored session, and only when the server's
        // default differs.
        if (!role.equals(result.get().role)) {
            final AtomicBoolean changed = new AtomicBoolean();
            API.User.changeRole(role, ignored -> changed.set(true), null);
            await(changed::get);
            Session.updateRole(app, role);
        }
        return result.get();
    }

    /**
     * Calls the server as another user of it would (json is the body of a POST or PUT, null for
     * GET); returns the answer's data and fails on an error answer.
     */
    protected static JsonElement callAs(AuthResult user, String method, String path, String json) {
        // path has no leading slash; the header carries "id:session".
        final Request request = new Request.Builder().url(server.url() + "/" + path)
                .header("Authorization", user.id + ":" + user.session)
                .method(method, json == null ? null : RequestBody.create(json, API.TYPE_JSON)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The answer must have an "error" member; any non-null error fails the test.
            final JsonObject answer = JsonParser.parseString(response.body().string()).getAsJsonObject();
            if (!answer.get("error").isJsonNull())
                throw new AssertionError(path + ": " + answer);
            return answer.get("data");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Opens the server's socket as another user's app would; each frame it receives is added to
     * frames (a list safe for two threads). Returns once the server answers on it (a typing
     * state, the first frame).
     */
    protected static WebSocket openSocket(AuthResult user, List<String> frames) {
        final WebSocket socket = new OkHttpClient().newWebSocket(new Request.Builder()
                .url(server.url() + "/ws?Authorization=" + user.id + ":" + user.session).build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                frames.add(text);
            }
        });
        // Asking for a typing state makes the server send one frame, which proves the socket is
        // open. Callers find that frame first in frames.
        socket.send("{\"handler\":\"chat\",\"command\":\"typing\",\"data\":\"get:0\"}");
        await(() -> !frames.isEmpty());
        return socket;
    }

    /**
     * Main, as Splash opens it for a stored session, with its five pages ready and its socket open.
     */
    protected ActivityController<Main> launchMain() {
        final ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        // setup() has already run create, start and resume, but the socket opens later.
        await(() -> controller.get().webSocket != null && controller.get().webSocket.isOpen());
        return controller;
    }
}
