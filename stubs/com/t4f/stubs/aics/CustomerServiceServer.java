/*
 * A single HttpServer on a free loopback port (port 0) sends every request to handle, which is
 * synchronized, so the messages, files and form answers change one request at a time; logs,
 * ratings and fileRequests are synchronized lists. handle parses the query, reads the whole body
 * and picks a branch by method and path. It answers 400 with no body when no branch matches, when
 * a requested file is unknown, or when JSON or number parsing fails. store numbers messages from
 * the list size plus one, commit flags the message named by messageId, and aics.json is read once,
 * relative to the working directory.
 */
package com.t4f.stubs.aics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the customer-service server that the chat (com.t4f.aics IMActivity) talks to, which is
 * not this project's. A small HTTP server on 127.0.0.1 that keeps what it is sent and answers from it:
 * GET /messages?limit=N[&before=id] -> {"messages": [...]}, the N messages before id (or the last N), oldest first;
 * POST /messages (a message JSON with its source, either side) -> the stored message with its id and timestamp;
 * POST /upload?name=n (bytes) -> {"url"} served back by GET /files/<name>;
 * POST /log?messageId=id (the client's log) and POST /rating?messageId=id&score=1..5 -> the system message that follows;
 * GET /faq/detail?id=i and GET /faq/list[?category=c] -> HTML pages of the FAQ entries in aics.json beside this file;
 * GET /form?id=i[&messageId=m] -> a form of aics.json, with the answer given for m; POST /form?id=i&messageId=m (the answer) -> the FORM system message.
 */
public class CustomerServiceServer {
    private final HttpServer server;
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> formAnswers = new HashMap<>();
    private final JSONObject data;
    public final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    public final List<String> ratings = Collections.synchronizedList(new ArrayList<>());
    /** Names of the files asked for by GET /files/, in order. */
    public final List<String> fileRequests = Collections.synchronizedList(new ArrayList<>());

    public CustomerServiceServer() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/com/t4f/stubs/aics/aics.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A plain HTTP call to url() + path, as the service side or a test makes it; returns the answer's body. */
    public String call(String method, String path, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url() + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        if (connection.getResponseCode() != 200) {
            throw new IOException(method + " " + path + ": " + connection.getResponseCode());
        }
        return new String(read(connection.getInputStream()), StandardCharsets.UTF_8);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        byte[] body = read(exchange.getRequestBody());
        byte[] answer = null;
        try {
            if (method.equals("GET") && path.equals("/messages")) {
                int end = messages.size(), limit = Integer.parseInt(query.getOrDefault("limit", "20"));
                for (int i = 0; i < messages.size(); i++) {
                    if (messages.get(i).optString("id").equals(query.get("before"))) {
                        end = i;
                    }
                }
                answer = json(new JSONObject().put("messages", new JSONArray(messages.subList(Math.max(0, end - limit), end))));
            } else if (method.equals("POST") && path.equals("/messages")) {
                JSONObject message = new JSONObject(new String(body, StandardCharsets.UTF_8));
                if (message.optString("source").isEmpty() || message.optString("type").isEmpty()) {
                    throw new JSONException("a message needs its source and type");
                }
                answer = json(store(message));
            } else if (method.equals("POST") && path.equals("/upload") && body.length > 0) {
                String name = files.size() + 1 + "-" + query.getOrDefault("name", "file");
                files.put(name, body);
                answer = json(new JSONObject().put("url", url() + "/files/" + name));
            } else if (method.equals("GET") && path.startsWith("/files/")) {
                fileRequests.add(path.substring(7));
                answer = files.get(path.substring(7));
            } else if (method.equals("POST") && path.equals("/log")) {
                logs.add(new String(body, StandardCharsets.UTF_8));
                commit(query.get("messageId"));
                answer = json(store(new JSONObject().put("source", "EXTRA").put("type", "CLIENT_TYPE_LOG_FILE_UPLOAD")));
            } else if (method.equals("POST") && path.equals("/rating") && query.getOrDefault("score", "").matches("[1-5]")) {
                ratings.add(query.get("messageId") + ":" + query.get("score"));
                answer = json(store(new JSONObject().put("source", "EXTRA").put("type", "RATING_SCORE")));
            } else if (method.equals("GET") && path.equals("/faq/detail")) {
                JSONObject entry = find("faq", query.get("id"));
                answer = html("<h1>" + entry.getString("title") + "</h1><p>" + entry.getString("answer") + "</p>");
            } else if (method.equals("GET") && path.equals("/faq/list")) {
                StringBuilder items = new StringBuilder();
                JSONArray faq = data.getJSONArray("faq");
                for (int i = 0; i < faq.length(); i++) {
                    JSONObject entry = faq.getJSONObject(i);
                    if (entry.getString("category").equals(query.getOrDefault("category", entry.getString("category")))) {
                        items.append("<li><a href=\"/faq/detail?id=").append(entry.getString("id")).append("\">").append(entry.getString("title")).append("</a></li>");
                    }
                }
                answer = html("<ul>" + items + "</ul>");
            } else if (method.equals("GET") && path.equals("/form")) {
                answer = json(new JSONObject(find("forms", query.get("id")).toString()).put("answer", formAnswers.get(query.get("messageId"))));
            } else if (method.equals("POST") && path.equals("/form") && body.length > 0) {
                find("forms", query.get("id"));
                formAnswers.put(query.get("messageId"), new String(body, StandardCharsets.UTF_8));
                commit(query.get("messageId"));
                answer = json(store(new JSONObject().put("source", "EXTRA").put("type", "FORM")));
            }
        } catch (JSONException | NumberFormatException e) {
            answer = null;
        }
        if (path.startsWith("/faq/")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        }
        exchange.sendResponseHeaders(answer == null ? 400 : 200, answer == null ? -1 : answer.length);
        if (answer != null) {
            exchange.getResponseBody().write(answer);
        }
        exchange.close();
    }

    private JSONObject store(JSONObject message) throws JSONException {
        message.put("id", String.valueOf(messages.size() + 1));
        if (message.optLong("timestamp") == 0) {
            message.put("timestamp", System.currentTimeMillis());
        }
        messages.add(message);
        return message;
    }

    private void commit(String messageId) throws JSONException {
        for (JSONObject message : messages) {
            if (message.optString("id").equals(messageId)) {
                message.put("committed", true);
            }
        }
    }

    private JSONObject find(String kind, String id) throws JSONException {
        JSONArray entries = data.getJSONArray(kind);
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getString("id").equals(id)) {
                return entries.getJSONObject(i);
            }
        }
        throw new JSONException("no " + kind + " entry " + id);
    }

    private static byte[] html(String body) {
        return ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] json(JSONObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
