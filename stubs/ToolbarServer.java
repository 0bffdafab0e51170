/*
 * Stand-in for the toolbar server (the real one can't be had): run `java stubs/ToolbarServer.java DIR PORT`,
 * listens on 127.0.0.1:PORT, any path (the app posts to TOOLBAR_URL / TOOLBAR_LOGS_URL, e.g. .../index.php).
 * Each request is printed on stdout (a POST with its form fields as JSON).
 * POST c=get_toolbars_xml -> DIR/toolbar.xml (text/xml, not gzipped), with {{BASE}} replaced by
 *   http://127.0.0.1:PORT/ and {{SHA512:FILE}} by the SHA-512 (lowercase hex) of DIR/FILE.
 * POST c=toolbar_logs     -> appends the form fields as one JSON line to DIR/toolbar_logs.jsonl.
 * GET /FILE               -> DIR/FILE (plug-ins, icons, pages); 404 when missing.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ToolbarServer {
    static Path dir;
    static String base;

    public static void main(String[] args) throws IOException {
        dir = Path.of(args[0]).toAbsolutePath().normalize();
        int port = Integer.parseInt(args[1]);
        base = "http://127.0.0.1:" + port + "/";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ToolbarServer::handle);
        server.start();
        System.out.println("ToolbarServer serving " + dir + " at " + base);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            if (method.equals("POST")) {
                Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String c = String.valueOf(form.get("c"));
                System.out.println("POST " + ex.getRequestURI() + " " + json(form));
                if (c.equals("get_toolbars_xml")) {
                    send(ex, 200, "text/xml; charset=utf-8", toolbarXml().getBytes(StandardCharsets.UTF_8));
                } else if (c.equals("toolbar_logs")) {
                    Files.writeString(dir.resolve("toolbar_logs.jsonl"), json(form) + "\n", StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 400, "text/plain", ("unknown c=" + c).getBytes(StandardCharsets.UTF_8));
                }
            } else if (method.equals("GET")) {
                Path file = dir.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
                System.out.println("GET " + ex.getRequestURI());
                if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    String type = URLConnection.guessContentTypeFromName(file.toString());
                    send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
                }
            } else {
                send(ex, 405, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static String toolbarXml() throws Exception {
        String xml = Files.readString(dir.resolve("toolbar.xml"), StandardCharsets.UTF_8).replace("{{BASE}}", base);
        Matcher m = Pattern.compile("\\{\\{SHA512:([^}]+)\\}\\}").matcher(xml);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            byte[] digest = MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(dir.resolve(m.group(1))));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
            m.appendReplacement(out, hex.toString());
        }
        return m.appendTail(out).toString();
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return form;
    }

    static String json(Map<String, String> form) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(quote(e.getKey())).append(':').append(quote(e.getValue()));
        }
        return sb.append('}').toString();
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
