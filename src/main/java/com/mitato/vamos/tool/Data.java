/*
 * Models an incoming message that has an id and a payload naming a handler, a command and raw JSON
 * data, which getData turns into a typed object through the shared Gson instance. A static set
 * records ids already seen so that duplicates can be skipped. Receiver builds a fan-out tree in
 * which each receiver relays data to the receivers registered on it.
 */
package com.mitato.vamos.tool;

import android.content.Context;

import com.google.gson.JsonElement;
import com.mitato.vamos.main.MainModel;
import com.mitato.vamos.main.MainTool;
import com.mitato.vamos.model.local.NotificationEntity;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Data extends MainModel {
    private static final Set<String> handled = new HashSet<>();

    public static synchronized boolean isHandled (String id) {
        // Returns true for a null id or one already recorded; otherwise it records the id and
        // returns false, so for each id only the first call gets false. The set only grows for the
        // life of the process.
        return (id == null || handled.contains(id)) || !handled.add(id);
    }

    public String id;
    public Payload payload;

    @Override
    public String toString() {
        return "Data{" +
                "id='" + id + '\'' +
                ", payload=" + payload +
                '}';
    }

    public <T extends Serializable> T getData (Class<T> classOf) {
        return payload.getData(classOf);
    }

    public final void runIfUnique (Context context, Runnable runnable) {
        // A null id means the runnable is never passed on.
        if (id != null)
            NotificationEntity.runIfUnique(context, id, runnable);
    }

    public static class Payload extends MainModel {
        public String handler;
        public String command;
        public JsonElement data;

        @Override
        public String toString() {
            return "Payload{" +
                    "handler='" + handler + '\'' +
                    ", command='" + command + '\'' +
                    ", data=" + data +
                    '}';
        }

        public <T extends Serializable> T getData (Class<T> classOf) {
            try {
                return MainTool.Json.GSON.fromJson(data, classOf);
            }
            catch (Throwable t) {
                // Any parse failure is rethrown unchecked with the handler, command, raw data and
                // the cause's text; the cause appears only as text, not as a chained exception.
                throw new RuntimeException("H: " + handler + ", C: " + command + ", D: " + data + ", T: " + t);
            }
        }
    }

    public static class Receiver {
        private final Set<Receiver> receivers = Collections.synchronizedSet(new HashSet<>());

        public final boolean notListen (Receiver receiver) {
            return receivers.remove(receiver);
        }

        public final Receiver listen (Receiver receiver) {
            receivers.add(receiver);
            return receiver;
        }

        /**
         * A receiver that throws is skipped so the rest still get the data. A copy of the set is
         * walked, so listen or notListen may run at the same time, or from a receiver.
         */
        public final void notifyAll (Data data) {
            for (Receiver receiver : receivers.toArray(new Receiver[0]))
                try { receiver.onReceive(data); }
                catch (Throwable ignore) { }
        }

        // Self listen
        public void onReceive (Data data) {
            // By default each receiver relays to its own listeners, so data flows down nested
            // receivers; an override replaces this relay with real handling.
            notifyAll(data);
        }
    }

}
