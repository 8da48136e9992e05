package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the backend behind search_url, ai_url and prologue_url (the real server can't be had
 * here): an HTTP server on 127.0.0.1, started by the tests and the example, answering from
 * backend.json beside this file. Every request needs a known token and key = md5(time + salt);
 * otherwise search and prologue answer code -100 (token) or -1 (key), ai answers 401.
 * - /search (keyword, gender): code 0 with the entries whose keyword the text holds, of that gender.
 * - /ai (prompt, style, style_id, ...): streams a reply composed from the prompt and the style; each
 *   token has a few free replies, and after that the reply says to buy a 充值次数包 (unpaid).
 * - /prologue (page, type_id): code 0 with that page (5 lines) of the type's opening lines.
 */
public class BackendStub {

    private static final int PAGE_SIZE = 5;

    private final HttpServer server;
    private final String salt;
    private final Map<String, Integer> freeRepliesLeft = new ConcurrentHashMap<>();
    private final JSONObject data;

    public BackendStub(String salt, int freeReplies, String... tokens) throws IOException {
        this.salt = salt;
        for (String token : tokens) {
            freeRepliesLeft.put(token, freeReplies);
        }
        try (InputStream in = BackendStub.class.getResourceAsStream("backend.json")) {
            data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/search", this::search);
        server.createContext("/ai", this::ai);
        server.createContext("/prologue", this::prologue);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        JSONObject answer = refusal(exchange);
        if (answer == null) {
            JSONArray found = new JSONArray();
            for (Object o : data.getJSONArray("search")) {
                JSONObject entry = (JSONObject) o;
                if (form.get("keyword").contains(entry.getString("keyword"))
                        && entry.getString("gender").equals(form.get("gender"))) {
                    found.add(entry);
                }
            }
            answer = result(0, found);
        }
        send(exchange, 200, answer.toJSONString());
    }

    private void prologue(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        JSONObject answer = refusal(exchange);
        if (answer == null) {
            JSONArray lines = data.getJSONObject("prologue").getJSONArray(form.get("type_id"));
            JSONArray page = new JSONArray();
            int from = (Integer.parseInt(form.get("page")) - 1) * PAGE_SIZE;
            for (int i = from; lines != null && i < Math.min(from + PAGE_SIZE, lines.size()); i++) {
                JSONObject line = new JSONObject();
                line.put("content", lines.getString(i));
                page.add(line);
            }
            answer = result(0, page);
        }
        send(exchange, 200, answer.toJSONString());
    }

    private void ai(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        if (refusal(exchange) != null) {
            send(exchange, 401, "");
            return;
        }
        String reply;
        if (freeRepliesLeft.merge(exchange.getRequestHeaders().getFirst("token"), -1, Integer::sum) < 0) {
            reply = data.getString("unpaid");
        } else {
            String template = data.getJSONObject("replies").getString(form.get("style_id"));
            reply = "【" + form.get("style") + "】" + (template != null ? template : data.getString("reply")).replace("{prompt}", form.get("prompt"));
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < reply.length(); i += 4) {
                out.write(reply.substring(i, Math.min(i + 4, reply.length())).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }
    }

    /** The refusal for a request with an unknown token or a wrong key, or null when it may pass. */
    private JSONObject refusal(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("token");
        String time = exchange.getRequestHeaders().getFirst("time");
        String key = exchange.getRequestHeaders().getFirst("key");
        if (token == null || !freeRepliesLeft.containsKey(token)) {
            return result(-100, "请重新登录");
        }
        if (time == null || !md5(time + salt).equals(key)) {
            return result(-1, "签名错误");
        }
        return null;
    }

    private static JSONObject result(int code, Object data) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("data", data);
        return result;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5(String input) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
