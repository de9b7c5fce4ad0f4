/*
 * STAND-IN, not the product's server. A plain local stand-in for three things the player talks to
 * and that cannot be had here:
 *   - the signage server https://displays.example (device registration, pairing, content, media,
 *     commands, firmware, the signed offline program, and every report a player sends);
 *     its licence answer always refuses (licensed=false, no expiry);
 *   - the widget data services api.open-meteo.com, api.frankfurter.dev, api.aladhan.com and
 *     displays.example's public RSS proxy and poll votes, answered from files in its folder;
 *   - the ProDVX display's local API on http://127.0.0.1:3535 (getDeviceInfo for its token).
 * HTTPS on 127.0.0.1:443; the player's JVM reaches it through -Djdk.net.hosts.file and trusts its
 * certificate through -Djavax.net.ssl.trustStore (both made at build or run time, never committed).
 *
 * Run alone (as root, for port 443):  java stubs/src/stubs/StandInServer.java <folder>
 * In tests:  StandInServer server = StandInServer.start(folder); ... server.close();
 * Its folder (all optional; read on every request): content.json (the content answer; an item with
 * "file" gets the URL, sha256 and size of media/<file>), media/ (served at /media/, with ranges),
 * pair (exists: devices are paired; lines name pairing codes or device ids, empty = all),
 * commands/<id> (text = action, handed out once), console.json (the next heartbeat's directive,
 * used once), firmware.json ({release_id, version, file}), offline.json (extra offline program
 * fields, valid_hours), fail ("503 text": every device call fails so), widgets/*.json, prodvx-token.
 * It writes devices/<id>.properties and reports/ (*.jsonl lines, screenshots/, logs/).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer implements AutoCloseable {
    public static final String HOSTS = "displays.example,api.open-meteo.com,api.frankfurter.dev,api.aladhan.com";
    static final String DEFAULT_COMPANY = "00000000-0000-4000-8000-000000000001";

    private final Path folder;
    private final Path reports;
    private final HttpsServer https;
    private final HttpServer prodvx;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Map<String, Map<String, String>> devicesByToken = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java stubs/src/stubs/StandInServer.java <folder>");
            System.exit(2);
        }
        start(Path.of(args[0]));
        System.out.println("stand-in serving " + HOSTS + " on https://127.0.0.1:443 and ProDVX on http://127.0.0.1:3535 from " + args[0]);
    }

    /** Starts both listeners on the folder; close() stops them. */
    public static StandInServer start(Path folder) throws Exception {
        return new StandInServer(folder);
    }

    private StandInServer(Path folder) throws Exception {
        this.folder = folder.toAbsolutePath();
        this.reports = this.folder.resolve("reports");
        Files.createDirectories(reports);
        seedWidgets();
        loadDevices();
        https = bind(() -> HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0));
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", exchange -> handle(exchange, false));
        https.setExecutor(pool);
        try {
            prodvx = bind(() -> HttpServer.create(new InetSocketAddress("127.0.0.1", 3535), 0));
        } catch (Exception e) {
            https.stop(0);
            pool.shutdownNow();
            throw e;
        }
        prodvx.createContext("/", exchange -> handle(exchange, true));
        prodvx.setExecutor(pool);
        https.start();
        prodvx.start();
    }

    /** The ports are fixed, so a second stand-in (another test run) waits up to 5 min for the first to close. */
    private static <T> T bind(Callable<T> create) throws Exception {
        long deadline = System.currentTimeMillis() + 300_000L;
        while (true) {
            try {
                return create.call();
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) throw e;
                Thread.sleep(250L);
            }
        }
    }

    @Override
    public void close() {
        https.stop(0);
        prodvx.stop(0);
        pool.shutdownNow();
    }

    // ---- TLS: the key store from -Dstandin.keystore (made by the build), else one made here with keytool ----

    private SSLContext sslContext() throws Exception {
        String password = System.getProperty("standin.storepass", "changeit");
        String configured = System.getProperty("standin.keystore");
        Path store = configured != null ? Path.of(configured) : folder.resolve("tls/server.p12");
        if (configured == null && !Files.exists(store)) {
            Path dir = Files.createDirectories(store.getParent());
            String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            StringBuilder san = new StringBuilder("SAN=");
            for (String host : HOSTS.split(",")) san.append(san.length() > 4 ? ",dns:" : "dns:").append(host);
            keytool(keytool, "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", password,
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=displays.example", "-ext", san.toString());
            keytool(keytool, "-exportcert", "-rfc", "-keystore", store.toString(), "-storepass", password, "-alias", "standin",
                    "-file", dir.resolve("standin.cer").toString());
            keytool(keytool, "-importcert", "-noprompt", "-keystore", dir.resolve("trust.p12").toString(), "-storetype", "PKCS12",
                    "-storepass", password, "-alias", "standin", "-file", dir.resolve("standin.cer").toString());
            Files.writeString(dir.resolve("hosts"), "127.0.0.1 localhost " + HOSTS.replace(',', ' ') + "\n");
            System.out.println("player JVM: -Djdk.net.hosts.file=" + dir.resolve("hosts") + " -Djavax.net.ssl.trustStore="
                    + dir.resolve("trust.p12") + " -Djavax.net.ssl.trustStorePassword=" + password);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    // ---- routing ----

    private void handle(HttpExchange exchange, boolean prodvxPort) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            if (prodvxPort) {
                prodvx(exchange, path);
            } else if (host.equals("api.open-meteo.com") && path.equals("/v1/forecast")) {
                sendFile(exchange, folder.resolve("widgets/open-meteo.json"));
            } else if (host.equals("api.frankfurter.dev") && path.equals("/v1/latest")) {
                sendFile(exchange, folder.resolve("widgets/frankfurter.json"));
            } else if (host.equals("api.aladhan.com") && path.equals("/v1/timingsByCity")) {
                sendFile(exchange, folder.resolve("widgets/aladhan.json"));
            } else if (path.equals("/api/public/widgets/rss")) {
                sendFile(exchange, folder.resolve("widgets/rss.json"));
            } else if (path.equals("/api/public/widgets/poll/vote")) {
                Map<String, Object> vote = readJson(exchange);
                record("poll-votes.jsonl", vote, null);
                sendJson(exchange, 200, Map.of("ok", true));
            } else if (path.startsWith("/media/")) {
                media(exchange, path.substring("/media/".length()));
            } else if (path.startsWith("/api/device/")) {
                device(exchange, path.substring("/api/device/".length()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            try {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // The answer had already begun.
            }
        } finally {
            exchange.close();
        }
    }

    private void prodvx(HttpExchange exchange, String path) throws IOException {
        String token = read(folder.resolve("prodvx-token"), "standin-prodvx-token-0001").trim();
        boolean authorized = ("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"));
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("path", path);
        line.put("authorized", authorized);
        record("prodvx.jsonl", line, null);
        if (!authorized) {
            sendJson(exchange, 401, Map.of("status", "error", "message", "invalid token"));
        } else if (path.equals("/v1/getDeviceInfo")) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("status", "success");
            info.put("deviceManufacturer", "ProDVX");
            info.put("deviceModel", "APPC-10SLB");
            info.put("serialNumber", "STANDIN0001");
            sendJson(exchange, 200, info);
        } else {
            sendJson(exchange, 404, Map.of("status", "error", "message", "unknown command"));
        }
    }

    // ---- the device API ----

    private void device(HttpExchange exchange, String route) throws Exception {
        String failure = read(folder.resolve("fail"), null);
        if (failure != null) {
            String[] parts = failure.trim().split(" ", 2);
            send(exchange, Integer.parseInt(parts[0]), "text/plain", (parts.length > 1 ? parts[1] : "").getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (route.equals("register")) {
            Map<String, Object> body = readJson(exchange);
            Map<String, String> device = register();
            record("registrations.jsonl", body, device);
            sendJson(exchange, 200, Map.of("token", device.get("token"), "device_id", device.get("device_id"),
                    "device_secret", device.get("device_secret"), "paired", paired(device), "pairing_code", device.get("pairing_code")));
            return;
        }
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Map<String, String> device;
        synchronized (this) {
            device = devicesByToken.get(authorization.replaceFirst("^Bearer ", ""));
        }
        if (device == null) {
            sendJson(exchange, 401, Map.of("error", "unknown device token"));
            return;
        }
        String[] segments = route.split("/");
        String id = segments.length > 1 ? URLDecoder.decode(segments[1], StandardCharsets.UTF_8) : null;
        String query = exchange.getRequestURI().getQuery();
        switch (segments[0]) {
            case "pairing":
                sendJson(exchange, 200, Map.of("paired", paired(device), "pairing_code", device.get("pairing_code")));
                return;
            case "content":
                sendJson(exchange, 200, content(device));
                return;
            case "heartbeat": {
                record("heartbeats.jsonl", readJson(exchange), device);
                Path console = folder.resolve("console.json");
                Map<String, Object> answer = new LinkedHashMap<>();
                if (Files.exists(console)) {
                    answer.put("console", Json.parse(Files.readString(console)));
                    Files.delete(console);
                }
                sendJson(exchange, 200, answer);
                return;
            }
            case "commands":
                if (segments.length == 1) {
                    sendJson(exchange, 200, Map.of("commands", takeCommands(device)));
                } else if (segments[2].equals("result")) {
                    Map<String, Object> result = new LinkedHashMap<>();
                    result.put("command_id", id);
                    result.putAll(readJson(exchange));
                    record("command-results.jsonl", result, device);
                    sendJson(exchange, 200, Map.of());
                } else {
                    Path shots = Files.createDirectories(reports.resolve("screenshots"));
                    Files.write(shots.resolve(safe(id) + ".png"), exchange.getRequestBody().readAllBytes());
                    sendJson(exchange, 200, Map.of());
                }
                return;
            case "proofs":
                for (Object proof : (List<?>) readJson(exchange).get("proofs")) {
                    record("proofs.jsonl", cast(proof), device);
                }
                sendJson(exchange, 200, Map.of());
                return;
            case "warnings":
                record("warnings.jsonl", readJson(exchange), device);
                sendJson(exchange, 200, Map.of("accepted", true));
                return;
            case "firmware":
                if (segments.length > 1) {
                    record("firmware-status.jsonl", readJson(exchange), device);
                    sendJson(exchange, 200, Map.of());
                } else {
                    Map<String, Object> answer = new LinkedHashMap<>();
                    answer.put("update", firmware(query == null ? "" : URLDecoder.decode(query.replaceFirst("^current_version=", ""), StandardCharsets.UTF_8)));
                    sendJson(exchange, 200, answer);
                }
                return;
            case "console-uploads": {
                Map<String, Object> body = readJson(exchange);
                if (segments[2].equals("ack")) {
                    record("log-acks.jsonl", Map.of("upload_id", id), device);
                } else {
                    Path logs = Files.createDirectories(reports.resolve("logs"));
                    Files.writeString(logs.resolve(safe(id) + "-" + body.get("batch") + ".json"), Json.write(body));
                }
                sendJson(exchange, 200, Map.of());
                return;
            }
            case "offline-program":
                sendJson(exchange, 200, offlineProgram(device));
                return;
            default:
                sendJson(exchange, 404, Map.of("error", "unknown route " + route));
        }
    }

    private synchronized Map<String, String> register() throws IOException {
        Map<String, String> device = new LinkedHashMap<>();
        device.put("device_id", UUID.randomUUID().toString());
        device.put("token", hex(bytes(32)));
        device.put("device_secret", hex(bytes(32)));
        String alphabet = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) code.append(alphabet.charAt(random.nextInt(alphabet.length())));
        device.put("pairing_code", code.toString());
        device.put("paired", "false");
        devicesByToken.put(device.get("token"), device);
        save(device);
        return device;
    }

    /** A device is paired once a `pair` file names it (or is empty). */
    private synchronized boolean paired(Map<String, String> device) throws IOException {
        if (!"true".equals(device.get("paired"))) {
            String names = read(folder.resolve("pair"), null);
            if (names != null && (names.isBlank() || names.lines().map(String::trim)
                    .anyMatch(line -> line.equals(device.get("pairing_code")) || line.equals(device.get("device_id"))))) {
                device.put("paired", "true");
                save(device);
            }
        }
        return "true".equals(device.get("paired"));
    }

    private Map<String, Object> content(Map<String, String> device) throws Exception {
        Map<String, Object> answer = new LinkedHashMap<>();
        if (!paired(device)) {
            answer.put("paired", false);
            return answer;
        }
        Map<String, Object> written = readContent();
        answer.put("paired", true);
        answer.putAll(written);
        answer.putIfAbsent("company_id", DEFAULT_COMPANY);
        // The stand-in licence answer always refuses: not licensed, no expiry.
        answer.put("licensed", false);
        answer.put("license_expires_at", null);
        answer.put("server_time", iso(System.currentTimeMillis()));
        return answer;
    }

    private Map<String, Object> readContent() throws Exception {
        Path file = folder.resolve("content.json");
        Map<String, Object> content = Files.exists(file) ? cast(Json.parse(Files.readString(file))) : new LinkedHashMap<>();
        content.put("playlist", items(content.get("playlist")));
        if (content.get("zones") instanceof Map) {
            Map<String, Object> zones = cast(content.get("zones"));
            zones.replaceAll((zone, items) -> items(items));
        }
        content.putIfAbsent("snapshot_version", hex(sha256(Json.write(content).getBytes(StandardCharsets.UTF_8))).substring(0, 24));
        return content;
    }

    /** Media items naming a "file" get its URL, sha256 and size from media/. */
    private List<Object> items(Object value) {
        List<Object> items = new ArrayList<>();
        if (!(value instanceof List)) return items;
        for (Object entry : (List<?>) value) {
            if (entry instanceof Map && cast(entry).get("file") != null) {
                Map<String, Object> item = cast(entry);
                String name = String.valueOf(item.remove("file"));
                Path file = folder.resolve("media").resolve(name);
                try {
                    item.put("url", "https://displays.example/media/" + name);
                    item.put("sha256", hex(sha256(Files.readAllBytes(file))));
                    item.put("size_bytes", Files.size(file));
                } catch (IOException e) {
                    throw new IllegalStateException("media file missing: " + file, e);
                }
            }
            items.add(entry);
        }
        return items;
    }

    private synchronized List<Object> takeCommands(Map<String, String> device) throws IOException {
        List<Object> commands = new ArrayList<>();
        Path dir = folder.resolve("commands");
        if (!Files.isDirectory(dir)) return commands;
        List<Path> files;
        try (Stream<Path> listing = Files.list(dir)) {
            files = listing.filter(Files::isRegularFile).filter(p -> !p.getFileName().toString().startsWith(".")).sorted().toList();
        }
        for (Path file : files) {
            Map<String, Object> command = new LinkedHashMap<>();
            command.put("id", file.getFileName().toString());
            command.put("action", Files.readString(file).trim());
            Files.delete(file);
            record("commands-sent.jsonl", new LinkedHashMap<>(command), device);
            commands.add(command);
        }
        return commands;
    }

    private Map<String, Object> firmware(String currentVersion) throws Exception {
        Path file = folder.resolve("firmware.json");
        if (!Files.exists(file)) return null;
        Map<String, Object> described = cast(Json.parse(Files.readString(file)));
        if (String.valueOf(described.get("version")).equals(currentVersion)) return null;
        Map<String, Object> update = new LinkedHashMap<>();
        update.put("release_id", described.get("release_id"));
        update.put("version", described.get("version"));
        Map<String, Object> item = cast(items(List.of(new LinkedHashMap<>(Map.of("file", described.get("file"))))).get(0));
        update.put("url", item.get("url"));
        update.put("sha256", item.get("sha256"));
        update.put("size_bytes", item.get("size_bytes"));
        return update;
    }

    /** Signed as OfflineProgramStore.verifyProgram checks: HMAC-SHA256 keyed with the device secret. */
    private Map<String, Object> offlineProgram(Map<String, String> device) throws Exception {
        Map<String, Object> content = readContent();
        Path file = folder.resolve("offline.json");
        Map<String, Object> extra = Files.exists(file) ? cast(Json.parse(Files.readString(file))) : new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        long hours = extra.get("valid_hours") instanceof Number ? ((Number) extra.remove("valid_hours")).longValue() : 24L;
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("schema_version", 1);
        payload.put("device_id", device.get("device_id"));
        payload.put("company_id", content.getOrDefault("company_id", DEFAULT_COMPANY));
        payload.put("generated_at", iso(now));
        payload.put("expires_at", iso(now + Math.min(hours, 7 * 24) * 3_600_000L));
        payload.put("timezone", "UTC");
        payload.put("proof_version", content.get("snapshot_version"));
        payload.put("assignments", new ArrayList<>());
        payload.put("campaigns", new ArrayList<>());
        payload.put("legacy_playlist", content.get("playlist"));
        payload.put("playlists", new LinkedHashMap<>());
        for (Map.Entry<String, Object> entry : extra.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map && entry.getKey().equals("playlists")) cast(value).replaceAll((key, items) -> items(items));
            payload.put(entry.getKey(), value);
        }
        String payloadJson = Json.write(payload);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(device.get("device_secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("algorithm", "hmac-sha256-device-v1");
        envelope.put("payload_json", payloadJson);
        envelope.put("signature", hex(mac.doFinal(("contoso-offline-program-v1." + payloadJson).getBytes(StandardCharsets.UTF_8))));
        return envelope;
    }

    // ---- media with byte ranges ----

    private void media(HttpExchange exchange, String name) throws IOException {
        Path file = folder.resolve("media").resolve(URLDecoder.decode(name, StandardCharsets.UTF_8)).normalize();
        if (!file.startsWith(folder.resolve("media")) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "no such media".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-") && Long.parseLong(range.substring(6, range.length() - 1)) < bytes.length) {
            int start = Integer.parseInt(range.substring(6, range.length() - 1));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (bytes.length - 1) + "/" + bytes.length);
            byte[] rest = new byte[bytes.length - start];
            System.arraycopy(bytes, start, rest, 0, rest.length);
            send(exchange, 206, "application/octet-stream", rest);
        } else {
            send(exchange, 200, "application/octet-stream", bytes);
        }
    }

    // ---- folder state ----

    private void seedWidgets() throws IOException {
        Path dir = Files.createDirectories(folder.resolve("widgets"));
        seed(dir.resolve("open-meteo.json"), "{\"current\":{\"temperature_2m\":21.5,\"weather_code\":1}}");
        seed(dir.resolve("frankfurter.json"), "{\"base\":\"JOD\",\"rates\":{\"USD\":1.4104,\"EUR\":1.2991,\"GBP\":1.1102}}");
        seed(dir.resolve("aladhan.json"), "{\"code\":200,\"data\":{\"timings\":{\"Fajr\":\"04:31\",\"Sunrise\":\"06:01\","
                + "\"Dhuhr\":\"11:38\",\"Asr\":\"14:38\",\"Maghrib\":\"17:15\",\"Isha\":\"18:35\"}}}");
        seed(dir.resolve("rss.json"), "{\"items\":[{\"title\":\"Stand-in headline one\"},{\"title\":\"Stand-in headline two\"}]}");
    }

    private static void seed(Path file, String text) throws IOException {
        if (!Files.exists(file)) Files.writeString(file, text + "\n");
    }

    private void loadDevices() throws IOException {
        Path dir = folder.resolve("devices");
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> listing = Files.list(dir)) {
            for (Path file : listing.filter(p -> p.toString().endsWith(".properties")).toList()) {
                Properties properties = new Properties();
                try (Reader reader = Files.newBufferedReader(file)) {
                    properties.load(reader);
                }
                Map<String, String> device = new LinkedHashMap<>();
                properties.stringPropertyNames().forEach(key -> device.put(key, properties.getProperty(key)));
                devicesByToken.put(device.get("token"), device);
            }
        }
    }

    private void save(Map<String, String> device) throws IOException {
        Path dir = Files.createDirectories(folder.resolve("devices"));
        Properties properties = new Properties();
        properties.putAll(device);
        try (Writer writer = Files.newBufferedWriter(dir.resolve(device.get("device_id") + ".properties"))) {
            properties.store(writer, "stand-in device");
        }
    }

    /** Appends one JSON line to reports/<name>: the received object plus device_id and received_at. */
    private synchronized void record(String name, Map<String, Object> received, Map<String, String> device) throws IOException {
        Map<String, Object> line = new LinkedHashMap<>(received);
        if (device != null) line.put("device_id", device.get("device_id"));
        line.put("received_at", iso(System.currentTimeMillis()));
        Files.writeString(reports.resolve(name), Json.write(line) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    // ---- small helpers ----

    private static String read(Path file, String fallback) throws IOException {
        return Files.exists(file) ? Files.readString(file) : fallback;
    }

    private static Map<String, Object> readJson(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new LinkedHashMap<>() : cast(Json.parse(text));
    }

    private static void sendFile(HttpExchange exchange, Path file) throws IOException {
        if (Files.exists(file)) send(exchange, 200, "application/json", Files.readAllBytes(file));
        else send(exchange, 404, "text/plain", ("missing " + file.getFileName()).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendJson(HttpExchange exchange, int status, Map<String, ?> body) throws IOException {
        send(exchange, status, "application/json", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String safe(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private byte[] bytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object value) {
        return (Map<String, Object>) value;
    }

    /** Just enough JSON: objects (LinkedHashMap), arrays (ArrayList), strings, numbers, booleans, null. */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.at != text.length()) throw new IllegalArgumentException("trailing JSON at " + json.at);
            return value;
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        private Object value() {
            space();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                space();
                if (text.charAt(at) == '}') { at++; return map; }
                while (true) {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                    space();
                    if (text.charAt(at++) == '}') return map;
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                space();
                if (text.charAt(at) == ']') { at++; return list; }
                while (true) {
                    list.add(value());
                    space();
                    if (text.charAt(at++) == ']') return list;
                }
            }
            if (c == '"') return string();
            if (text.startsWith("true", at)) { at += 4; return true; }
            if (text.startsWith("false", at)) { at += 5; return false; }
            if (text.startsWith("null", at)) { at += 4; return null; }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            String number = text.substring(start, at);
            if (number.isEmpty()) throw new IllegalArgumentException("bad JSON at " + start);
            return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
        }

        private void expect(char c) {
            if (text.charAt(at++) != c) throw new IllegalArgumentException("expected " + c + " at " + (at - 1));
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = text.charAt(at++);
                if (c == '"') return out.toString();
                if (c != '\\') { out.append(c); continue; }
                char e = text.charAt(at++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                    default: out.append(e);
                }
            }
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value == null) {
                out.append("null");
            } else if (value instanceof Map) {
                out.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (!first) out.append(',');
                    first = false;
                    write(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                boolean first = true;
                for (Object item : (List<?>) value) {
                    if (!first) out.append(',');
                    first = false;
                    write(item, out);
                }
                out.append(']');
            } else if (value instanceof String) {
                out.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                out.append('"');
            } else {
                out.append(value);
            }
        }
    }
}
