/*
 * Cloud stand-in server: stands in for the app's cloud services, which cannot be had here. A plain
 * JDK HTTP server on 127.0.0.1 with its data under stubs/cloud:
 * - the TOP gateway (POST /router/rest): checks app_key and the MD5 sign, matches the uploaded
 *   JPEG against the reference pictures of its targets and answers the best match or none;
 * - the target config API (GET /api/theme/get/config?targetName=, /api/objectTheme/get/config?objectName=);
 * - the MTOP gateway (POST /mtop/<api>/<version>/) for book play lists;
 * - the content files the configs and books name (GET /content/<file>).
 * The app it serves has its own key and secret, in app.properties of its data folder.
 * Tests and the start run it in-process; main runs it alone: [port] [dataDir].
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class CloudServer {
    public static final File DEFAULT_DATA = new File("stubs/cloud");

    private final File dataDir;
    private final String appKey;
    private final String appSecret;
    private final List<Matcher.Reference> references = new ArrayList<>();
    private HttpServer server;

    /** The cloud serving the app registered in the data folder's app.properties. */
    public CloudServer(File dataDir) throws IOException {
        this(dataDir, registered(dataDir).getProperty("key"), registered(dataDir).getProperty("secret"));
    }

    public CloudServer(File dataDir, String appKey, String appSecret) throws IOException {
        this.dataDir = dataDir;
        this.appKey = appKey;
        this.appSecret = appSecret;
        // targets.txt: one reference a line, "name 2d|3d picture"
        for (String line : Files.readAllLines(new File(dataDir, "targets.txt").toPath())) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 3 && !parts[0].startsWith("#")) {
                BufferedImage image = ImageIO.read(new File(dataDir, parts[2]));
                references.add(new Matcher.Reference(parts[0], "3d".equals(parts[1]), image));
            }
        }
    }

    private static Properties registered(File dataDir) throws IOException {
        Properties app = new Properties();
        try (InputStream in = new FileInputStream(new File(dataDir, "app.properties"))) {
            app.load(in);
        }
        return app;
    }

    /** Starts on the port, or on a free one for 0. */
    public CloudServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/router/rest", this::handleTop);
        server.createContext("/api/", this::handleConfig);
        server.createContext("/mtop/", this::handleMtop);
        server.createContext("/content/", this::handleContent);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String topUrl() {
        return url() + "/router/rest";
    }

    public String arConfigUrl() {
        return url() + "/api/theme/get/config?targetName=";
    }

    public String objectConfigUrl() {
        return url() + "/api/objectTheme/get/config?objectName=";
    }

    public String mtopUrl() {
        return url() + "/mtop/";
    }

    private void handleTop(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String given = params.remove("sign");
        if (!appKey.equals(params.get("app_key"))) {
            reply(exchange, 200, "{\"error_response\":{\"code\":29,\"msg\":\"Invalid app Key\"}}");
            return;
        }
        if (given == null || !given.equals(sign(params, appSecret))) {
            reply(exchange, 200, "{\"error_response\":{\"code\":25,\"msg\":\"Invalid signature\"}}");
            return;
        }
        BufferedImage crop = null;
        String image = params.get("img_data");
        if (image != null && !image.isEmpty()) {
            crop = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image)));
        }
        Matcher.Match match = crop == null ? null : Matcher.match(crop, references);
        String result;
        if (match == null) {
            result = "{\"matched\":false}";
        } else if (match.reference.object3d) {
            result = String.format(Locale.US, "{\"matched\":true,\"kind\":\"3d\",\"label\":\"%s\",\"category\":%d,"
                            + "\"left\":%d,\"top\":%d,\"right\":%d,\"bottom\":%d,\"score\":%.3f}",
                    match.reference.name, references.indexOf(match.reference), match.left, match.top,
                    match.right, match.bottom, match.score);
        } else {
            result = String.format(Locale.US, "{\"matched\":true,\"kind\":\"2d\",\"name\":\"%s\",\"width\":%d,"
                            + "\"height\":%d,\"scale\":%.2f,\"score\":%.3f}",
                    match.reference.name, match.reference.image.getWidth(), match.reference.image.getHeight(),
                    match.zoom, match.score);
        }
        reply(exchange, 200, "{\"detect_response\":{\"result\":" + result + "}}");
    }

    private void handleConfig(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parseForm(query == null ? "" : query);
        String name = params.containsKey("targetName") ? params.get("targetName") : params.get("objectName");
        File file = name == null || name.contains("/") || name.contains("..") ? null : new File(dataDir, "config/" + name + ".json");
        if (file == null || !file.isFile()) {
            reply(exchange, 404, "{\"success\":false,\"message\":\"unknown target\"}");
            return;
        }
        reply(exchange, 200, withBase(file));
    }

    private void handleMtop(HttpExchange exchange) throws IOException {
        // path: /mtop/<api>/<version>/
        String[] path = exchange.getRequestURI().getPath().split("/");
        String api = path.length > 2 ? path[2] : "";
        Map<String, String> params = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String marker = params.getOrDefault("markerId", "");
        File book = new File(dataDir, "books/" + marker + ".json");
        String answer;
        if (!"mtop.alibaba.ailabs.shennong.book.content".equals(api)) {
            answer = "{\"api\":\"" + api + "\",\"ret\":[\"FAIL_SYS_API_NOT_FOUNDED::API不存在\"],\"data\":{}}";
        } else if (marker.contains("/") || marker.contains("..") || !book.isFile()) {
            answer = "{\"api\":\"" + api + "\",\"ret\":[\"FAIL_BIZ_BOOK_NOT_FOUND::未找到绘本\"],\"data\":{}}";
        } else {
            answer = "{\"api\":\"" + api + "\",\"ret\":[\"SUCCESS::调用成功\"],\"data\":" + withBase(book) + "}";
        }
        reply(exchange, 200, answer);
    }

    private void handleContent(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/content/".length());
        File file = new File(dataDir, "content/" + name);
        if (name.contains("..") || !file.isFile()) {
            reply(exchange, 404, "not found");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A data file with ${base} replaced by this server's address, so its urls point here. */
    private String withBase(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("${base}", url());
    }

    /** Upper-case hex MD5 of secret + each parameter's name and value in name order + secret. */
    static String sign(Map<String, String> params, String secret) {
        StringBuilder text = new StringBuilder(secret);
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            text.append(entry.getKey()).append(entry.getValue());
        }
        text.append(secret);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> params = new TreeMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File data = args.length > 1 ? new File(args[1]) : DEFAULT_DATA;
        CloudServer server = new CloudServer(data).start(port);
        System.out.println("cloud stand-in listening on " + server.url());
    }
}
