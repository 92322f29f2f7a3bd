/*
 * Part of the stand-in for the app's backend (see Server), which cannot be had here.
 */
package com.mitato.vamos.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import java.awt.Color;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

/**
 * The server's records. Classes sent to the app carry the app's JSON keys as field names; transient fields stay on the
 * server.
 */
final class Model {

    /**
     * Seconds a document or vehicle stays "checking" before the server's own review decides it.
     */
    static final int REVIEW = 5;

    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    static float round2(float value) {
        return Math.round(value * 100) / 100f;
    }

    /**
     * Great-circle distance in km.
     */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * The reference data file (data.json).
     */
    static final class Data {
        List<Currency> currencies;
        Map<String, float[]> tariffs;
        List<Country> countries;
        List<Radio> radio;
        List<Place> places;
        List<Root> vehicles;
        List<NetworkRoot> networks;
        List<FieldRoot> fields;
    }

    static final class Currency {
        Integer id, offset, created;
        String code, symbol;
    }

    static final class Country {
        Integer id, dial, currency;
        String name, code, flag;
    }

    static final class Radio {
        Integer id, created;
        String name, logo, thread;
    }

    static final class Place {
        Integer id;
        String language, text;
        Double latitude, longitude;
    }

    static final class Root {
        Integer id, seats, created;
        String type, brand, model;
    }

    static final class NetworkRoot {
        Integer id;
        String name, schema, pattern, example;
    }

    static final class FieldRoot {
        Integer id;
        String key, title;
        List<Selector> selectors;
    }

    static final class Selector {
        Integer id, root;
        String key, title;
    }

    /**
     * A user; sent through Backend.userView, never as is.
     */
    static final class User {
        int id, created, updated, reviewAt;
        String role = "customer", name, telephone, email, avatar, token;
        boolean hTelephone, hEmail;
        Integer currency, vehicle, experience;
        String license, rr = "nu";
        final List<Interest> interests = new ArrayList<>();
        final List<Photo> photos = new ArrayList<>();
        final List<Security> security = new ArrayList<>();
        final Map<Integer, String> networks = new TreeMap<>(), fields = new TreeMap<>(), blacklist = new TreeMap<>();
    }

    static final class Interest {
        Integer id, created;
        String value;
    }

    static final class Photo {
        Integer id, user, created;
        String file;
    }

    static final class Security {
        Integer id, user, created;
        String name, email;
    }

    static final class Vote {
        Integer id, trip, from, to, rate, created, updated;
        String text;
    }

    static final class Vehicle {
        Integer id, user, year, created;
        String color, number, r_r;
        Boolean d_saddle, d_animal, d_smoking;
        Root root;
        List<VehiclePhoto> photos = new ArrayList<>();
        transient String registration;
        transient int reviewAt;
    }

    static final class VehiclePhoto {
        Integer id, vehicle, created;
        String file;
    }

    static final class Trip {
        Integer id, created, updated, departure;
        String type, status;
        Chunk<Bet> driver = new Chunk<>();
        Chunk<Part> customer = new Chunk<>();
        transient Set<Integer> hidden = new HashSet<>();

        boolean active() {
            return !status.equals("closed") && !status.equals("canceled");
        }

        /**
         * The participant holding the trip's route and price: the creator's, or the driver's offer (customer 0).
         */
        Part main() {
            for (Part part : customer.participants) {
                if (part.customer.equals(customer.id)) {
                    return part;
                }
            }
            return null;
        }

        Part part(int user) {
            for (Part part : customer.participants) {
                if (part.customer == user) {
                    return part;
                }
            }
            return null;
        }
    }

    static final class Chunk<T> {
        int id;
        List<T> participants = new ArrayList<>();
    }

    /**
     * A driver's bet on a trip.
     */
    static final class Bet {
        Integer id, driver, trip, created;
        Float price;
        Boolean actual;
    }

    /**
     * A customer's place in a trip.
     */
    static final class Part {
        Integer id, trip, customer, created, updated, departure;
        String status, comment;
        Vote driverVote;
        Payment payment = new Payment();
        Location location = new Location();

        boolean active() {
            return status.equals("pending") || status.equals("accepted") || status.equals("landing") || status.equals("aboard");
        }
    }

    static final class Payment {
        String type;
        Float price;
        Currency currency;
    }

    static final class Location {
        Point departure = new Point(), arrival = new Point();
    }

    static final class Point {
        Float latitude, longitude;
        String text;
    }

    static final class Message {
        Integer id, from, to, read, created;
        String type, value;
    }

    static final class Position {
        Integer id;
        Float latitude, longitude, degree, speed;
    }

    /**
     * A stored file; sent as FileDto.
     */
    static final class Media {
        Integer id, user, created;
        String type, file;
        transient String contentType;
        transient byte[] bytes;
    }

    /**
     * A search sent over the socket (SubscribeLocationSearch).
     */
    static final class Search {
        Float latitude, longitude;
        Integer radius;
        Boolean performing;
    }

    /**
     * A mono 16-bit PCM WAV of a sine tone.
     */
    static byte[] wav(double hertz, int seconds) {
        int rate = 16000, samples = rate * seconds;
        ByteBuffer buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            buffer.putShort((short) (Math.sin(2 * Math.PI * hertz * i / rate) * 8000));
        }
        return buffer.array();
    }

    /**
     * A 64x64 PNG: a coloured disc with a white centre.
     */
    static byte[] png(float hue) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        int color = Color.HSBtoRGB(hue, 0.6f, 0.9f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                double r = Math.hypot(x - 31.5, y - 31.5);
                image.setRGB(x, y, r > 32 ? 0 : r > 12 ? color : 0xFFFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private Model() {
    }
}
