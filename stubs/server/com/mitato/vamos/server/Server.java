package com.mitato.vamos.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stands in for the app's backend (REST handlers, the WebSocket at /ws and media downloads), which cannot be had here.
 * It listens on 127.0.0.1 only and keeps all its state in memory; every answer is computed from that state and the
 * request. Sign-in codes cannot be sent by SMS, so they are written to the log (see lastCode).
 */
public final class Server {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Writes the envelope with "error": null and "data": null kept; the payload itself is built without nulls.
     */
    private static final Gson ENVELOPE = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final MockWebServer web = new MockWebServer();
    private final List<String> log = new ArrayList<>();
    final Backend backend = new Backend(this);
    final List<Conn> conns = new ArrayList<>();

    /**
     * Starts a server on 127.0.0.1 at the given port (0 = a free one).
     */
    public static Server start(int port) {
        Server server = new Server();
        server.web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return server.dispatch(request);
            }
        });
        try {
            server.web.start(InetAddress.getByName("127.0.0.1"), port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.backend.init(server.url());
        return server;
    }

    /**
     * Runs the server on port 8080 or args[0] until the process is stopped.
     */
    public static void main(String[] args) throws InterruptedException {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Server at " + server.url());
        Thread.currentThread().join();
    }

    /**
     * The base URL without a trailing slash, e.g. "http://127.0.0.1:8080".
     */
    public String url() {
        return "http://127.0.0.1:" + web.getPort();
    }

    public void close() {
        try {
            web.shutdown();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The last code sent to a phone number (with or without "+") or an e-mail address, or null.
     */
    public String lastCode(String login) {
        String prefix = "code " + Backend.address(login) + " ";
        synchronized (log) {
            for (int i = log.size() - 1; i >= 0; i--) {
                if (log.get(i).startsWith(prefix)) {
                    return log.get(i).substring(prefix.length());
                }
            }
        }
        return null;
    }

    /**
     * A copy of the log lines.
     */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    void log(String line) {
        System.out.println(line);
        synchronized (log) {
            log.add(line);
        }
    }

    private MockResponse dispatch(RecordedRequest recorded) {
        try {
            // MockWebServer keeps a copy of every request for takeRequest(); drop them, this server runs for long.
            while (web.takeRequest(0, TimeUnit.MILLISECONDS) != null) {
                continue;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        HttpUrl url = recorded.getRequestUrl();
        String path = url.encodedPath().substring(1);
        String[] parts = path.split("/");
        if (path.equals("ws")) {
            synchronized (this) {
                Model.User user = backend.session(url.queryParameter("Authorization"));
                return user == null ? json(401, Backend.envelope(401, "Unauthorized", null))
                        : new MockResponse().withWebSocketUpgrade(new Conn(user.id));
            }
        }
        if (parts.length == 3 && parts[0].equals("media") && parts[2].equals("download")) {
            synchronized (this) {
                Model.Media media = backend.media(parts[1], url.queryParameter("name"));
                return media == null ? new MockResponse().setResponseCode(404)
                        : new MockResponse().setHeader("Content-Type", media.contentType).setBody(new Buffer().write(media.bytes));
            }
        }
        String type = recorded.getHeader("Content-Type");
        Backend.Req req = new Backend.Req(recorded.getMethod(), path, url, type, recorded.getBody().readByteArray(),
                url.queryParameter("Authorization") != null ? url.queryParameter("Authorization") : recorded.getHeader("Authorization"),
                recorded.getHeader("Accept-Language"));
        req.body = body(type, req.raw);
        synchronized (this) {
            try {
                Object data = backend.handle(req);
                return json(200, Backend.envelope(null, req.message, data));
            } catch (Backend.Fail fail) {
                return json(fail.status, Backend.envelope(fail.code, fail.getMessage(), null));
            } catch (RuntimeException e) {
                e.printStackTrace();
                return json(500, Backend.envelope(500, "Server error: " + e, null));
            }
        }
    }

    private static MockResponse json(int status, JsonObject envelope) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(ENVELOPE.toJson(envelope));
    }

    /**
     * A JSON or form body as one object (form values as strings); other bodies give an empty object.
     */
    private static JsonObject body(String type, byte[] raw) {
        JsonObject body = new JsonObject();
        String text = new String(raw, StandardCharsets.UTF_8);
        if (type != null && type.startsWith("application/json") && !text.isBlank()) {
            JsonElement parsed = JsonParser.parseString(text);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : body;
        }
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    body.addProperty(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return body;
    }

    /**
     * Sends a frame {"id", "payload": {"handler", "command", "data"}} on one connection.
     */
    void send(Conn conn, String handler, String command, Object data) {
        JsonObject payload = new JsonObject();
        payload.addProperty("handler", handler);
        payload.addProperty("command", command);
        payload.add("data", data == null ? JsonNull.INSTANCE : GSON.toJsonTree(data));
        JsonObject frame = new JsonObject();
        frame.addProperty("id", UUID.randomUUID().toString());
        frame.add("payload", payload);
        conn.socket.send(GSON.toJson(frame));
    }

    /**
     * Sends a frame to every connection of a user; true if there was one.
     */
    boolean push(int user, String handler, String command, Object data) {
        boolean sent = false;
        for (Conn conn : conns) {
            if (conn.user == user) {
                send(conn, handler, command, data);
                sent = true;
            }
        }
        return sent;
    }

    /**
     * One socket of a signed-in user, with what it follows and its running searches.
     */
    final class Conn extends WebSocketListener {
        final int user;
        WebSocket socket;
        final Set<Integer> trips = new HashSet<>(), users = new HashSet<>(), locations = new HashSet<>(), typing = new HashSet<>();
        final Map<String, Model.Search> searches = new HashMap<>();
        final Map<String, Set<Integer>> found = new HashMap<>();

        Conn(int user) {
            this.user = user;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (Server.this) {
                socket = webSocket;
                conns.add(this);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (Server.this) {
                try {
                    JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
                    backend.onSocket(this, frame.get("handler").getAsString(), frame.get("command").getAsString(), frame.get("data"));
                } catch (RuntimeException e) {
                    log("socket frame refused: " + text + " (" + e + ")");
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            synchronized (Server.this) {
                conns.remove(this);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            onClosed(webSocket, 1006, null);
        }
    }
}
