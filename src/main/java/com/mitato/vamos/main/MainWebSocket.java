/*
 * Message types for a JSON WebSocket protocol whose keys are "h" for handler, "c" for command and
 * "d" for data. Incoming Requests are built from parsed objects and keep their session. Responses
 * are serialized with the shared Gson and sent on a new thread by Executor. Command pairs a
 * handler and command name with a Receiver for incoming requests and a way to send replies.
 */
package com.mitato.vamos.main;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.neovisionaries.ws.client.WebSocket;

import java.io.Serializable;

public class MainWebSocket {

    public static abstract class Handler implements Serializable {

        public final static class Request extends Handler {

            public final WebSocket session;

            /**
             * "h" and "c" must be present: a missing key makes get return null, and getAsString
             * then throws. A missing "d" leaves data null.
             */
            public Request(WebSocket session, JsonObject json) {
                super(
                    json.get("h")
                        .getAsString(),
                    json.get("c")
                        .getAsString(),
                    json.get("d")
                );

                this.session = session;
            }

            @NonNull
            @Override
            public String toString() {
                return "Request{" +
                    "handler='" + handler + '\'' +
                    ", command='" + command + '\'' +
                    ", data=" + data +
                    ", session=" + session +
                    '}';
            }
        }

        public final static class Response extends Handler {
            public Response(String handler, String command, Object data) {
                super(handler, command, data);
            }
        }

        /**
         * SerializedName makes Gson read and write the short keys.
         */
        @SerializedName("h") public final String handler;
        @SerializedName("c") public final String command;
        @SerializedName("d") protected final Object data;

        private Handler(String handler, String command, Object data) {
            this.handler = handler;
            this.command = command;
            this.data = data;
        }

        /**
         * Data parsed from a request is already a JsonElement and is converted directly. Any other
         * object, such as a Response payload, is first turned into a tree. For example, a "d" of
         * {"id":3} maps onto a class with an id field.
         */
        public final <T> T getData(Class<T> clazz) {
            return MainTool.Json.toObject(
                    (data instanceof JsonElement) ? ((JsonElement) data) : MainTool.Json.GSON.toJsonTree(data),
                    clazz
            );
        }

    }

    public static final class Executor implements Runnable {

        private final WebSocket webSocket;
        private final Handler.Response response;

        public Executor(WebSocket webSocket, Handler.Response response) {
            this.webSocket = webSocket;
            this.response = response;
        }

        @Override
        public void run() {

            // Send failures are logged and not rethrown, so the caller never learns of them.
            try {
                this.webSocket.sendText(MainTool.Json.toString(this.response));
            } catch (Exception ex) {
                Log.e("WS#onSend", ex.toString());
            } finally {
                Thread.currentThread().interrupt();
            }

        }

    }

    public static class Command implements Serializable {

        private final String handler;
        private final String command;

        private Receiver receiver = null;

        public Command(String handler, String command) {
            this.handler = handler;
            this.command = command;
        }

        public final String getHandler() {
            return this.handler;
        }

        public final String getCommand() {
            return this.command;
        }

        /**
         * Subclasses that send must override this.
         */
        public void onSend(Object object) {
            throw new RuntimeException(
                    String.format("Command `%s` not implemented for `onSend`", getCommand())
            );
        }

        public void setReceiver(Receiver receiver) {
            this.receiver = receiver;
        }

        /**
         * Throws unless a receiver was set through setReceiver.
         */
        public void onReceive(Handler.Request request) {
            if (this.receiver == null) {
                throw new RuntimeException(
                        String.format("Command `%s` not implemented for `onReceive`", getCommand())
                );
            }
            this.receiver.onReceive(request);
        }

        public final Handler.Response getResponse(Object object) {
            return new Handler.Response(
                    getHandler(),
                    getCommand(),
                    object
            );
        }

        /**
         * Wraps the payload with this command's names and sends it on a new thread.
         */
        public final void sendAsynchronously(WebSocket webSocket, Object object) {
            MainTool.run(new Executor(webSocket, getResponse(object)));
        }

        public interface Receiver {
            void onReceive(Handler.Request request);
        }

    }

}
