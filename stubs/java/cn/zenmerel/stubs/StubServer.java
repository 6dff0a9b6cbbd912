package cn.zenmerel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * STAND-IN UPDATE SERVER (the real one can't be had here): a JDK HttpServer on 127.0.0.1 that
 * serves the endpoints the app posts to under /ApiV1/, from a data file (stubs/server/server.txt):
 * <ul>
 * <li>name: the device's name by id; hw: its hardware string by id (empty when unknown);</li>
 * <li>fw_work: "FIRMWARE_ID SW" when the catalogue has firmware for md and hw newer than sw,
 * otherwise an empty reply;</li>
 * <li>fw: that firmware's lines, from its file beside the data file (404 when there is none);</li>
 * <li>fw_end: records the report;</li>
 * <li>ac and ac_end are the registration-code (licence) server: they always refuse (403).</li>
 * </ul>
 * Every request is logged.
 */
public class StubServer {
    /** One catalogue entry: firmware id for model md and hardware hw, software version sw. */
    public static class Firmware {
        public final String id, md, hw, sw, file;

        public Firmware(String id, String md, String hw, String sw, String file) {
            this.id = id;
            this.md = md;
            this.hw = hw;
            this.sw = sw;
            this.file = file;
        }
    }

    public final Map<String, String> names = new HashMap<>();
    public final Map<String, String> hardware = new HashMap<>();
    public final List<Firmware> catalogue = new ArrayList<>();
    public final List<String> reports = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private final Path folder;
    private HttpServer server;

    /**
     * Data file lines: "device MAC NAME HW" and "firmware ID MD HW SW FILE"; # starts a comment.
     */
    public StubServer(Path dataFile) throws IOException {
        folder = dataFile.getParent();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+");
            if (parts[0].equals("device") && parts.length == 4) {
                names.put(parts[1], parts[2]);
                hardware.put(parts[1], parts[3]);
            } else if (parts[0].equals("firmware") && parts.length == 6) {
                catalogue.add(new Firmware(parts[1], parts[2], parts[3], parts[4], parts[5]));
            } else if (!parts[0].isEmpty() && !parts[0].startsWith("#")) {
                throw new IOException(dataFile + ": cannot read line: " + line);
            }
        }
    }

    /** Starts on a free port of 127.0.0.1 and returns the base address for the app's setting. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ApiV1/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = parseForm(body);
        String endpoint = exchange.getRequestURI().getPath().substring("/ApiV1/".length());
        int code = 200;
        String reply;
        switch (endpoint) {
            case "name":
                reply = names.getOrDefault(form.get("id"), "");
                break;
            case "hw":
                reply = hardware.getOrDefault(form.get("id"), "");
                break;
            case "fw_work": {
                Firmware offer = offer(form.get("md"), form.get("hw"), form.get("sw"));
                reply = offer == null ? "" : offer.id + " " + offer.sw;
                break;
            }
            case "fw": {
                Firmware offer = offer(null, form.get("hw"), form.get("sw"));
                Path file = offer == null ? null : folder.resolve("firmware").resolve(offer.file);
                if (file != null && Files.exists(file)) {
                    reply = Files.readString(file, StandardCharsets.UTF_8);
                } else {
                    code = 404;
                    reply = "no firmware file";
                }
                break;
            }
            case "fw_end":
                synchronized (this) {
                    reports.add(form.get("id") + " " + form.get("hw") + " " + form.get("sw"));
                }
                reply = "ok";
                break;
            case "ac":
            case "ac_end":
                code = 403;
                reply = "refused";
                break;
            default:
                code = 404;
                reply = "unknown endpoint";
        }
        synchronized (this) {
            log.add("POST /ApiV1/" + endpoint + " " + body + " -> " + code + " " + reply.replace("\n", "\\n"));
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The newest catalogue firmware for hw (and md, when given) newer than sw, or null. */
    private Firmware offer(String md, String hw, String sw) {
        Firmware best = null;
        for (Firmware firmware : catalogue) {
            if ((md == null || firmware.md.equals(md)) && firmware.hw.equals(hw) && sw != null
                    && compareVersions(firmware.sw, sw) > 0
                    && (best == null || compareVersions(firmware.sw, best.sw) > 0)) {
                best = firmware;
            }
        }
        return best;
    }

    /** Compares dotted versions part by part as numbers: 1.10 is newer than 1.9. */
    static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? Integer.parseInt(left[i]) : 0;
            int r = i < right.length ? Integer.parseInt(right[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
