/*
 * Stand-in for the Jira server: serves GET /rest/api/2/search over the issues of a data file, one issue a line:
 * key, fix version, issue type, status and summary, separated by tabs. The search takes the issues of the fix version
 * that the jql names (fixVersion=...) and pages them by startAt and maxResults, answering as Jira does
 * ({"startAt", "maxResults", "total", "issues": [{"key", "fields": {...}}]}); the fields asked for besides issuetype
 * and status hold the summary. Basic authentication with the given user and password is checked; a bearer token
 * (from the OAuth sign-in stand-in) is taken as it is.
 * Usage: JiraServer <data file> <user> <password> [port]
 */
package com.torrotro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JiraServer {
    private static final Pattern FIX_VERSION = Pattern.compile("fixVersion\\s*=\\s*\"?([^\\s\"]+)\"?");

    public static HttpServer start(String dataFile, String user, String password, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        String basic = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server.createContext("/rest/api/2/search", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !(authorization.equals(basic) || authorization.matches("Bearer \\S+"))) {
                answer(exchange, 401, "{\"errorMessages\": [\"You are not authenticated.\"]}");
                return;
            }
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            Matcher fixVersion = FIX_VERSION.matcher(query.getOrDefault("jql", ""));
            List<String[]> issues = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
                String[] issue = line.split("\t");
                if (issue.length == 5 && fixVersion.find(0) && issue[1].equals(fixVersion.group(1))) {
                    issues.add(issue);
                }
            }
            int startAt = Integer.parseInt(query.getOrDefault("startAt", "0"));
            int maxResults = Integer.parseInt(query.getOrDefault("maxResults", "50"));
            StringBuilder json = new StringBuilder("{\"startAt\": " + startAt + ", \"maxResults\": " + maxResults
                    + ", \"total\": " + issues.size() + ", \"issues\": [");
            for (int i = startAt; i < Math.min(issues.size(), startAt + maxResults); i++) {
                String[] issue = issues.get(i);
                json.append(i > startAt ? ", " : "").append("{\"key\": ").append(quote(issue[0])).append(", \"fields\": {")
                        .append("\"issuetype\": {\"name\": ").append(quote(issue[2])).append("}, \"status\": {\"name\": ")
                        .append(quote(issue[3])).append("}");
                for (String field : query.getOrDefault("fields", "").split(",")) {
                    if (!field.isEmpty() && !field.equals("issuetype") && !field.equals("status")) {
                        json.append(", ").append(quote(field)).append(": ").append(quote(issue[4]));
                    }
                }
                json.append("}}");
            }
            answer(exchange, 200, json.append("]}").toString());
        });
        server.start();
        return server;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(args[0], args[1], args[2], args.length > 3 ? Integer.parseInt(args[3]) : 8089);
        System.out.println("Jira stand-in serving " + args[0] + " on http://localhost:" + (args.length > 3 ? args[3] : "8089"));
    }
}
