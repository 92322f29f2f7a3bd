/*
 * Part of the stand-in for the app's backend (see Server), which cannot be had here.
 */
package com.mitato.vamos.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mitato.vamos.server.Model.Bet;
import com.mitato.vamos.server.Model.Currency;
import com.mitato.vamos.server.Model.Media;
import com.mitato.vamos.server.Model.Message;
import com.mitato.vamos.server.Model.Part;
import com.mitato.vamos.server.Model.Place;
import com.mitato.vamos.server.Model.Point;
import com.mitato.vamos.server.Model.Position;
import com.mitato.vamos.server.Model.Root;
import com.mitato.vamos.server.Model.Search;
import com.mitato.vamos.server.Model.Trip;
import com.mitato.vamos.server.Model.User;
import com.mitato.vamos.server.Model.Vehicle;
import com.mitato.vamos.server.Model.Vote;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okio.Buffer;

import static com.mitato.vamos.server.Model.km;
import static com.mitato.vamos.server.Model.now;
import static com.mitato.vamos.server.Model.round2;

/**
 * The server's state and what every route and socket command does with it. Called with the Server's lock held.
 */
final class Backend {

    private static final String DATA = "stubs/server/com/mitato/vamos/server/data.json";

    private final Server server;
    private final Model.Data data = load();
    private final SecureRandom random = new SecureRandom();
    private final int started = now();
    private final Map<String, Integer> counters = new HashMap<>(), codes = new HashMap<>(), sessions = new HashMap<>();
    private final Map<Integer, User> users = new TreeMap<>();
    private final Map<Integer, Trip> trips = new TreeMap<>();
    private final Map<Integer, Vehicle> vehicles = new TreeMap<>();
    private final Map<Integer, Message> messages = new TreeMap<>();
    private final Map<Integer, Position> positions = new HashMap<>();
    private final Map<Integer, Boolean> typing = new HashMap<>();
    private final Map<String, Media> media = new HashMap<>();
    private final List<Vote> votes = new ArrayList<>();

    Backend(Server server) {
        this.server = server;
    }

