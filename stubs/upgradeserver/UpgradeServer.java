package upgradeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's upgrade server, on 127.0.0.1. POST api/public/upgrade answers with a
 * result (the URL of the APK served here, and force_upgrade) when the request's version header is
 * below the newest version it was started with, and with {} otherwise. GET update.apk serves the
 * APK file whole, or for "RANGE: bytes=a-b" that part with 206, b clamped to the last byte.
 */
public class UpgradeServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final HttpServer server;

    public UpgradeServer(File apk, int newestVersion, int forceUpgrade) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/public/upgrade", exchange -> {
            int version = Integer.parseInt(exchange.getRequestHeaders().getFirst("version"));
            String body = version >= newestVersion ? "{}" : "{\"result\":{\"url\":\"" + getBaseUrl()
                    + "update.apk\",\"force_upgrade\":" + forceUpgrade + "}}";
            send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/update.apk", exchange -> {
            byte[] bytes = Files.readAllBytes(apk.toPath());
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher matcher = range == null ? null : RANGE.matcher(range);
            if (matcher == null || !matcher.matches()) {
                send(exchange, 200, bytes);
                return;
            }
            int start = Integer.parseInt(matcher.group(1));
            int end = matcher.group(2).isEmpty() ? bytes.length - 1
                    : (int) Math.min(Long.parseLong(matcher.group(2)), bytes.length - 1);
            if (start > end) {
                send(exchange, 416, new byte[0]);
                return;
            }
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
            send(exchange, 206, Arrays.copyOfRange(bytes, start, end + 1));
        });
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getRequestBody().readAllBytes();
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
