/*
 * Stand-in for the app's backend, which is not available: a small XML-over-HTTP server on the JDK's
 * com.sun.net.httpserver. It keeps in memory what the app sends (accounts, sessions, drivers, cars,
 * trips, trip data, fuellings, notification events) and answers from it. Operator data (session
 * cookie name, car makes and models, dongles and their keys, public notifications and their images)
 * is read from a data file. Run: java com.milerel.backend.BackendServer [port] [dataFile]; tests call start(0).
 */
package com.milerel.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BackendServer implements HttpHandler {

    public static final String DEFAULT_DATA = "stubs/com/milerel/backend/backend-data.txt";
    private static final String[] CAR_FIELDS = {"make", "model", "nick_name", "plate", "mileage", "construction_year",
            "fuel_type", "emission_class", "co2_emissions", "prev_service_date", "prev_service_mileage",
            "service_interval_mileage", "start_stop", "vin", "pidmask", "biggest_gear", "engine_size",
            "fuel_rate_correction", "gear_1_ratio", "gear_2_ratio", "gear_3_ratio", "gear_4_ratio", "gear_5_ratio",
            "gear_6_ratio", "gear_7_ratio", "gear_8_ratio", "gear_mask"};
    private static final String[] TRIP_FIELDS = {"trip_id", "id", "car_id", "driver_id", "account_id", "cost_center_id",
            "looper_score", "avg_looper_score", "purpose", "info", "allowance", "unix_time", "start_time", "stop_time",
            "trip_distance", "fuel_consumption", "total_consumption", "avg_speed", "top_speed", "start_lat", "start_lon",
            "end_lat", "end_lon", "engine_braking_count", "engine_braking_time", "stops_count", "idling_time",
            "heavy_acceleration_count", "heavy_braking_count", "average_rpm"};
    private static final String[] FUELLING_FIELDS = {"id", "car_id", "driver_id", "mileage", "full_tank", "pa_type", "sum",
            "volume", "unix_time"};
    private static final String[] DRIVER_FIELDS = {"name", "date_of_birth", "driving_license", "phone_number", "address"};

    private final HttpServer server;
    private String cookieName = "session";
    private int nextId = 1;
    private final List<Map<String, String>> accounts = new ArrayList<>(), drivers = new ArrayList<>(),
            cars = new ArrayList<>(), makes = new ArrayList<>(), models = new ArrayList<>(), devices = new ArrayList<>(),
            trips = new ArrayList<>(), fuellings = new ArrayList<>(), notifications = new ArrayList<>(),
            events = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final List<double[]> gpsPoints = new ArrayList<>(); // driver id, unix time, lat, lon
    private final Set<String> obdRecords = new HashSet<>();      // driver id + ":" + record time
    private final Map<String, byte[]> images = new HashMap<>();  // name in the notifications' HTML -> image file

    /** A reply that ends request handling: status and error text. */
    private static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private static class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String xml) { this(status, "application/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8)); }
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private BackendServer(int port, String dataFile) throws IOException {
        loadData(dataFile);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static BackendServer start(int port) throws IOException {
        return start(port, DEFAULT_DATA);
    }

    public static BackendServer start(int port, String dataFile) throws IOException {
        return new BackendServer(port, dataFile);
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : DEFAULT_DATA);
        System.out.println("Backend listening on " + backend.getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ===== operator data =====

    private void loadData(String dataFile) throws IOException {
        long now = now();
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\|", -1);
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            switch (f[0]) {
                case "cookie": cookieName = f[1]; break;
                case "make": makes.add(rec("id", f[1], "make", f[2])); break;
                case "model": models.add(rec("id", f[1], "car_make_id", f[2], "model", f[3])); break;
                case "device": devices.add(rec("id", f[1], "serial_number", f[2], "mac", f[3], "aes", f[4], "imei", f[5])); break;
                case "notification":
                    notifications.add(rec("id", f[1], "type", f[2], "subtype", f[3], "priority", f[4], "trip_point", f[5],
                            "lat", f[6], "lon", f[7], "radius", f[8], "begin", String.valueOf(now - 3600L),
                            "end", String.valueOf(now + 3600L * Long.parseLong(f[9])), "title", f[10], "description", f[11]));
                    break;
                case "image": images.put(f[1], Files.readAllBytes(Paths.get(f[2]))); continue;
                default: throw new IOException("Unknown data line: " + line);
            }
            nextId = Math.max(nextId, Integer.parseInt(f[0].equals("cookie") ? "0" : f[1]) + 1);
        }
    }

    // ===== HTTP =====

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) {
            method = override.toUpperCase();
        }
        String path = ex.getRequestURI().getPath().replaceFirst("^/(en|fi|sv)(?=/)", "");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token = null;
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String c : cookies.split(";\\s*")) {
                if (c.startsWith(cookieName + "=")) {
                    token = c.substring(cookieName.length() + 1);
                }
            }
        }
        Reply reply;
        try {
            reply = route(method, path, query(ex.getRequestURI().getRawQuery()), body, token, ex);
        } catch (Fail f) {
            reply = new Reply(f.status, "<errors><error>" + esc(f.getMessage()) + "</error></errors>");
        } catch (RuntimeException e) {
            reply = new Reply(400, "<errors><error>" + esc("Bad request: " + e) + "</error></errors>");
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length);
        ex.getResponseBody().write(reply.body);
        ex.close();
    }

    private Reply route(String method, String path, Map<String, String> q, String body, String token, HttpExchange ex) {
        if (method.equals("POST") && path.equals("/accounts")) {
            return signUp(xml(body));
        }
        if (method.equals("POST") && path.equals("/users/sign_in")) {
            Map<String, String> user = xml(body);
            Map<String, String> account = find(accounts, "email", user.get("email"));
            if (account == null || !account.get("password").equals(user.get("password"))) {
                throw new Fail(401, "Invalid email or password.");
            }
            String newToken = UUID.randomUUID().toString();
            sessions.put(newToken, account.get("id"));
            setCookie(ex, newToken);
            return ok(200, "<user>" + leaves(account, "id", "email") + "</user>");
        }
        if (method.equals("GET") && path.startsWith("/images/")) { // the notifications' HTML asks with no session
            byte[] image = images.get(path.substring(8));
            if (image == null) {
                throw new Fail(404, "Image not found");
            }
            return new Reply(200, "image/png", image);
        }
        String accountId = token == null ? null : sessions.get(token);
        if (accountId == null) {
            throw new Fail(401, "You need to sign in or sign up before continuing.");
        }
        setCookie(ex, token);
        Map<String, String> driver = find(drivers, "account_id", accountId);
        String driverId = driver.get("id");
        String[] seg = path.substring(1).split("/");
        String id = seg.length > 1 ? seg[seg.length - 1] : "";
        switch (method + " " + seg[0]) {
            case "GET current_driver":
                driver.put("user_score", String.valueOf(userScore(driverId)));
                return ok(200, "<driver>" + leaves(driver, "id", "name", "date_of_birth", "driving_license",
                        "phone_number", "address", "user_score") + "</driver>");
            case "PUT drivers":
                if (!id.equals(driverId)) {
                    throw new Fail(422, "driver id doesn't match to current user");
                }
                copy(xml(body), driver, DRIVER_FIELDS);
                return ok(200, "<driver>" + leaves(driver, "id", "name") + "</driver>");
            case "GET cars":
                return ok(200, list("cars", "car", select(cars, "account_id", accountId), CAR_FIELDS));
            case "POST cars": {
                Map<String, String> car = xml(body);
                if (empty(car.get("make")) || empty(car.get("model"))) {
                    throw new Fail(422, "Make and model can't be blank");
                }
                Map<String, String> stored = add(cars, rec("account_id", accountId));
                copy(car, stored, CAR_FIELDS);
                return ok(201, carXml(stored));
            }
            case "PUT cars": {
                Map<String, String> car = owned(cars, id, accountId, 422, "Car doesn't exist");
                copy(xml(body), car, CAR_FIELDS);
                return ok(200, carXml(car));
            }
            case "GET get_msy_info":
                for (Map<String, String> d : devices) {
                    if (d.get("mac").replace(":", "").equalsIgnoreCase(id.replace(":", ""))) {
                        return ok(200, "<msydevices>" + leaves(d, "id", "serial_number", "mac", "aes", "imei") + "</msydevices>");
                    }
                }
                throw new Fail(404, "Device not found");
            case "GET car_makes":
                return ok(200, list("car_makes", "car_make", makes, "id", "make"));
            case "GET car_models":
                return ok(200, list("car_models", "car_model", models, "id", "car_make_id", "model"));
            case "POST trips":
                return createTrip(xml(body), accountId, driverId);
            case "PUT trips": {
                Map<String, String> trip = find(trips, "id", id);
                if (trip == null) {
                    throw new Fail(404, "Trip not found");
                }
                if (!trip.get("driver_id").equals(driverId)) {
                    throw new Fail(422, "driver id doesn't match to current user");
                }
                copy(xml(body), trip, TRIP_FIELDS);
                return tripsReply(200, trip, driverId);
            }
            case "POST get_restapi_id_by_trip_id": {
                String tripId = xml("<r>" + body + "</r>").get("trip_id");
                for (Map<String, String> trip : select(trips, "driver_id", driverId)) {
                    if (trip.get("trip_id").equals(tripId)) {
                        return tripsReply(200, trip, driverId);
                    }
                }
                throw new Fail(404, "Trip not found");
            }
            case "GET get_latest_trips":
                return ok(200, latestTrips(driverId, num(q.get("ux_max")), (int) num(q.get("count"))));
            case "GET trip_bbox":
                return tripBbox(driverId, q.get("trip_id"));
            case "GET wtdmap":
                return overlay(driverId, q);
            case "POST fuellings":
            case "PUT fuellings": {
                Map<String, String> f = xml(body);
                owned(cars, f.get("car_id"), accountId, 422, "Car doesn't exist");
                if (num(f.get("volume")) <= 0 || num(f.get("sum")) <= 0 || num(f.get("unix_time")) <= 0) {
                    throw new Fail(422, "Volume, sum and unix time must be greater than 0");
                }
                Map<String, String> stored = method.equals("POST") ? add(fuellings, rec("account_id", accountId))
                        : owned(fuellings, id, accountId, 404, "Fuelling not found");
                copy(f, stored, FUELLING_FIELDS);
                return ok(method.equals("POST") ? 201 : 200, "<fuelling>" + leaves(stored, FUELLING_FIELDS) + "</fuelling>");
            }
            case "DELETE fuellings":
                fuellings.remove(owned(fuellings, id, accountId, 404, "Fuelling not found"));
                return ok(200, "<fuelling>" + leaves(rec("id", id)) + "</fuelling>");
            case "GET fuellings":
                return ok(200, recentFuellings(accountId, id));
            case "GET get_notifications":
                return nearbyNotifications(accountId, num(q.get("lat")), num(q.get("lon")), num(q.get("radius")));
            case "PUT notification_event":
                return notificationEvents(accountId, body);
            case "POST private_notifications":
                return privateNotification(accountId, xml(body));
            case "POST obd_datas":
            case "POST gps_datas":
                return tripData(seg[0].startsWith("gps"), driverId, xml("<r>" + body + "</r>"));
            default:
                throw new Fail(404, "No route for " + method + " " + path);
        }
    }

    // ===== accounts and trips =====

    private Reply signUp(Map<String, String> a) {
        String email = a.get("email");
        String password = a.get("password");
        if (empty(email) || !email.contains("@")) {
            throw new Fail(422, "Email is invalid");
        }
        if (password == null || password.length() < 8 || !password.equals(a.get("password_confirmation"))) {
            throw new Fail(422, "Password is too short or doesn't match confirmation");
        }
        if (find(accounts, "email", email) != null) {
            throw new Fail(422, "Email has already been taken");
        }
        Map<String, String> account = add(accounts, rec("email", email, "password", password,
                "name", a.get("name"), "time_zone", a.get("time_zone")));
        add(drivers, rec("account_id", account.get("id"), "name", a.get("name")));
        return ok(201, "<account>" + leaves(account, "id", "name", "email") + "</account>");
    }

    private Reply createTrip(Map<String, String> t, String accountId, String driverId) {
        if (num(t.get("unixtime")) <= 0 || num(t.get("start_time")) <= 0) {
            throw new Fail(422, "Unixtime t\u00e4ytyy olla suurempi kuin 0");
        }
        if (!driverId.equals(t.get("driver_id"))) {
            throw new Fail(422, "driver id doesn't match to current user");
        }
        owned(cars, t.get("car_id"), accountId, 422, "Car doesn't exist");
        if (find(select(trips, "driver_id", driverId), "trip_id", t.get("trip_id")) != null) {
            throw new Fail(422, "trip_id must be unique");
        }
        Map<String, String> trip = add(trips, rec("account_id", accountId, "unix_time", t.get("unixtime")));
        copy(t, trip, TRIP_FIELDS);
        trip.put("driver_id", driverId);
        return tripsReply(201, trip, driverId);
    }

    private Reply tripsReply(int status, Map<String, String> trip, String driverId) {
        trip.put("avg_looper_score", String.valueOf(userScore(driverId)));
        return ok(status, "<trips type=\"array\"><trip>" + leaves(trip, "trip_id", "car_id", "driver_id", "id", "account_id",
                "cost_center_id", "looper_score", "avg_looper_score", "info", "purpose", "allowance", "unix_time")
                + "</trip></trips>");
    }

    private long userScore(String driverId) {
        double sum = 0;
        int n = 0;
        for (Map<String, String> trip : select(trips, "driver_id", driverId)) {
            if (num(trip.get("looper_score")) > 0) {
                sum += num(trip.get("looper_score"));
                n++;
            }
        }
        return n == 0 ? 0 : Math.round(sum / n);
    }

    /** A missing or empty ux_max means no bound. */
    private String latestTrips(String driverId, double uxMax, int count) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> trip : select(trips, "driver_id", driverId)) {
            if (uxMax <= 0 || num(trip.get("start_time")) < uxMax) {
                list.add(trip);
            }
        }
        list.sort((a, b) -> Double.compare(num(b.get("start_time")), num(a.get("start_time"))));
        StringBuilder sb = new StringBuilder("<recent_trips type=\"array\">");
        for (Map<String, String> trip : list.subList(0, Math.min(count, list.size()))) {
            Map<String, String> car = find(cars, "id", trip.get("car_id"));
            sb.append("<recent_trip>").append(leaves(trip, TRIP_FIELDS))
                    .append("<car>").append(leaves(car == null ? rec() : car, "id", "make", "model", "nick_name", "plate"))
                    .append("</car><driver>").append(leaves(find(drivers, "id", driverId), "id", "name"))
                    .append("</driver></recent_trip>");
        }
        return sb.append("</recent_trips>").toString();
    }

    /** The trip's GPS points (by the trip's time window) as min/max lon (x) and lat (y). */
    private Reply tripBbox(String driverId, String tripId) {
        Map<String, String> trip = find(select(trips, "driver_id", driverId), "trip_id", tripId);
        if (trip == null) {
            throw new Fail(404, "Trip not found");
        }
        List<double[]> points = points(driverId, num(trip.get("start_time")), trip.get("stop_time"));
        if (points.isEmpty() && num(trip.get("start_lat")) != 0) {
            points.add(new double[]{0, 0, num(trip.get("start_lat")), num(trip.get("start_lon"))});
            points.add(new double[]{0, 0, num(trip.get("end_lat")), num(trip.get("end_lon"))});
        }
        if (points.isEmpty()) {
            throw new Fail(404, "No route for this trip");
        }
        double[] b = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (double[] p : points) {
            b[0] = Math.min(b[0], p[3]); b[1] = Math.max(b[1], p[3]);
            b[2] = Math.min(b[2], p[2]); b[3] = Math.max(b[3], p[2]);
        }
        return ok(200, "<trip_bbox><min_x>" + b[0] + "</min_x><max_x>" + b[1] + "</max_x><min_y>" + b[2]
                + "</min_y><max_y>" + b[3] + "</max_y></trip_bbox>");
    }

    /** WMS-like overlay: the route of the time window drawn into BBOX (spherical Mercator metres). */
    private Reply overlay(String driverId, Map<String, String> q) {
        int w = Integer.parseInt(q.get("WIDTH"));
        int h = Integer.parseInt(q.get("HEIGHT"));
        String[] bbox = q.get("BBOX").split(",");
        double x0 = num(bbox[0]), y0 = num(bbox[1]), x1 = num(bbox[2]), y1 = num(bbox[3]);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0, 90, 255, 200));
        g.setStroke(new BasicStroke(4f));
        int[] last = null;
        for (double[] p : points(driverId, num(q.get("START_UXTIME")), q.get("END_UXTIME"))) {
            double x = 6378137.0 * Math.toRadians(p[3]);
            double y = 6378137.0 * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(p[2]) / 2));
            int[] px = {(int) ((x - x0) / (x1 - x0) * w), (int) ((y1 - y) / (y1 - y0) * h)};
            if (last != null) {
                g.drawLine(last[0], last[1], px[0], px[1]);
            }
            last = px;
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new Fail(500, e.toString());
        }
        return new Reply(200, "image/png", png.toByteArray());
    }

    private List<double[]> points(String driverId, double from, String to) {
        double end = num(to) > 0 ? num(to) : now();
        List<double[]> list = new ArrayList<>();
        for (double[] p : gpsPoints) {
            if (String.valueOf((long) p[0]).equals(driverId) && p[1] >= from && p[1] <= end) {
                list.add(p);
            }
        }
        return list;
    }

    /** Decodes one hex record packet: CRC32 (8 hex), record count (4 hex), then the records. */
    private Reply tripData(boolean gps, String driverId, Map<String, String> body) {
        String text = new String(Base64.getUrlDecoder().decode(body.get(gps ? "gps_data" : "obd_data")), StandardCharsets.UTF_8);
        String tag = gps ? "gps_errors" : "obd_errors";
        CRC32 crc = new CRC32();
        crc.update(text.substring(Math.min(8, text.length())).getBytes(StandardCharsets.UTF_8));
        if (text.length() < 12 || Long.parseLong(text.substring(0, 8), 16) != crc.getValue()) {
            return dataError(tag, "Checksum mismatch", 2002, "0");
        }
        int count = Integer.parseInt(text.substring(8, 12), 16);
        List<Map<Integer, Object>> records = new ArrayList<>();
        int pos = 12;
        for (int i = 0; i < count; i++) {
            try {
                Map<Integer, Object> fields = new HashMap<>();
                pos = readRecord(text, pos, fields);
                records.add(fields);
            } catch (RuntimeException e) {
                return dataError(tag, "Record can't be parsed", 2001, String.valueOf(i));
            }
        }
        if (pos != text.length()) {
            return dataError(tag, "Record count mismatch", 2002, "0");
        }
        List<String> untimed = new ArrayList<>(), known = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            if (!records.get(i).containsKey(208)) {
                untimed.add(String.valueOf(i));
            } else if (obdRecords.contains((gps ? "g" : "o") + driverId + ":" + records.get(i).get(208))) {
                known.add(String.valueOf(i));
            }
        }
        if (!records.isEmpty() && known.size() == records.size()) {
            return dataError(tag, "Records already stored", 2003, String.join(", ", known));
        }
        // the good records are stored even when some are bad (the app drops only the bad ones), each once
        for (Map<Integer, Object> r : records) {
            if (r.containsKey(208) && obdRecords.add((gps ? "g" : "o") + driverId + ":" + r.get(208))
                    && gps && r.get(213) instanceof Double && r.get(214) instanceof Double) {
                gpsPoints.add(new double[]{num(driverId), num(String.valueOf(r.get(208))), (Double) r.get(213), (Double) r.get(214)});
            }
        }
        if (!untimed.isEmpty()) {
            return dataError(tag, "Record has no time", 2001, String.join(", ", untimed));
        }
        String root = gps ? "gps_data" : "obd_data";
        return ok(201, "<" + root + "><count>" + records.size() + "</count></" + root + ">");
    }

    /**
     * Reads the hex record at pos (field count, then each field's type, length, flag and value) into
     * fields, text for flag 7f and numbers otherwise, and gives the position after it.
     */
    public static int readRecord(String text, int pos, Map<Integer, Object> fields) {
        int n = Integer.parseInt(text.substring(pos, pos + 2), 16);
        pos += 2;
        for (int j = 0; j < n; j++) {
            int type = Integer.parseInt(text.substring(pos, pos + 2), 16);
            int len = Integer.parseInt(text.substring(pos + 2, pos + 4), 16);
            int flag = Integer.parseInt(text.substring(pos + 4, pos + 6), 16);
            pos += 6;
            if (flag == 0x7f) {
                fields.put(type, text.substring(pos, pos + len));
                pos += len;
            } else {
                double value = Long.parseLong(text.substring(pos, pos + 2 * len), 16) / Math.pow(10, flag & 0x7f);
                fields.put(type, (flag & 0x80) != 0 ? -value : value);
                pos += 2 * len;
            }
        }
        return pos;
    }

    private Reply dataError(String tag, String description, int id, String lines) {
        return new Reply(400, "<" + tag + "><error_descr>" + description + "</error_descr><error_id>" + id
                + "</error_id><error_line_list>" + lines + "</error_line_list></" + tag + ">");
    }

    private String recentFuellings(String accountId, String cursor) {
        // The app asks for the first page with "99999999", which means no bound.
        double bound = cursor.equals("99999999") ? Double.MAX_VALUE : num(cursor);
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> f : select(fuellings, "account_id", accountId)) {
            if (num(f.get("unix_time")) < bound) {
                list.add(f);
            }
        }
        list.sort((a, b) -> Double.compare(num(b.get("unix_time")), num(a.get("unix_time"))));
        return list("fuellings", "fuelling", list.subList(0, Math.min(20, list.size())), FUELLING_FIELDS);
    }

    // ===== notifications =====

    private Reply nearbyNotifications(String accountId, double lat, double lon, double radius) {
        StringBuilder sb = new StringBuilder("<notifications><resp_area><circle lat=\"" + lat + "\" lon=\"" + lon
                + "\" radius=\"" + (long) radius + "\"/></resp_area>");
        for (Map<String, String> n : notifications) {
            boolean visible = n.get("owner") == null || n.get("owner").equals(accountId);
            if (visible && num(n.get("end")) >= now()
                    && distance(lat, lon, num(n.get("lat")), num(n.get("lon"))) <= radius + num(n.get("radius"))) {
                sb.append(notificationXml("notification", n));
            }
        }
        return ok(200, sb.append("</notifications>").toString());
    }

    private Reply notificationEvents(String accountId, String body) {
        Element root = parse(body);
        for (Node e = root.getFirstChild(); e != null; e = e.getNextSibling()) {
            if (e instanceof Element) {
                Map<String, String> ev = children((Element) e);
                if (find(notifications, "id", ev.get("id")) != null) {
                    Map<String, String> old = null;
                    for (Map<String, String> o : select(events, "account_id", accountId)) {
                        old = o.get("id").equals(ev.get("id")) ? o : old;
                    }
                    Map<String, String> rec = old != null ? old : add(events, rec("account_id", accountId));
                    rec.put("id", ev.get("id"));
                    copy(ev, rec, "unix_time", "event_type");
                }
            }
        }
        StringBuilder sb = new StringBuilder("<notifications>");
        for (Map<String, String> ev : select(events, "account_id", accountId)) {
            Map<String, String> n = find(notifications, "id", ev.get("id"));
            long flags = (long) num(ev.get("event_type"));
            if ((flags & 1) != 0 && (flags & 2) == 0 && num(n.get("end")) >= now()) {
                sb.append(notificationXml("notification", n));
            }
        }
        return ok(200, sb.append("</notifications>").toString());
    }

    private Reply privateNotification(String accountId, Map<String, String> p) {
        long from = p.containsKey("valid_from_uxtime") ? (long) num(p.get("valid_from_uxtime")) : now();
        long to = p.containsKey("valid_to_uxtime") ? (long) num(p.get("valid_to_uxtime")) : from + 86400;
        if (empty(p.get("title")) || num(p.get("radius")) <= 0 || from >= to) {
            throw new Fail(422, "Title, radius and validity are required");
        }
        Map<String, String> n = add(notifications, rec("owner", accountId, "type", "1", "begin", String.valueOf(from),
                "end", String.valueOf(to), "trip_point", "false"));
        copy(p, n, "title", "description", "priority", "subtype", "lat", "lon", "radius");
        return ok(201, notificationXml("private_notifications", n));
    }

    private String notificationXml(String tag, Map<String, String> n) {
        return "<" + tag + ">" + leaves(n, "id", "type", "subtype", "priority", "trip_point", "title", "description")
                + "<valid begin=\"" + n.get("begin") + "\" end=\"" + n.get("end") + "\"/><circle lat=\"" + n.get("lat")
                + "\" lon=\"" + n.get("lon") + "\" radius=\"" + n.get("radius") + "\"/></" + tag + ">";
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    // ===== records and XML =====

    private static Map<String, String> rec(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    private Map<String, String> add(List<Map<String, String>> table, Map<String, String> r) {
        r.put("id", String.valueOf(nextId++));
        table.add(r);
        return r;
    }

    private static Map<String, String> find(List<Map<String, String>> table, String key, String value) {
        for (Map<String, String> r : table) {
            if (value != null && value.equals(r.get(key))) {
                return r;
            }
        }
        return null;
    }

    private static List<Map<String, String>> select(List<Map<String, String>> table, String key, String value) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> r : table) {
            if (value.equals(r.get(key))) {
                list.add(r);
            }
        }
        return list;
    }

    private static Map<String, String> owned(List<Map<String, String>> table, String id, String accountId, int status,
                                             String error) {
        Map<String, String> r = find(table, "id", id);
        if (r == null || !accountId.equals(r.get("account_id"))) {
            throw new Fail(status, error);
        }
        return r;
    }

    private static void copy(Map<String, String> from, Map<String, String> to, String... keys) {
        for (String k : keys) {
            if (from.containsKey(k) && !k.equals("id")) {
                to.put(k, from.get(k));
            }
        }
    }

    private void setCookie(HttpExchange ex, String token) {
        ex.getResponseHeaders().set("Set-Cookie", cookieName + "=" + token + "; path=/; HttpOnly");
    }

    private static Reply ok(int status, String xml) {
        return new Reply(status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml);
    }

    private String carXml(Map<String, String> car) {
        return "<car>" + leaves(car, "id") + leaves(car, CAR_FIELDS) + "</car>";
    }

    private static String list(String root, String tag, List<Map<String, String>> rows, String... fields) {
        StringBuilder sb = new StringBuilder("<" + root + " type=\"array\">");
        for (Map<String, String> r : rows) {
            sb.append('<').append(tag).append('>');
            if (!fields[0].equals("id")) {
                sb.append(leaves(r, "id"));
            }
            sb.append(leaves(r, fields)).append("</").append(tag).append('>');
        }
        return sb.append("</").append(root).append('>').toString();
    }

    /** The given fields, or all when none are given, as simple elements; absent ones stay out. */
    private static String leaves(Map<String, String> r, String... fields) {
        StringBuilder sb = new StringBuilder();
        for (String f : fields.length == 0 ? r.keySet().toArray(new String[0]) : fields) {
            if (r.get(f) != null) {
                sb.append('<').append(f).append('>').append(esc(r.get(f))).append("</").append(f).append('>');
            }
        }
        return sb.toString();
    }

    private static Element parse(String body) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            throw new Fail(400, "Malformed XML: " + e.getMessage());
        }
    }

    /** The root element's simple children as a map (the root of an empty body gives no fields). */
    private static Map<String, String> xml(String body) {
        return children(parse(body));
    }

    private static Map<String, String> children(Element root) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                m.put(n.getNodeName(), n.getTextContent().trim());
            }
        }
        return m;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) {
            for (String p : raw.split("&")) {
                String[] kv = p.split("=", 2);
                m.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return m;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** The number in s, 0 when s is missing or not a number. */
    private static double num(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }
}