    /**
     * Reads data.json from the project directory: the working directory, or two levels above the compiled classes.
     */
    private static Model.Data load() {
        try {
            Path path = Paths.get(DATA);
            java.security.CodeSource classes = Backend.class.getProtectionDomain().getCodeSource();
            if (!Files.exists(path) && classes != null) {
                path = Paths.get(classes.getLocation().toURI()).getParent().getParent().resolve(DATA);
            }
            return Server.GSON.fromJson(Files.readString(path), Model.Data.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds what depends on the server's address: the radio logos and the tone each station streams.
     */
    void init(String base) {
        for (Model.Radio radio : data.radio) {
            radio.created = started;
            radio.logo = "radio" + radio.id + ".png";
            radio.thread = base + "/media/radioStream/download?name=radio" + radio.id + ".wav";
            store("radioLogotype", radio.logo, "image/png", Model.png(radio.id * 0.23f % 1));
            store("radioStream", "radio" + radio.id + ".wav", "audio/wav", Model.wav(440 * Math.pow(2, (radio.id - 1) / 3.0), 2));
        }
        for (Currency currency : data.currencies) {
            currency.created = started;
        }
        for (Root root : data.vehicles) {
            root.created = started;
        }
    }

    private Media store(String type, String name, String contentType, byte[] bytes) {
        Media file = new Media();
        file.id = next("media");
        file.type = type;
        file.file = name;
        file.created = now();
        file.contentType = contentType;
        file.bytes = bytes;
        media.put(type + "/" + name, file);
        return file;
    }

    Media media(String type, String name) {
        return media.get(type + "/" + name);
    }

    private int next(String kind) {
        return counters.merge(kind, 1, Integer::sum);
    }

    /**
     * "+<digits>" for a phone number, the lower-cased address for an e-mail.
     */
    static String address(String login) {
        return login.contains("@") ? login.trim().toLowerCase(Locale.ROOT) : "+" + login.replaceAll("\\D", "");
    }

    /**
     * The user of an "id:key" credential, or null.
     */
    User session(String auth) {
        int colon = auth == null ? -1 : auth.indexOf(':');
        Integer id = colon < 0 ? null : sessions.get(auth.substring(colon + 1));
        return id != null && auth.substring(0, colon).equals(id.toString()) ? users.get(id) : null;
    }

    static JsonObject envelope(Integer error, String message, Object data) {
        JsonObject envelope = new JsonObject();
        envelope.add("error", error == null ? JsonNull.INSTANCE : new JsonPrimitive(error));
        envelope.addProperty("message", message);
        envelope.add("data", data == null ? JsonNull.INSTANCE : Server.GSON.toJsonTree(data));
        return envelope;
    }

    Object handle(Req r) throws Fail {
        String route = r.method + " " + r.path;
        if (!route.equals("GET auth/request") && !route.equals("GET info/getAllCountries")) {
            r.user = session(r.auth);
            if (r.user == null) {
                throw new Fail(401, 401, "Your session is not valid, please sign in again");
            }
        }
        String[] parts = r.path.split("/");
        if (r.method.equals("POST") && parts.length == 3 && parts[0].equals("media") && parts[2].equals("upload")) {
            return upload(r, parts[1]);
        }
        User u = r.user;
        switch (route) {
            case "GET auth/request": return authRequest(r);
            case "GET auth/exchange": return exchange(r);
            case "DELETE auth/logout":
                sessions.remove(r.auth.substring(r.auth.indexOf(':') + 1));
                return null;
            case "GET info/firstQuery": return Map.of("tokenAccepted", u.token != null);
            case "GET info/getAllCountries": return data.countries;
            case "GET info/getAllCurrencies": return data.currencies;
            case "POST info/findLocation": return findLocation(r);
            case "POST location/findByTextWithCenterFocus": return findByText(r);
            case "GET info/findRoute": return route(r);
            case "POST info/requestSupport": {
                int id = next("support");
                server.log("support #" + id + " from user " + u.id + " (" + r.need("type") + "): " + r.need("message"));
                r.message = "Thank you! Your request #" + id + " was received.";
                return null;
            }
            case "GET radio/get": return data.radio;
            case "GET chat/difference": {
                int after = r.needNum("id");
                List<Message> list = chat(u.id);
                list.removeIf(m -> m.id <= after);
                return list;
            }
            case "GET chat/synchronization": return chat(u.id);
            case "POST chat/sendMessage": return sendMessage(r);
            case "POST trip/create": return createTrip(r);
            case "POST trip/averagePrice": return averagePrice(r);
            case "PUT trip/statusOfParticipant": return statusOfParticipant(r);
            case "PUT trip/customer/changePrice": {
                Trip t = trip(r.needNum("trip"));
                if (t.customer.id != u.id) {
                    throw new Fail(4, "Only the trip's customer changes its price");
                }
                t.main().payment.price = round2(r.needFloat("price"));
                tripChanged(t);
                return null;
            }
            case "PUT trip/customer/addLikeParticipant": return addLikeParticipant(r);
            case "PUT trip/customer/actionDriverBet": return actionDriverBet(r);
            case "PUT trip/driver/addBet": return addBet(r);
            case "PUT trip/driver/statusOfTrip": return statusOfTrip(r);
            case "POST trip/driver/beepToCustomer": {
                Trip t = trip(r.needNum("trip"));
                Part part = t.part(r.needNum("customer"));
                if (t.driver.id != u.id || part == null) {
                    throw new Fail(4, "This customer is not in your trip");
                }
                return server.push(part.customer, "trip", "forCustomer#statusOfParticipant", part);
            }
            case "GET trip/hide":
                trip(r.needNum("trip")).hidden.add(u.id);
                return null;
            case "GET user/get": {
                User other = user(r.needNum("id"));
                return userView(other, u.id, Boolean.parseBoolean(r.str("sf")));
            }
            case "GET user/changeName":
                u.name = r.need("name");
                break;
            case "GET user/changeAvatar": {
                String file = r.need("fileName");
                if (media("userAvatar", file) == null) {
                    throw new Fail(3, "No uploaded avatar " + file);
                }
                u.avatar = file;
                break;
            }
            case "GET user/changeRole": {
                String role = r.need("role");
                if (!role.equals("customer") && !role.equals("driver")) {
                    throw new Fail(2, "Unknown role " + role);
                }
                u.role = role;
                break;
            }
            case "GET user/changeCurrency":
                u.currency = currency(r.needNum("currency")).id;
                break;
            case "GET user/changeVisibleContact": {
                boolean hidden = Boolean.parseBoolean(r.need("state"));
                if (r.need("type").equals("telephone")) {
                    u.hTelephone = hidden;
                } else {
                    u.hEmail = hidden;
                }
                break;
            }
            case "GET user/token":
                u.token = r.need("token");
                return null;
            case "POST user/addVote": return addVote(r);
            case "GET user/votes": {
                int to = r.needNum("user");
                String role = r.str("role");
                List<Vote> list = new ArrayList<>();
                for (Vote vote : votesTo(to)) {
                    Trip t = trips.get(vote.trip);
                    boolean asDriver = t != null && t.driver.id == to;
                    if (role == null || role.equals("driver") == asDriver) {
                        list.add(vote);
                    }
                }
                return list;
            }
            case "GET user/driverData": return driverData(u);
            case "PUT user/driverData":
                u.license = r.need("license");
                u.experience = r.needNum("experience");
                u.rr = "";
                u.reviewAt = now() + Model.REVIEW;
                return driverData(u);
            case "PUT user/field":
                edit(u.fields, r);
                break;
            case "PUT user/network":
                edit(u.networks, r);
                break;
            case "GET user/interest": {
                Model.Interest interest = new Model.Interest();
                interest.id = next("interest");
                interest.value = r.need("value");
                interest.created = now();
                u.interests.add(interest);
                userChanged(u);
                return interest;
            }
            case "DELETE user/interest":
                u.interests.removeIf(i -> i.id.equals(r.num("id")));
                break;
            case "GET user/photo": {
                String file = r.need("file");
                if (media("userPhoto", file) == null) {
                    throw new Fail(3, "No uploaded photo " + file);
                }
                Model.Photo photo = new Model.Photo();
                photo.id = next("photo");
                photo.user = u.id;
                photo.file = file;
                photo.created = now();
                u.photos.add(photo);
                userChanged(u);
                return photo;
            }
            case "DELETE user/photo":
                u.photos.removeIf(p -> p.id.equals(r.num("photoId")));
                break;
            case "GET user/securityTrip": return u.security;
            case "POST user/securityTrip": {
                Model.Security contact = new Model.Security();
                contact.id = next("security");
                contact.user = u.id;
                contact.name = r.need("name");
                contact.email = r.need("email");
                contact.created = now();
                u.security.add(contact);
                return contact;
            }
            case "DELETE user/securityTrip":
                u.security.removeIf(c -> c.id.equals(r.num("contactId")));
                return null;
            case "GET user/checkInBlacklist": {
                Integer other = r.needNum("userId");
                Map<String, Object> blacklist = new LinkedHashMap<>();
                blacklist.put("inBlacklist", u.blacklist.containsKey(other));
                blacklist.put("reason", u.blacklist.get(other));
                return blacklist;
            }
            case "POST user/addInBlacklist":
                u.blacklist.put(user(r.needNum("userId")).id, r.str("reason"));
                return null;
            case "GET user/removeFromBlacklist":
            case "DELETE user/removeFromBlacklist":
                u.blacklist.remove(r.needNum("userId"));
                return null;
            case "POST vehicle/find": return findVehicle(r);
            case "POST vehicle/create": return saveVehicle(r, new Vehicle());
            case "PUT vehicle/change": return saveVehicle(r, vehicle(u, r.needNum("id")));
            case "GET vehicle/list": {
                List<Vehicle> list = new ArrayList<>();
                for (Vehicle v : vehicles.values()) {
                    if (v.user == u.id) {
                        list.add(review(v));
                    }
                }
                return list;
            }
            case "DELETE vehicle/delete": {
                Vehicle v = vehicle(u, r.needNum("vehicle"));
                vehicles.remove(v.id);
                if (v.id.equals(u.vehicle)) {
                    u.vehicle = null;
                    for (Vehicle other : vehicles.values()) {
                        if (other.user == u.id) {
                            u.vehicle = other.id;
                        }
                    }
                }
                break;
            }
            case "GET vehicle/main":
                u.vehicle = vehicle(u, r.needNum("vehicle")).id;
                break;
            default:
                throw new Fail(404, 404, "No handler for " + route);
        }
        // The routes that break here changed the user's profile and answer no data.
        userChanged(u);
        return null;
    }

    // ---------------------------------------------------------------- auth

    private Object authRequest(Req r) throws Fail {
        String login = address(r.need("login"));
        String code = r.str("code");
        if (code == null) {
            int sent = 100000 + random.nextInt(900000);
            codes.put(login, sent);
            server.log("code " + login + " " + sent);
            r.message = "The code was sent to " + login;
            return null;
        }
        check(login, code);
        User u = null;
        for (User candidate : users.values()) {
            if (login.equals(candidate.telephone) || login.equals(candidate.email)) {
                u = candidate;
            }
        }
        if (u == null) {
            u = new User();
            u.id = next("user");
            u.created = u.updated = now();
            if (login.contains("@")) {
                u.email = login;
            } else {
                u.telephone = login;
            }
            users.put(u.id, u);
            server.log("new user " + u.id + " " + login);
        }
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, u.id);
        return Map.of("id", u.id, "session", key, "role", u.role);
    }

    private void check(String login, String code) throws Fail {
        Integer sent = codes.get(login);
        if (sent == null || !code.trim().matches("\\d{1,9}") || sent != Integer.parseInt(code.trim())) {
            throw new Fail(1, "Wrong code");
        }
        codes.remove(login);
    }

    private Object exchange(Req r) throws Fail {
        String login = address(r.need("login"));
        check(login, r.need("code"));
        if (login.contains("@")) {
            r.user.email = login;
        } else {
            r.user.telephone = login;
        }
        userChanged(r.user);
        return null;
    }

    // ---------------------------------------------------------------- places

    private List<Place> matching(String text) {
        List<Place> list = new ArrayList<>();
        for (Place place : data.places) {
            boolean all = true;
            for (String word : text == null ? new String[0] : text.toLowerCase(Locale.ROOT).split("[\\s,]+")) {
                all &= place.text.toLowerCase(Locale.ROOT).contains(word);
            }
            if (all) {
                list.add(place);
            }
        }
        return list;
    }

    private static void byDistance(List<Place> list, double lat, double lon) {
        list.sort(Comparator.comparingDouble(p -> km(lat, lon, p.latitude, p.longitude)));
    }

    /**
     * Places near a position (nearest first) and/or matching a text. Without a text, a position more than 300 m from
     * every known place becomes a place of its own, named after the nearest one within 3 km, else by its coordinates,
     * so the first answer is where the user is.
     */
    private Object findLocation(Req r) throws Fail {
        String text = r.str("text");
        List<Place> list = matching(text);
        JsonObject position = r.obj("position");
        if (position != null) {
            double lat = position.get("lat").getAsDouble(), lon = position.get("lon").getAsDouble();
            byDistance(list, lat, lon);
            if (text == null && (list.isEmpty() || km(lat, lon, list.get(0).latitude, list.get(0).longitude) > 0.3)) {
                Place place = new Place();
                place.id = data.places.size() + 1;
                place.language = r.language;
                place.latitude = Math.round(lat * 1e5) / 1e5;
                place.longitude = Math.round(lon * 1e5) / 1e5;
                place.text = list.isEmpty() || km(lat, lon, list.get(0).latitude, list.get(0).longitude) > 3
                        ? String.format(Locale.ROOT, "%.5f, %.5f", place.latitude, place.longitude)
                        : "Near " + list.get(0).text;
                data.places.add(place);
                list.add(0, place);
            }
        }
        return list.subList(0, Math.min(5, list.size()));
    }

    private Object findByText(Req r) throws Fail {
        List<Place> list = matching(r.need("text"));
        JsonObject focus = r.obj("focus");
        if (focus != null) {
            byDistance(list, focus.get("latitude").getAsDouble(), focus.get("longitude").getAsDouble());
        }
        return list.subList(0, Math.min(10, list.size()));
    }

    /**
     * A straight way between the two points, a point about every 200 m (2 to 50 points).
     */
    private Object route(Req r) throws Fail {
        double latFrom = Double.parseDouble(r.need("lat_from")), lonFrom = Double.parseDouble(r.need("lon_from"));
        double latTo = Double.parseDouble(r.need("lat_to")), lonTo = Double.parseDouble(r.need("lon_to"));
        int count = (int) Math.max(2, Math.min(50, km(latFrom, lonFrom, latTo, lonTo) / 0.2));
        List<Map<String, Double>> points = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            double f = i / (count - 1.0);
            points.add(Map.of("lat", latFrom + (latTo - latFrom) * f, "lon", lonFrom + (lonTo - lonFrom) * f));
        }
        return points;
    }

    // ---------------------------------------------------------------- chat

    private List<Message> chat(int user) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages.values()) {
            if (m.from == user || m.to == user) {
                list.add(m);
            }
        }
        return list;
    }

    private Object sendMessage(Req r) throws Fail {
        User to = user(r.needNum("userId"));
        if (to.blacklist.containsKey(r.user.id)) {
            throw new Fail(4, "This user does not take your messages");
        }
        Message m = new Message();
        m.id = next("message");
        m.from = r.user.id;
        m.to = to.id;
        m.type = r.str("type") != null ? r.str("type") : "text";
        m.value = r.need("value");
        m.created = now();
        messages.put(m.id, m);
        server.push(to.id, "chat", "onMessage", m);
        return m;
    }

    // ---------------------------------------------------------------- users

    private User user(Integer id) throws Fail {
        User u = id == null ? null : users.get(id);
        if (u == null) {
            throw new Fail(3, "No user " + id);
        }
        return u;
    }

    private Currency currency(Integer id) throws Fail {
        for (Currency currency : data.currencies) {
            if (currency.id.equals(id)) {
                return currency;
            }
        }
        throw new Fail(3, "No currency " + id);
    }

    /**
     * The votes a user received, oldest first.
     */
    private List<Vote> votesTo(int user) {
        List<Vote> list = new ArrayList<>();
        for (Vote vote : votes) {
            if (vote.to == user) {
                list.add(vote);
            }
        }
        return list;
    }

    private float rating(int user) {
        List<Vote> received = votesTo(user);
        float sum = 0;
        for (Vote vote : received) {
            sum += vote.rate;
        }
        return received.isEmpty() ? 0 : Math.round(sum / received.size() * 10) / 10f;
    }

    private int countTrips(int user) {
        int count = 0;
        for (Trip t : trips.values()) {
            Part part = t.part(user);
            if (t.status.equals("closed") && (t.driver.id == user || part != null && part.status.equals("completed"))) {
                count++;
            }
        }
        return count;
    }

    private boolean driverActive(int user) {
        for (Trip t : trips.values()) {
            if (t.active() && t.driver.id == user) {
                return true;
            }
        }
        return false;
    }

    private boolean customerActive(int user) {
        for (Trip t : trips.values()) {
            Part part = t.part(user);
            if (t.active() && part != null && part.active()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A user as UserDto for a viewer: hidden contacts are left out for others, fields_static only when asked.
     */
    Map<String, Object> userView(User u, int viewer, boolean withStatic) {
        boolean self = u.id == viewer;
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("id", u.id);
        view.put("role", u.role);
        view.put("name", u.name);
        view.put("created", u.created);
        view.put("updated", u.updated);
        view.put("rating", rating(u.id));
        view.put("telephone", self || !u.hTelephone ? u.telephone : null);
        view.put("h_telephone", u.hTelephone);
        view.put("email", self || !u.hEmail ? u.email : null);
        view.put("h_email", u.hEmail);
        view.put("avatar", u.avatar);
        view.put("vehicle", u.vehicle == null ? null : review(vehicles.get(u.vehicle)));
        boolean online = false;
        for (Server.Conn conn : server.conns) {
            online |= conn.user == u.id;
        }
        view.put("online", online);
        for (Currency currency : data.currencies) {
            if (currency.id.equals(u.currency)) {
                view.put("currency", currency);
            }
        }
        view.put("count_trip", countTrips(u.id));
        view.put("driver_busy", driverActive(u.id));
        view.put("interests", u.interests);
        List<Map<String, Object>> networks = new ArrayList<>();
        for (Model.NetworkRoot root : data.networks) {
            Map<String, Object> network = new LinkedHashMap<>();
            network.put("id", root.id);
            network.put("name", root.name);
            network.put("schema", root.schema);
            network.put("value", u.networks.get(root.id));
            network.put("pattern", root.pattern);
            network.put("example", root.example);
            networks.add(network);
        }
        view.put("networks", networks);
        view.put("photos", u.photos);
        if (withStatic) {
            view.put("fields_static", List.of(
                    Map.of("id", 1, "title", "Trips", "value", String.valueOf(countTrips(u.id)), "created", u.created),
                    Map.of("id", 2, "title", "With us since", "value",
                            new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(u.created * 1000L), "created", u.created)));
        }
        List<Map<String, Object>> fields = new ArrayList<>();
        for (Model.FieldRoot root : data.fields) {
            Map<String, Object> field = new LinkedHashMap<>();
            field.put("id", root.id);
            field.put("key", root.key);
            field.put("title", root.title);
            field.put("value", u.fields.get(root.id));
            field.put("selectors", root.selectors);
            fields.add(field);
        }
        view.put("fields", fields);
        view.put("votes", votesTo(u.id));
        return view;
    }

    /**
     * Pushes user/onUpdate to the user's own sockets and to those following the user.
     */
    private void userChanged(User u) {
        u.updated = now();
        for (Server.Conn conn : server.conns) {
            if (conn.user == u.id || conn.users.contains(u.id)) {
                server.send(conn, "user", "onUpdate", userView(u, conn.user, false));
            }
        }
    }

    /**
     * Sets (or, with an empty value, clears) the value of a field or network root.
     */
    private void edit(Map<Integer, String> values, Req r) throws Fail {
        int root = r.needNum("rootId");
        String value = r.str("value");
        if (value == null || value.isEmpty()) {
            values.remove(root);
        } else {
            values.put(root, value);
        }
    }

    private Object addVote(Req r) throws Fail {
        Trip t = trip(r.needNum("trip"));
        int to = user(r.needNum("to")).id;
        int rate = r.needNum("rate");
        if (rate < 1 || rate > 5) {
            throw new Fail(2, "A rate is 1 to 5");
        }
        Vote vote = null;
        for (Vote old : votes) {
            if (old.trip.equals(t.id) && old.from == r.user.id && old.to == to) {
                vote = old;
            }
        }
        if (vote == null) {
            vote = new Vote();
            vote.id = next("vote");
            vote.trip = t.id;
            vote.from = r.user.id;
            vote.to = to;
            vote.created = now();
            votes.add(vote);
        }
        vote.rate = rate;
        vote.text = r.str("text");
        vote.updated = now();
        Part part = t.part(r.user.id);
        if (part != null && t.driver.id == to) {
            part.driverVote = vote;
            tripChanged(t);
        }
        userChanged(user(to));
        return vote;
    }

    /**
     * Driver documents: "nu" none sent, "" checking, then null (accepted) or the reason of the refusal.
     */
    private Object driverData(User u) {
        if ("".equals(u.rr) && now() >= u.reviewAt) {
            u.rr = media("userLicense", u.license) == null ? "the licence file was not received"
                    : u.experience == null || u.experience < 1 || u.experience > 60 ? "the experience must be 1 to 60 years" : null;
        }
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("license", u.license);
        view.put("experience", u.experience);
        view.put("rr", u.rr);
        return view;
    }

    // ---------------------------------------------------------------- vehicles

    private Object findVehicle(Req r) throws Fail {
        String type = r.str("type"), brand = r.str("brand"), model = r.str("model");
        Integer seats = r.num("seats");
        Set<Object> found = new LinkedHashSet<>();
        for (Root root : data.vehicles) {
            if ((type == null || root.type.equals(type)) && (brand == null || root.brand.equals(brand))
                    && (model == null || root.model.equals(model)) && (seats == null || root.seats.equals(seats))) {
                found.add(type == null ? root.type : brand == null ? root.brand : model == null ? root.model
                        : seats == null ? root.seats : root.id);
            }
        }
        if (seats != null) {
            if (found.isEmpty()) {
                throw new Fail(3, "No such vehicle in the catalogue");
            }
            return found.iterator().next();
        }
        return found;
    }

    private Vehicle vehicle(User u, Integer id) throws Fail {
        Vehicle v = vehicles.get(id);
        if (v == null || v.user != u.id) {
            throw new Fail(3, "You have no vehicle " + id);
        }
        return v;
    }

    private Object saveVehicle(Req r, Vehicle v) throws Fail {
        int rootId = r.needNum("root");
        Root root = null;
        for (Root candidate : data.vehicles) {
            if (candidate.id == rootId) {
                root = candidate;
            }
        }
        if (root == null) {
            throw new Fail(3, "No vehicle " + rootId + " in the catalogue");
        }
        if (v.id == null) {
            v.id = next("vehicle");
            v.user = r.user.id;
            v.created = now();
            vehicles.put(v.id, v);
        }
        v.root = root;
        v.year = r.num("year");
        v.color = r.need("color").toUpperCase(Locale.ROOT);
        v.number = r.str("number");
        v.d_saddle = Boolean.parseBoolean(r.str("d_saddle"));
        v.d_animal = Boolean.parseBoolean(r.str("d_animal"));
        v.d_smoking = Boolean.parseBoolean(r.str("d_smoking"));
        if (r.str("registration") != null) {
            v.registration = r.str("registration");
        }
        List<Model.VehiclePhoto> photos = new ArrayList<>();
        if (r.body.has("photos")) {
            for (JsonElement file : r.body.getAsJsonArray("photos")) {
                Model.VehiclePhoto photo = null;
                for (Model.VehiclePhoto old : v.photos) {
                    if (old.file.equals(file.getAsString())) {
                        photo = old;
                    }
                }
                if (photo == null) {
                    photo = new Model.VehiclePhoto();
                    photo.id = next("vehiclePhoto");
                    photo.vehicle = v.id;
                    photo.file = file.getAsString();
                    photo.created = now();
                }
                photos.add(photo);
            }
        }
        v.photos = photos;
        v.r_r = "";
        v.reviewAt = now() + Model.REVIEW;
        if (r.user.vehicle == null) {
            r.user.vehicle = v.id;
        }
        userChanged(r.user);
        return v;
    }

    /**
     * A vehicle as sent: after its review time r_r becomes null (accepted) or the reason of the refusal.
     */
    private Vehicle review(Vehicle v) {
        if ("".equals(v.r_r) && now() >= v.reviewAt) {
            boolean photos = !v.photos.isEmpty();
            for (Model.VehiclePhoto photo : v.photos) {
                photos &= media("vehiclePhoto", photo.file) != null;
            }
            v.r_r = v.registration == null || media("vehicleRegistration", v.registration) == null
                    ? "the registration document was not received" : !photos ? "the photos were not received" : null;
        }
        return v;
    }

    // ---------------------------------------------------------------- media

    private Object upload(Req r, String type) throws Fail {
        MediaType mediaType = r.contentType == null ? null : MediaType.parse(r.contentType);
        String boundary = mediaType == null ? null : mediaType.parameter("boundary");
        if (boundary == null) {
            throw new Fail(2, "A multipart body with a part \"file\" is expected");
        }
        try (MultipartReader reader = new MultipartReader(new Buffer().write(r.raw), boundary)) {
            for (MultipartReader.Part part = reader.nextPart(); part != null; part = reader.nextPart()) {
                Map<String, String> disposition = new HashMap<>();
                String header = part.headers().get("Content-Disposition");
                for (String item : header == null ? new String[0] : header.split(";")) {
                    int eq = item.indexOf('=');
                    if (eq > 0) {
                        disposition.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim().replace("\"", ""));
                    }
                }
                if ("file".equals(disposition.get("name"))) {
                    String name = disposition.getOrDefault("filename", "");
                    String contentType = part.headers().get("Content-Type");
                    Media file = store(type, UUID.randomUUID().toString().replace("-", "")
                                    + (name.matches(".*\\.[A-Za-z0-9]{1,5}") ? name.substring(name.lastIndexOf('.')).toLowerCase(Locale.ROOT) : ""),
                            contentType != null ? contentType : "application/octet-stream", part.body().readByteArray());
                    file.user = r.user.id;
                    server.log("upload " + type + "/" + file.file + " (" + file.bytes.length + " bytes) by user " + r.user.id);
                    return file;
                }
            }
        } catch (IOException e) {
            throw new Fail(2, "Bad multipart body: " + e.getMessage());
        }
        throw new Fail(2, "The body has no part \"file\"");
    }

    // ---------------------------------------------------------------- trips

    private Trip trip(Integer id) throws Fail {
        Trip t = id == null ? null : trips.get(id);
        if (t == null) {
            throw new Fail(3, "No trip " + id);
        }
        return t;
    }

    private static Point point(Req r, String suffix) throws Fail {
        Point point = new Point();
        point.latitude = r.needFloat("lat_" + suffix);
        point.longitude = r.needFloat("lon_" + suffix);
        point.text = r.str("text_" + suffix);
        return point;
    }

    private Part newPart(Trip t, int customer, String status, Req r, Currency currency, String payment, Float price) throws Fail {
        Part part = new Part();
        part.id = next("participant");
        part.trip = t.id;
        part.customer = customer;
        part.status = status;
        part.comment = r.str("comment") != null ? r.str("comment") : "";
        part.created = part.updated = now();
        part.departure = t.departure;
        part.payment.type = payment;
        part.payment.price = round2(price);
        part.payment.currency = currency;
        part.location.departure = point(r, "from");
        part.location.arrival = point(r, "to");
        t.customer.participants.add(part);
        return part;
    }

    private Object createTrip(Req r) throws Fail {
        User u = r.user;
        if (u.currency == null) {
            throw new Fail(0, "Choose your currency first");
        }
        boolean driver = u.role.equals("driver");
        if (driver && u.vehicle == null) {
            throw new Fail(20, "Add your vehicle first");
        }
        if (driver && driverActive(u.id)) {
            throw new Fail(21, "You already have an active trip");
        }
        if (!driver && customerActive(u.id)) {
            throw new Fail(40, "You already have an active trip");
        }
        Trip t = new Trip();
        t.id = next("trip");
        t.created = now();
        t.type = r.str("type") != null ? r.str("type") : "city";
        t.status = "pending";
        t.departure = r.num("departure");
        t.driver.id = driver ? u.id : 0;
        t.customer.id = driver ? 0 : u.id;
        Float price = r.flt("price");
        newPart(t, t.customer.id, "accepted", r, currency(u.currency), r.str("payment"), price != null ? price : 0f);
        trips.put(t.id, t);
        tripChanged(t);
        return t;
    }

    /**
     * The mean price of earlier trips between the two areas in the caller's currency, else the currency's tariff
     * (start + per km) rounded to its step.
     */
    private Object averagePrice(Req r) throws Fail {
        Currency currency = r.user.currency != null ? currency(r.user.currency) : data.currencies.get(0);
        double latFrom = r.needFloat("lat_from"), lonFrom = r.needFloat("lon_from");
        double latTo = r.needFloat("lat_to"), lonTo = r.needFloat("lon_to");
        Integer departureRadius = r.num("departure_r"), arrivalRadius = r.num("arrival_r");
        float sum = 0;
        int count = 0;
        for (Trip t : trips.values()) {
            Part main = t.main();
            if (main != null && main.payment.currency == currency && main.payment.price > 0
                    && km(latFrom, lonFrom, main.location.departure.latitude, main.location.departure.longitude) <= (departureRadius != null ? departureRadius : 10)
                    && km(latTo, lonTo, main.location.arrival.latitude, main.location.arrival.longitude) <= (arrivalRadius != null ? arrivalRadius : 10)) {
                sum += main.payment.price;
                count++;
            }
        }
        if (count > 0) {
            return round2(sum / count);
        }
        float[] tariff = data.tariffs.get(currency.code);
        double price = tariff[0] + tariff[1] * km(latFrom, lonFrom, latTo, lonTo);
        return (float) Math.max(currency.offset, Math.round(price / currency.offset) * currency.offset);
    }

    /**
     * Sets a participant's status (the caller's own, or, for the driver, the one of "user") and what follows for a
     * customer's own trip: its creator cancelling cancels it, aboard starts it, completed closes it.
     */
    private Object statusOfParticipant(Req r) throws Fail {
        Trip t = trip(r.needNum("trip"));
        Integer user = r.num("user");
        if (user != null && t.driver.id != r.user.id) {
            throw new Fail(4, "Only the trip's driver sets the status of others");
        }
        Part part = t.part(user != null ? user : r.user.id);
        if (part == null) {
            throw new Fail(3, "No such participant in trip " + t.id);
        }
        part.status = r.need("status");
        part.updated = now();
        if (part == t.main() && t.customer.id != 0) {
            if (part.status.startsWith("canceled")) {
                t.status = "canceled";
            } else if (part.status.equals("aboard")) {
                t.status = "performing";
            } else if (part.status.equals("completed")) {
                t.status = "closed";
            }
        }
        if (part.customer > 0) {
            server.push(part.customer, "trip", "forCustomer#statusOfParticipant", part);
        }
        if (t.driver.id > 0) {
            server.push(t.driver.id, "trip", "forDriver#statusOfParticipant", part);
        }
        tripChanged(t);
        return null;
    }

    private Object addLikeParticipant(Req r) throws Fail {
        Trip t = trip(r.needNum("trip"));
        Part main = t.main();
        Part old = t.part(r.user.id);
        if (!t.active() || main == null || old != null && old.active()) {
            throw new Fail(4, "You cannot join this trip");
        }
        Float price = r.flt("price");
        Part part = newPart(t, r.user.id, "pending", r,
                r.user.currency != null ? currency(r.user.currency) : main.payment.currency, main.payment.type,
                price != null ? price : main.payment.price);
        if (t.driver.id > 0) {
            server.push(t.driver.id, "trip", "forDriver#likeParticipant", part);
        }
        tripChanged(t);
        return part;
    }

    private Object actionDriverBet(Req r) throws Fail {
        int betId = r.needNum("bet");
        String action = r.need("action");
        for (Trip t : trips.values()) {
            for (Bet bet : t.driver.participants) {
                if (bet.id != betId) {
                    continue;
                }
                if (t.customer.id != r.user.id) {
                    throw new Fail(4, "Only the trip's customer answers its bets");
                }
                if (action.equals("accept")) {
                    if (t.driver.id != 0 || !bet.actual) {
                        throw new Fail(4, "This bet can no longer be accepted");
                    }
                    t.driver.id = bet.driver;
                    t.status = "accepted";
                    t.main().payment.price = bet.price;
                    for (Bet other : t.driver.participants) {
                        other.actual = false;
                    }
                } else if (action.equals("cancel")) {
                    bet.actual = false;
                } else {
                    throw new Fail(2, "Unknown action " + action);
                }
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("driverBet", bet);
                answer.put("bet", bet.id);
                answer.put("action", action);
                server.push(bet.driver, "trip", "forDriver#actionDriverBet", answer);
                tripChanged(t);
                return answer;
            }
        }
        throw new Fail(3, "No bet " + betId);
    }

    private Object addBet(Req r) throws Fail {
        User u = r.user;
        Trip t = trip(r.needNum("tripId"));
        if (u.vehicle == null) {
            throw new Fail(0, "Add your vehicle first");
        }
        if (driverActive(u.id)) {
            throw new Fail(1, "You already have an active trip");
        }
        if (t.customer.id == 0 || t.driver.id != 0 || !t.status.equals("pending")) {
            throw new Fail(4, "This trip takes no bets");
        }
        Bet bet = null;
        for (Bet old : t.driver.participants) {
            if (old.driver == u.id) {
                bet = old;
            }
        }
        if (bet == null) {
            bet = new Bet();
            bet.id = next("bet");
            bet.driver = u.id;
            bet.trip = t.id;
            t.driver.participants.add(bet);
        }
        bet.price = round2(r.needFloat("price"));
        bet.created = now();
        bet.actual = true;
        server.push(t.customer.id, "trip", "addDriverBet", bet);
        tripChanged(t);
        return bet;
    }

    /**
     * The driver moves the trip on; closing completes who is on the way and cancelling cancels who still is.
     */
    private Object statusOfTrip(Req r) throws Fail {
        Trip t = trip(r.needNum("trip"));
        String status = r.need("status");
        if (t.driver.id != r.user.id) {
            throw new Fail(4, "Only the trip's driver sets its status");
        }
        if (!List.of("pending", "accepted", "performing", "closed", "canceled").contains(status)) {
            throw new Fail(2, "Unknown status " + status);
        }
        t.status = status;
        if (!t.active()) {
            for (Part part : t.customer.participants) {
                if (part.active()) {
                    part.status = status.equals("closed") && !part.status.equals("pending") ? "completed" : "canceled_d";
                    part.updated = now();
                    if (part.customer > 0) {
                        server.push(part.customer, "trip", "forCustomer#statusOfParticipant", part);
                    }
                }
            }
        }
        tripChanged(t);
        return null;
    }

    private static Set<Integer> parties(Trip t) {
        Set<Integer> parties = new TreeSet<>();
        parties.add(t.driver.id);
        parties.add(t.customer.id);
        for (Part part : t.customer.participants) {
            parties.add(part.customer);
        }
        for (Bet bet : t.driver.participants) {
            parties.add(bet.driver);
        }
        parties.remove(0);
        return parties;
    }

    /**
     * Pushes trip/onUpdate to the trip's parties and followers, and the trip's id to running searches it now matches.
     */
    private void tripChanged(Trip t) {
        t.updated = now();
        Set<Integer> parties = parties(t);
        for (Server.Conn conn : server.conns) {
            if (conn.trips.contains(t.id) || parties.contains(conn.user)) {
                server.send(conn, "trip", "onUpdate", t);
            }
            for (Map.Entry<String, Search> search : conn.searches.entrySet()) {
                if (matches(search.getKey(), search.getValue(), conn.user, t) && conn.found.get(search.getKey()).add(t.id)) {
                    server.send(conn, "trip", search.getKey(), List.of(t.id));
                }
            }
        }
    }

    /**
     * A driver finds customers' open trips starting within the radius; a customer finds drivers' trips ending within
     * it, now running or planned.
     */
    private static boolean matches(String command, Search s, int user, Trip t) {
        Part main = t.main();
        if (main == null || !t.active()) {
            return false;
        }
        if (command.equals("searchTripLikeDriver")) {
            return t.customer.id != 0 && t.customer.id != user && t.driver.id == 0 && t.status.equals("pending")
                    && main.status.equals("accepted")
                    && km(s.latitude, s.longitude, main.location.departure.latitude, main.location.departure.longitude) <= s.radius;
        }
        return t.customer.id == 0 && t.driver.id != 0 && t.driver.id != user && t.part(user) == null
                && t.status.equals("performing") == Boolean.TRUE.equals(s.performing)
                && km(s.latitude, s.longitude, main.location.arrival.latitude, main.location.arrival.longitude) <= s.radius;
    }

    // ---------------------------------------------------------------- socket

    void onSocket(Server.Conn conn, String handler, String command, JsonElement data) {
        switch (handler + "/" + command) {
            case "location/setLocation": {
                Position position = Server.GSON.fromJson(data, Position.class);
                position.id = conn.user;
                positions.put(conn.user, position);
                for (Server.Conn other : server.conns) {
                    if (other.locations.contains(conn.user)) {
                        server.send(other, "location", "onUpdate", position);
                    }
                }
                break;
            }
            case "trip/onUpdate":
                conn.trips.add(data.getAsInt());
                if (trips.containsKey(data.getAsInt())) {
                    server.send(conn, "trip", "onUpdate", trips.get(data.getAsInt()));
                }
                break;
            case "user/onUpdate":
                conn.users.add(data.getAsInt());
                if (users.containsKey(data.getAsInt())) {
                    server.send(conn, "user", "onUpdate", userView(users.get(data.getAsInt()), conn.user, false));
                }
                break;
            case "location/onUpdate":
                conn.locations.add(data.getAsInt());
                if (positions.containsKey(data.getAsInt())) {
                    server.send(conn, "location", "onUpdate", positions.get(data.getAsInt()));
                }
                break;
            case "trip/searchTripLikeCustomer":
            case "trip/searchTripLikeDriver": {
                Search search = Server.GSON.fromJson(data, Search.class);
                Set<Integer> found = new TreeSet<>();
                for (Trip t : trips.values()) {
                    if (matches(command, search, conn.user, t)) {
                        found.add(t.id);
                    }
                }
                conn.searches.put(command, search);
                conn.found.put(command, found);
                server.send(conn, "trip", command, found);
                break;
            }
            case "trip/onSynchronize": {
                String role = data == null || data.isJsonNull() ? null : data.getAsString();
                Set<Integer> found = new TreeSet<>();
                for (Trip t : trips.values()) {
                    boolean asDriver = t.part(conn.user) == null;
                    if (parties(t).contains(conn.user) && !t.hidden.contains(conn.user)
                            && (role == null || !role.equals("driver") && !role.equals("customer") || role.equals("driver") == asDriver)) {
                        found.add(t.id);
                    }
                }
                server.send(conn, "trip", "onSynchronize", found);
                break;
            }
            case "chat/typing": {
                String value = data.getAsString();
                if (value.startsWith("set:")) {
                    boolean state = Boolean.parseBoolean(value.substring(4));
                    typing.put(conn.user, state);
                    for (Server.Conn other : server.conns) {
                        if (other.typing.contains(conn.user)) {
                            server.send(other, "chat", "typing", Map.of("from", conn.user, "state", state));
                        }
                    }
                } else if (value.startsWith("get:")) {
                    int other = Integer.parseInt(value.substring(4));
                    conn.typing.add(other);
                    server.send(conn, "chat", "typing", Map.of("from", other, "state", typing.getOrDefault(other, false)));
                }
                break;
            }
            case "chat/reading": {
                Message m = messages.get(data.getAsInt());
                if (m != null && m.to == conn.user && m.read == null) {
                    m.read = now();
                    server.push(m.from, "chat", "reading", Map.of("messageId", m.id, "read", m.read));
                }
                break;
            }
            default:
                throw new IllegalArgumentException("unknown command " + handler + "/" + command);
        }
    }

    /**
     * One HTTP request: its values are read from the JSON or form body first, then from the query.
     */
    static final class Req {
        final String method, path, contentType, auth, language;
        final HttpUrl url;
        final byte[] raw;
        JsonObject body;
        User user;
        String message = "OK";

        Req(String method, String path, HttpUrl url, String contentType, byte[] raw, String auth, String language) {
            this.method = method;
            this.path = path;
            this.url = url;
            this.contentType = contentType;
            this.raw = raw;
            this.auth = auth;
            this.language = language;
        }

        String str(String key) {
            JsonElement value = body.get(key);
            return value != null && value.isJsonPrimitive() ? value.getAsString() : url.queryParameter(key);
        }

        String need(String key) throws Fail {
            String value = str(key);
            if (value == null) {
                throw new Fail(2, "Missing " + key);
            }
            return value;
        }

        Float flt(String key) throws Fail {
            String value = str(key);
            try {
                return value == null ? null : Float.parseFloat(value);
            } catch (NumberFormatException e) {
                throw new Fail(2, "Not a number: " + key);
            }
        }

        float needFloat(String key) throws Fail {
            need(key);
            return flt(key);
        }

        Integer num(String key) {
            Float value;
            try {
                value = flt(key);
            } catch (Fail fail) {
                return null;
            }
            return value == null ? null : Math.round(value);
        }

        int needNum(String key) throws Fail {
            return Math.round(needFloat(key));
        }

        JsonObject obj(String key) {
            JsonElement value = body.get(key);
            return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
        }
    }

    /**
     * A refused request: the envelope's error code and message, and the HTTP status (200 but for 401 and 404).
     */
    static final class Fail extends Exception {
        final int status;
        final int code;

        Fail(int code, String message) {
            this(200, code, message);
        }

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
