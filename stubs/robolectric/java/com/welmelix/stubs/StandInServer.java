/*
 * Stand-in for the servers that can't be had here, on 127.0.0.1 with a port the system picks:
 * the license server (/license), the SDK licence server (/sdk/auth, always refuses), the
 * provisioning server (/provision), the secure time server (timeUrl(), its Date header) and a plain
 * file server for content (/content/, with Range requests).
 */
package com.welmelix.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class StandInServer implements AutoCloseable {
    private final HttpServer server;
    private final File contentRoot;
    private final ServerSocket timeSocket;

    /** Durations (seconds) that a license carries. */
    public volatile long licenseDuration = 86400;
    public volatile long playbackDuration = 3600;
    /** When set, the license server refuses with this errorCode and message. */
    public volatile Integer licenseErrorCode;
    public volatile String licenseErrorMessage = "";
    /** The time the time server reports, in epoch seconds; null for its own clock. */
    public volatile Long timeSeconds;
    /** After this many content answers the file server stops answering (503 to every request). */
    public volatile int contentAnswersLeft = Integer.MAX_VALUE;
    /** How long the file server waits before it answers, in milliseconds. */
    public volatile long contentDelayMillis;
    /** When set, the file server sends whole files chunked, with no Content-Length, whatever the Range. */
    public volatile boolean chunked;

    /** Every request as "METHOD path", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Headers and body of the last license request. */
    public volatile Map<String, String> lastLicenseHeaders = new HashMap<>();
    public volatile JSONObject lastLicenseRequest;
    /** The Range header of each content request, by path. */
    public final Map<String, String> contentRanges = Collections.synchronizedMap(new HashMap<>());

    public StandInServer(File contentRoot) throws IOException {
        this.contentRoot = contentRoot;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/license", this::license);
        server.createContext("/sdk/auth", exchange -> {
            record(exchange);
            readBody(exchange);
            sendJson(exchange, error(4030, "SDK licence is not valid"));
        });
        server.createContext("/provision", exchange -> {
            record(exchange);
            readBody(exchange);
            send(exchange, 200, "provisioned".getBytes(StandardCharsets.UTF_8), "application/octet-stream");
        });
        server.createContext("/content/", this::content);
        server.start();
        // The JDK's HttpServer writes its own Date header, so the time server answers by hand.
        timeSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread timeThread = new Thread(this::serveTime, "time-server-stand-in");
        timeThread.setDaemon(true);
        timeThread.start();
    }

    private void serveTime() {
        while (!timeSocket.isClosed()) {
            try (Socket socket = timeSocket.accept()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                String requestLine = reader.readLine();
                String line;
                while ((line = reader.readLine()) != null && !line.isEmpty()) {
                    // headers are not needed
                }
                requests.add(requestLine == null ? "? /time" : requestLine.replaceAll(" HTTP/.*", ""));
                Long seconds = timeSeconds;
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                String date = format.format(new Date(seconds == null ? System.currentTimeMillis() : seconds * 1000));
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nDate: " + date
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                // closed, or a client that went away
            }
        }
    }

    /** The time server's URL. */
    public String timeUrl() {
        return "http://127.0.0.1:" + timeSocket.getLocalPort() + "/time";
    }

    /** The base URL, as http://127.0.0.1:port */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int count(String request) {
        synchronized (requests) {
            return (int) requests.stream().filter(r -> r.equals(request)).count();
        }
    }

    @Override
    public void close() {
        server.stop(0);
        try {
            timeSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void record(HttpExchange exchange) {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
    }

    private void license(HttpExchange exchange) throws IOException {
        record(exchange);
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue().get(0));
        }
        lastLicenseHeaders = headers;
        byte[] body = readBody(exchange);
        if (licenseErrorCode != null) {
            sendJson(exchange, error(licenseErrorCode, licenseErrorMessage));
            return;
        }
        JSONObject request;
        try {
            request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (request.getString("pssh").isEmpty()) {
                throw new JSONException("no pssh");
            }
        } catch (JSONException e) {
            sendJson(exchange, error(4000, "Bad license request"));
            return;
        }
        lastLicenseRequest = request;
        JSONObject license = new JSONObject();
        try {
            license.put("license_duration", licenseDuration);
            license.put("playback_duration", playbackDuration);
            license.put("key_type", request.optString("key_type"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, 200, license.toString().getBytes(StandardCharsets.UTF_8), "application/octet-stream");
    }

    private void content(HttpExchange exchange) throws IOException {
        record(exchange);
        String path = exchange.getRequestURI().getPath().substring("/content/".length());
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            contentRanges.put(path, range);
        }
        try {
            Thread.sleep(contentDelayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        boolean stopping;
        synchronized (this) {
            stopping = contentAnswersLeft <= 0;
            contentAnswersLeft--;
        }
        File file = new File(contentRoot, path);
        if (!file.getCanonicalPath().startsWith(contentRoot.getCanonicalPath()) || !file.isFile()) {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        if (stopping) {
            send(exchange, 503, "unavailable".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        Headers headers = exchange.getResponseHeaders();
        headers.set("Accept-Ranges", "bytes");
        if (chunked) {
            send(exchange, 200, data, "application/octet-stream", true);
            return;
        }
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            int start = Integer.parseInt(bounds[0]);
            int end = bounds[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(bounds[1]), data.length - 1);
            if (start >= data.length) {
                headers.set("Content-Range", "bytes */" + data.length);
                send(exchange, 416, new byte[0], "application/octet-stream");
                return;
            }
            headers.set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            send(exchange, 206, Arrays.copyOfRange(data, start, end + 1), "application/octet-stream");
            return;
        }
        send(exchange, 200, data, path.endsWith(".mpd") ? "application/dash+xml" : "application/octet-stream");
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("errorCode", code).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
        }
        return body.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        send(exchange, status, body, contentType, false);
    }

    /** Chunked, the answer carries no Content-Length. */
    private static void send(HttpExchange exchange, int status, byte[] body, String contentType, boolean chunked)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, chunked ? 0 : body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
