package com.mitato.vamos;

import com.mitato.vamos.main.Session;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Where the server is: the URLs of its handlers, its downloads and its socket.
 */
public final class Constant {

    /**
     * The server's root without a trailing slash, from the string resource server_address (set by Global).
     */
    public static String BASE;

    /**
     * @param path the handler, query included, e.g. "info/firstQuery?platform=android"
     */
    public static String getHandler(String path) {
        // The path goes in as given, after one slash, so the caller encodes any query values.
        return BASE + "/" + path;
    }

    public static String getWebSocketPath() {
        // Only the leading "http" is replaced, so http becomes ws and https becomes wss. The
        // socket authenticates through the query parameter.
        return BASE.replaceFirst("^http", "ws") + "/ws?Authorization=" + Session.getAuth();
    }

    public static String getDownloadingURL(String type, boolean raw, String name, boolean withAuth) {
        // Only the name is URL-encoded, as UTF-8. The raw flag is written as "true" or "false".
        String url = BASE + "/media/" + type + "/download?name=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&raw=" + raw;
        return withAuth ? url + "&Authorization=" + Session.getAuth() : url;
    }

    public static String getDownloadingURL(String type, String name, boolean withAuth) {
        // Without the flag, raw is true.
        return getDownloadingURL(type, true, name, withAuth);
    }
}
