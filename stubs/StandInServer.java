/*
 * Stand-in for the three servers the driver app calls, which cannot be had here: the driver API
 * (order status, cancel, location), PubNub's publish and S3's object store. JDK only; it listens
 * on loopback, keeps what it is sent in memory, answers from that, and prints one line per
 * request with what it got and what it answered.
 *
 *     java stubs/StandInServer.java PORT
 *
 * The app is pointed at it by the system properties named in the README.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    /** Order id to the status it stands at. */
    private final Map<String, String> orderStatus = new ConcurrentHashMap<>();
    /** Cancelled appointments (customer email and appointment time) to the reason's code. */
    private final Map<String, String> cancelled = new ConcurrentHashMap<>();
    /** Driver id to the last position posted. */
    private final Map<String, String> positions = new ConcurrentHashMap<>();
    /** PubNub channel to the messages published on it. */
    private final Map<String, List<String>> channels = new ConcurrentHashMap<>();
    /** S3 path (/bucket/key) to the object's bytes. */
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StandInServer standIn = new StandInServer();
        server.createContext("/", standIn::handle);
        server.start();
        System.out.println("StandInServer listening on " + server.getAddress());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String got = method + " " + path;
        Answer answer;
        if (path.startsWith("/api/driver/")) {
            String json = new String(body, StandardCharsets.UTF_8);
            got += " " + json;
            answer = driverApi(method, path.substring("/api/driver/".length()),
                    exchange.getRequestHeaders().getFirst("authorization"), json);
        } else if (path.startsWith("/publish/")) {
            got = method + " " + URLDecoder.decode(path, StandardCharsets.UTF_8);
            answer = publish(path);
        } else if ("PUT".equals(method)) {
            got += " (" + body.length + " bytes)";
            // Stores the body under any PUT path without checking an Authorization header or
            // request signature, whereas S3 refuses unsigned writes unless the bucket's policy
            // allows anonymous access.
            objects.put(path, body);
            answer = new Answer(200, "", md5(body));
        } else if ("GET".equals(method) && objects.containsKey(path)) {
            answer = new Answer(200, objects.get(path), md5(objects.get(path)));
        } else {
            // Anything else, including a GET for a key never stored, gets a plain-text 404,
            // whereas S3 answers errors with an XML document (NoSuchKey, or AccessDenied when the
            // caller may not list the bucket).
            answer = new Answer(404, "not found", null);
        }
        System.out.println(got + " -> " + answer.status + " "
                + (answer.etag != null ? "ETag " + answer.etag : new String(answer.body, StandardCharsets.UTF_8)));
        if (answer.etag != null) {
            exchange.getResponseHeaders().set("ETag", answer.etag);
        }
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private Answer driverApi(String method, String endpoint, String token, String json) {
        if ("PATCH".equals(method) && "orderstatus".equals(endpoint)) {
            if (token == null || token.isEmpty()) {
                return reply(1, 1, "Session token missing");
            }
            String cancelType = field(json, "ent_cancel_type");
            if (cancelType != null) {
                String appointment = field(json, "ent_pas_email") + " " + field(json, "ent_appnt_dt");
                String before = cancelled.put(appointment, cancelType);
                return reply(0, 42, before == null ? "Order cancelled" : "Order cancelled again (was reason " + before + ")");
            }
            String orderId = field(json, "orderid");
            String status = field(json, "status");
            if (orderId == null || status == null) {
                return reply(1, 2, "orderid and status are required");
            }
            if ("14".equals(orderStatus.get(orderId))) {
                return reply(0, 1014, "Order " + orderId + " is already completed");
            }
            orderStatus.put(orderId, status);
            return "14".equals(status) ? reply(0, 1013, "Order completed") : reply(0, 1004, "Status updated to " + status);
        }
        if ("POST".equals(method) && "LatLng".equals(endpoint)) {
            String driverId = String.valueOf(field(json, "driverid"));
            positions.put(driverId, field(json, "lt") + "," + field(json, "lg"));
            return reply(0, 0, "Position " + positions.get(driverId) + " recorded");
        }
        return new Answer(404, "unknown endpoint", null);
    }

    /** /publish/PUB_KEY/SUB_KEY/SIGNATURE/CHANNEL/CALLBACK/MESSAGE, answered as PubNub does. */
    private Answer publish(String path) {
        String[] parts = path.split("/", 8);
        if (parts.length < 8) {
            return new Answer(400, "[0,\"Invalid publish\",\"0\"]", null);
        }
        // The message is kept as decoded text with no JSON check and the signature segment is
        // ignored, whereas PubNub rejects a published message that is not valid JSON.
        channels.computeIfAbsent(URLDecoder.decode(parts[5], StandardCharsets.UTF_8), c -> new CopyOnWriteArrayList<>())
                .add(URLDecoder.decode(parts[7], StandardCharsets.UTF_8));
        return new Answer(200, "[1,\"Sent\",\"" + System.currentTimeMillis() * 10000 + "\"]", null);
    }

    private static Answer reply(int errFlag, int errNum, String errMsg) {
        return new Answer(200, "{\"errFlag\":" + errFlag + ",\"errNum\":" + errNum + ",\"errMsg\":\"" + errMsg + "\"}", null);
    }

    /** A top-level string or number field of a flat JSON object, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(?:\"((?:\\\\.|[^\"\\\\])*)\"|([^,}\\s]+))").matcher(json);
        if (!m.find()) {
            return null;
        }
        return m.group(1) != null ? m.group(1).replace("\\/", "/").replace("\\\"", "\"") : m.group(2);
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.append('"').toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Answer {
        final int status;
        final byte[] body;
        final String etag;

        Answer(int status, String body, String etag) {
            this(status, body.getBytes(StandardCharsets.UTF_8), etag);
        }

        Answer(int status, byte[] body, String etag) {
            this.status = status;
            this.body = body;
            this.etag = etag;
        }
    }
}
