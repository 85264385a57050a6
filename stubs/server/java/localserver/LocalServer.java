/*
 * Answers the app's API, file and log requests on the loopback address only. Each API reply is
 * built from JSON files and folders under the data directory, which are read again on every
 * request, so edits show without a restart. The three contexts registered in the constructor route
 * to api, log and file. The api and log handlers first parse the URL-encoded form body and check
 * its sign; api then builds a next/output object, encrypts it and wraps it in the envelope.
 * Received log forms are kept only in memory, for the life of the object.
 */
package localserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's two servers, which can't be had (ApiUrls: the API host and the log host),
 * doing their work on localhost from a data folder (stubs/server/data):
 * <ul>
 * <li>POST /v1/recommend/feed, /v1/video/tplcategorylist and /v1/video/tpllistbycatorder
 * (cat_order, page from 1, PAGE_SIZE templates a page, next 0 on the last) answer in ApiRequest's
 * envelope: {"status":"1","data":Base64 of AES/CBC/NoPadding, key and IV the app's key, of the
 * zero-padded {"next":n,"output":[...]}}. A request whose sign is not RequestParams' sign gets
 * status 0.</li>
 * <li>GET /files/PATH sends data/files/PATH; /files/template/NAME.zip zips data/templates/NAME/.</li>
 * <li>POST /gateway/v1/wuji/app/log records the form it receives (getLogs, and a line on stdout)
 * and answers {"status":"1"}.</li>
 * </ul>
 * Paths in the data that start with /files/ go out as URLs on this server. Start it with
 * main([port, default 8080], [data folder, default stubs/server/data]); the app's URLs point at it
 * with -Dvideomaker.server=http://localhost:PORT.
 */
public class LocalServer {
    private static final String AES_KEY = "YOUR_AES_KEY_16B";
    private static final String SIGN_KEY = "SIGN_KEY_PLACEHOLDER";
    private static final int PAGE_SIZE = 3;

    private final HttpServer server;
    private final File data;
    private final List<Map<String, String>> logs = new CopyOnWriteArrayList<>();

    public LocalServer(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/", this::api);
        server.createContext("/gateway/v1/wuji/app/log", this::log);
        server.createContext("/files/", this::file);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        LocalServer server = new LocalServer(port, data);
        server.start();
        System.out.println("local server on " + server.getUrl() + ", data " + data.getAbsolutePath());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /**
     * The forms the log endpoint received, oldest first.
     */
    public List<Map<String, String>> getLogs() {
        return logs;
    }

    private void api(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = readForm(exchange);
            if (!signed(form)) {
                send(exchange, 200, "application/json", "{\"status\":\"0\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            JsonArray output;
            int next = 0;
            switch (exchange.getRequestURI().getPath()) {
                case "/v1/recommend/feed":
                    output = feed(base);
                    break;
                case "/v1/video/tplcategorylist":
                    output = read("categories.json");
                    break;
                case "/v1/video/tpllistbycatorder":
                    JsonArray all = templates(Integer.parseInt(form.get("cat_order")), base);
                    int page = Integer.parseInt(form.get("page"));
                    // With PAGE_SIZE 3 and 7 templates, page 1 gives indices 0 to 2 with next 2,
                    // and page 3 gives index 6 alone with next 0. A page of 0 or below is clamped
                    // to the start but still reports page + 1 as next.
                    int from = Math.max(0, (page - 1) * PAGE_SIZE);
                    output = new JsonArray();
                    for (int i = from; i < Math.min(all.size(), from + PAGE_SIZE); i++) {
                        output.add(all.get(i));
                    }
                    next = from + PAGE_SIZE < all.size() ? page + 1 : 0;
                    break;
                default:
                    send(exchange, 404, "text/plain", new byte[0]);
                    return;
            }
            JsonObject result = new JsonObject();
            result.addProperty("next", next);
            result.add("output", output);
            JsonObject envelope = new JsonObject();
            envelope.addProperty("status", "1");
            envelope.addProperty("data", encrypt(new Gson().toJson(result)));
            send(exchange, 200, "application/json", new Gson().toJson(envelope).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void log(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        boolean signed = signed(form);
        if (signed) {
            logs.add(form);
            System.out.println("log: " + form.get("logData"));
        }
        send(exchange, 200, "application/json",
                ("{\"status\":\"" + (signed ? 1 : 0) + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/files/".length());
        File template = new File(data, "templates/" + path.replaceFirst("^template/(.*)\\.zip$", "$1"));
        File file = new File(data, "files/" + path);
        if (path.contains("..")) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else if (path.startsWith("template/") && template.isDirectory()) {
            send(exchange, 200, "application/zip", zip(template));
        } else if (file.isFile()) {
            String type = path.endsWith(".png") ? "image/png" : path.endsWith(".webp") ? "image/webp" : "application/octet-stream";
            send(exchange, 200, type, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private JsonArray feed(String base) throws IOException {
        JsonArray cards = read("feed.json");
        JsonArray templates = read("templates.json");
        for (JsonElement card : cards) {
            JsonArray list = new JsonArray();
            for (JsonElement id : card.getAsJsonObject().getAsJsonArray("tpl_list")) {
                for (JsonElement template : templates) {
                    if (template.getAsJsonObject().get("tpl_id").getAsInt() == id.getAsInt()) {
                        list.add(template);
                    }
                }
            }
            card.getAsJsonObject().add("tpl_list", list);
        }
        return withUrls(cards, base).getAsJsonArray();
    }

    /**
     * The templates of the category whose cat_order is given, in the data's order.
     */
    private JsonArray templates(int catOrder, String base) throws IOException {
        JsonArray result = new JsonArray();
        for (JsonElement category : read("categories.json")) {
            if (category.getAsJsonObject().get("cat_order").getAsInt() != catOrder) {
                continue;
            }
            int id = category.getAsJsonObject().get("id").getAsInt();
            for (JsonElement template : read("templates.json")) {
                if (template.getAsJsonObject().get("cat_id").getAsInt() == id) {
                    result.add(template);
                }
            }
        }
        return withUrls(result, base).getAsJsonArray();
    }

    private static JsonElement withUrls(JsonElement element, String base) {
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                array.set(i, withUrls(array.get(i), base));
            }
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                entry.setValue(withUrls(entry.getValue(), base));
            }
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
                && element.getAsString().startsWith("/files/")) {
            return new JsonPrimitive(base + element.getAsString());
        }
        return element;
    }

    private JsonArray read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(data, name).toPath()),
                StandardCharsets.UTF_8)).getAsJsonArray();
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /**
     * RequestParams' sign: the MD5 of the sorted, unencoded "k=v&..." of the other fields, then
     * "&" and the sign key.
     */
    private static boolean signed(Map<String, String> form) throws IOException {
        TreeMap<String, String> sorted = new TreeMap<>(form);
        String sign = sorted.remove("sign");
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        text.append(SIGN_KEY);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equals(sign);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    static String encrypt(String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // NoPadding needs whole 16-byte blocks, so the text is filled up with zero bytes; for
        // example, 20 bytes become 32.
        byte[] padded = Arrays.copyOf(bytes, (bytes.length + 15) / 16 * 16);
        byte[] key = AES_KEY.getBytes(StandardCharsets.US_ASCII);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        return Base64.getEncoder().encodeToString(cipher.doFinal(padded));
    }

    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File[] files = dir.listFiles();
            Arrays.sort(files);
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
