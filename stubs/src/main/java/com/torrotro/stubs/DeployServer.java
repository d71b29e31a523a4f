/*
 * Stand-in for the deploy server (a host program, not rebuilt), started by bin/run.sh of the distribution that
 * stubs/deploy-server lays out. `run.sh -setup -reinitialize -force -setup-defaults conf/deployit.conf` creates the
 * repository folder that the conf names (jcr.repository.path, emptied first); plain `run.sh` serves the conf's
 * http.port under its http.context.root: a request with basic auth admin/admin to the context root answers,
 * /deployit/script?name=N keeps the posted script under the repository's scripts folder (the CLI's hand-over) and
 * /deployit/server/shutdown stops the server.
 * Usage: DeployServer <server home> [run.sh options]
 */
package com.torrotro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Runs in one of two modes chosen by -setup. Setup loads the conf named by the last option,
 * deletes the repository children-first when -reinitialize is given, recreates the folder and
 * exits. Serving loads conf/deployit.conf, exits if the repository folder is missing, and routes
 * every path through one handler that checks the fixed admin credentials first. Shutdown stops the
 * server from a separate thread so that the reply is written first.
 */
public class DeployServer {
    private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));

    public static void main(String[] args) throws IOException {
        Path home = Paths.get(args[0]);
        List<String> options = Arrays.asList(args).subList(1, args.length);
        boolean setup = options.contains("-setup");
        Properties conf = new Properties();
        try (Reader reader = Files.newBufferedReader(home.resolve(setup ? options.get(options.size() - 1) : "conf/deployit.conf"))) {
            conf.load(reader);
        }
        Path repository = home.resolve(conf.getProperty("jcr.repository.path", "repository"));
        if (setup) {
            if (options.contains("-reinitialize") && Files.exists(repository)) {
                try (Stream<Path> paths = Files.walk(repository)) {
                    for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                        Files.delete(path);
                    }
                }
            }
            Files.createDirectories(repository);
            System.out.println("Repository initialized at " + repository);
            return;
        }
        if (!Files.isDirectory(repository)) {
            System.err.println("No repository at " + repository + ": run run.sh -setup first");
            System.exit(1);
        }
        String context = ("/" + conf.getProperty("http.context.root", "/")).replaceAll("/+", "/").replaceAll("/$", "");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(conf.getProperty("http.port", "4516"))), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!ADMIN.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"deploy\"");
                answer(exchange, 401, "Not authenticated");
            } else if (path.equals(context) || path.equals(context + "/")) {
                answer(exchange, 200, "Running");
            } else if (path.equals(context + "/deployit/script")) {
                Path scripts = Files.createDirectories(repository.resolve("scripts"));
                Files.write(scripts.resolve(Paths.get(exchange.getRequestURI().getQuery().replaceFirst("^name=", "")).getFileName()), body);
                answer(exchange, 200, "Script kept");
            } else if (path.equals(context + "/deployit/server/shutdown")) {
                answer(exchange, 200, "Shutting down");
                new Thread(() -> {
                    server.stop(0);
                    System.exit(0);
                }).start();
            } else {
                answer(exchange, 404, "Not found");
            }
        });
        server.start();
        System.out.println("Deploy server stand-in listening on port " + server.getAddress().getPort() + context);
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
