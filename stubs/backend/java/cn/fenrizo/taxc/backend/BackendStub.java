/*
 * Stand-in for the app's backend (the server at BKTools.ROOT_URL, not available here).
 * Serves POST /Upload/images, /inspection/saveTotalQuestions, /Inspection/totalRemove and
 * /PublicSecHouses/index, the update check GET /apps/latest/... and the apk it points to,
 * with houses and version info from backend-data.json (class path resource).
 * Tests: BackendStub.start() / url() / stop(). A person, from the project's root:
 *   java -cp ~/.m2/repository/com/alibaba/fastjson/1.2.83/fastjson-1.2.83.jar:stubs/backend/resources \
 *        stubs/backend/java/cn/fenrizo/taxc/backend/BackendStub.java [port]   (default port 8089)
 */
package cn.fenrizo.taxc.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStub {

    /** One call of /inspection/saveTotalQuestions. */
    public static final class Submission {
        public final String token;
        public final JSONArray content;
        public final String isTotal;

        Submission(String token, JSONArray content, String isTotal) {
            this.token = token;
            this.content = content;
            this.isTotal = isTotal;
        }
    }

    /** Stored uploads: stored name → bytes. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** Saved inspection submissions, in arrival order. */
    public final List<Submission> saved = new CopyOnWriteArrayList<>();
    /** Items held under each sn (tests may put their own). */
    public final Map<String, JSONArray> held = new ConcurrentHashMap<>();
    /** Every sn that /Inspection/totalRemove was asked to remove, in order. */
    public final List<String> removed = new CopyOnWriteArrayList<>();
    /** Latest app version: versionShort, changelog, direct_install_url (a path on this server). */
    public final Map<String, Object> latest = new ConcurrentHashMap<>();

    private final JSONObject houses;
    private final AtomicInteger counter = new AtomicInteger();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private BackendStub(int port) throws IOException {
        JSONObject data = JSON.parseObject(new String(resource("/backend-data.json"), StandardCharsets.UTF_8),
                Feature.OrderedField);
        houses = data.getJSONObject("houses");
        latest.putAll(data.getJSONObject("latest"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts on 127.0.0.1 at a free port. */
    public static BackendStub start() {
        try {
            return new BackendStub(0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = new BackendStub(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(stub.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod())) {
                if (path.startsWith("/apps/latest/")) {
                    JSONObject out = new JSONObject(new LinkedHashMap<>(latest));
                    String apk = String.valueOf(latest.get("direct_install_url"));
                    if (apk.startsWith("/")) {
                        String host = ex.getRequestHeaders().getFirst("Host");
                        out.put("direct_install_url", "http://" + (host != null ? host : url().substring(7)) + apk);
                    }
                    json(ex, out);
                } else if (path.startsWith("/apk/") && path.endsWith(".apk") && BackendStub.class.getResource(path.substring(4)) != null) {
                    send(ex, 200, "application/vnd.android.package-archive", resource(path.substring(4)));
                } else {
                    send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            Map<String, List<String>> form = new LinkedHashMap<>();
            List<Object[]> files = new ArrayList<>(); // {field name, file name, bytes}
            parseUrlencoded(ex.getRequestURI().getRawQuery(), form);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, boundary(type), form, files);
            } else {
                parseUrlencoded(new String(body, StandardCharsets.ISO_8859_1), form);
            }
            String token = first(form, "token");
            JSONObject out = new JSONObject(true);
            switch (path) {
                case "/Upload/images":
                    if (token == null || token.isEmpty()) {
                        out.fluentPut("status", false).fluentPut("error", "缺少token");
                    } else if (files.isEmpty()) {
                        out.fluentPut("status", false).fluentPut("error", "没有上传文件");
                    } else {
                        Object[] file = files.get(0);
                        String name = "img_" + counter.incrementAndGet() + "_"
                                + ((String) file[1]).replaceAll("[^A-Za-z0-9._-]", "_");
                        uploads.put(name, (byte[]) file[2]);
                        out.fluentPut("status", true).fluentPut("data",
                                new JSONArray().fluentAdd(new JSONObject().fluentPut("name", name)));
                    }
                    break;
                case "/inspection/saveTotalQuestions":
                    JSONArray content = null;
                    try {
                        Object parsed = JSON.parse(first(form, "content"));
                        content = parsed instanceof JSONArray ? (JSONArray) parsed : null;
                    } catch (RuntimeException ignored) {
                    }
                    if (token == null || token.isEmpty()) {
                        out.fluentPut("status", "error").fluentPut("error", "缺少token").fluentPut("msg", "缺少token");
                    } else if (content == null) {
                        out.fluentPut("status", "error").fluentPut("error", "content不是JSON数组")
                                .fluentPut("msg", "content不是JSON数组");
                    } else {
                        saved.add(new Submission(token, content, first(form, "isTotal")));
                        for (Object item : content) {
                            String sn = item instanceof JSONObject ? ((JSONObject) item).getString("sn") : null;
                            if (sn != null && !sn.isEmpty()) {
                                held.compute(sn, (k, v) -> (v == null ? new JSONArray() : v).fluentAdd(item));
                            }
                        }
                        out.put("status", "success");
                    }
                    break;
                case "/Inspection/totalRemove":
                    if (token == null || token.isEmpty()) {
                        out.fluentPut("status", "error").fluentPut("error", "缺少token");
                    } else {
                        List<String> sns = form.getOrDefault("sn[]", Collections.emptyList());
                        for (String sn : sns) {
                            held.remove(sn);
                            removed.add(sn);
                        }
                        out.fluentPut("status", "success").fluentPut("data", new JSONArray(new ArrayList<>(sns)));
                    }
                    break;
                case "/PublicSecHouses/index":
                    if (token == null || token.isEmpty()) {
                        out.fluentPut("status", "error").fluentPut("error", "缺少token");
                    } else {
                        String systemid = first(form, "systemid");
                        JSONArray list = systemid == null ? null : houses.getJSONArray(systemid);
                        out.fluentPut("status", "success").fluentPut("data", list != null ? list : new JSONArray());
                    }
                    break;
                default:
                    send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                    return;
            }
            json(ex, out);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void json(HttpExchange ex, JSONObject out) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", out.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = BackendStub.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("resource not on class path: " + name);
            }
            return in.readAllBytes();
        }
    }

    private static String first(Map<String, List<String>> form, String key) {
        List<String> values = form.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static void add(Map<String, List<String>> form, String key, String value) {
        form.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    private static void parseUrlencoded(String s, Map<String, List<String>> form) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            add(form, URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String boundary(String contentType) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        return m.find() ? m.group(1) : "";
    }

    /** Splits on the boundary; text parts go to form, parts with a filename to files. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, List<String>> form,
                                       List<Object[]> files) {
        byte[] dash = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, dash, 0);
        if (pos < 0) {
            return;
        }
        int start = pos + dash.length;
        while (start + 1 < body.length && !(body[start] == '-' && body[start + 1] == '-')) {
            start += 2; // CRLF after the boundary line
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                return;
            }
            String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next);
            String name = headerParam(headers, "name");
            String filename = headerParam(headers, "filename");
            if (filename != null) {
                files.add(new Object[]{name, filename, data});
            } else if (name != null) {
                add(form, name, new String(data, StandardCharsets.UTF_8));
            }
            start = next + delim.length;
        }
    }

    private static String headerParam(String headers, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) {
                if (data[i + j] != target[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
