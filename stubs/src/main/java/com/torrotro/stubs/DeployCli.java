/*
 * Stand-in for the deploy server's CLI (part of the host program, not rebuilt), started by bin/cli.sh of the
 * distribution that stubs/deploy-cli lays out: logs in to the server on localhost with -username and -password, then
 * hands it the -source script, which the server keeps (see DeployServer). Other options are taken and left unused.
 * Usage: DeployCli -username U -password P -port N -source FILE [-context ROOT] [-socketTimeout MS] [-expose-proxies]
 */
package com.torrotro.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class DeployCli {
    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
                options.put(args[i], args[++i]);
            }
        }
        String base = ("http://localhost:" + options.get("-port") + "/" + options.getOrDefault("-context", "/"))
                .replaceAll("(?<!:)/+", "/").replaceAll("/$", "");
        String authorization = "Basic " + Base64.getEncoder().encodeToString(
                (options.get("-username") + ":" + options.get("-password")).getBytes(StandardCharsets.UTF_8));
        if (post(base + "/", authorization, new byte[0]) != 200) {
            System.err.println("Login to " + base + " failed");
            System.exit(1);
        }
        Path source = Paths.get(options.get("-source"));
        if (post(base + "/deployit/script?name=" + URLEncoder.encode(source.getFileName().toString(), StandardCharsets.UTF_8),
                authorization, Files.readAllBytes(source)) != 200) {
            System.err.println("The server refused " + source);
            System.exit(1);
        }
        System.out.println("Ran " + source + " on " + base);
    }

    private static int post(String url, String authorization, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", authorization);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return connection.getResponseCode();
    }
}
