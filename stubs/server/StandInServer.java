/*
 * Stand-in for the app's HTTP backend, which can't be had here. It listens on 127.0.0.1:8888
 * (stubs/hosts points the code's host names at this machine), answers the /index.php/... paths
 * that the app calls from its own state (first read from stubs/server/data.json), and serves the
 * images that the state names and the ones uploaded to it.
 * Start it alone with the start command in README.md, or in-process with StandInServer.start().
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StandInServer {

    public static final int PORT = 8888;
    public static final String INDEX = "/index.php/";

    /** Answers one path: a String (JSON, a plain integer, or an HTML page) or byte[] (an image). */
    public interface Route {
        Object answer(Request request) throws Exception;
    }

    /** One request's parameters (query, form or multipart text fields) and uploaded files. */
    public static class Request {
        public final Map<String, String> params = new HashMap<String, String>();
        public final Map<String, byte[]> files = new HashMap<String, byte[]>();

        public String s(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        public int i(String name) {
            try {
                return (int) Double.parseDouble(s(name).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public double d(String name) {
            try {
                return Double.parseDouble(s(name).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    static final Map<String, Route> routes = new HashMap<String, Route>();
    static HttpServer http;
    public static Data data;

    static {
        StartRoutes.register();
        AccountRoutes.register();
        WalletRoutes.register();
        MemberCashRoutes.register();
        ShopRoutes.register();
        PayRoutes.register();
    }

    public static void route(String path, Route route) {
        routes.put(path.toLowerCase(), route);
    }

    /** Starts the server once in this process. */
    public static synchronized void start() throws IOException {
        if (http != null) {
            return;
        }
        data = Data.load();
        HttpServer server = bind(System.getProperty("standin.host", "127.0.0.1"));
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        http = server;
    }

    /**
     * Binds the address; while another run on this machine holds it, waits for it (15 minutes at
     * most). Runs side by side take each their own loopback address (-Dstandin.host=127.0.0.N with a
     * hosts file that names it).
     */
    static HttpServer bind(String host) throws IOException {
        long end = System.currentTimeMillis() + 15 * 60 * 1000;
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress(host, PORT), 50);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                System.out.println("stand-in server: " + host + ":" + PORT + " is busy, waiting");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException stop) {
                    throw e;
                }
            }
        }
    }

    /** Starts the server if need be and puts its state back to the data file's. */
    public static synchronized void reset() throws IOException {
        start();
        data = Data.load();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server on " + http.getAddress());
        Thread.currentThread().join();
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        Object answer;
        try {
            if (path.startsWith(INDEX)) {
                Route route = routes.get(path.substring(INDEX.length()).replaceAll("/+$", "").toLowerCase());
                if (route == null) {
                    status = 404;
                    answer = "";
                } else {
                    Request request = parse(exchange);
                    synchronized (StandInServer.class) {
                        answer = route.answer(request);
                    }
                }
            } else {
                answer = image(path);
                if (answer == null) {
                    status = 404;
                    answer = "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            answer = "";
        }
        byte[] body;
        String type;
        if (answer instanceof byte[]) {
            body = (byte[]) answer;
            type = "image/png";
        } else {
            String text = String.valueOf(answer);
            body = text.getBytes("UTF-8");
            type = text.startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            form(query, request.params);
        }
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), request);
        } else if (body.length > 0) {
            form(new String(body, "UTF-8"), request.params);
        }
        return request;
    }

    static void form(String text, Map<String, String> params) throws IOException {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(name, value);
        }
    }

    static void multipart(byte[] body, String boundary, Request request) throws IOException {
        String text = new String(body, "ISO-8859-1");
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) {
                continue;
            }
            if (head.contains("filename=")) {
                request.files.put(name.group(1), content.getBytes("ISO-8859-1"));
            } else {
                request.params.put(name.group(1), new String(content.getBytes("ISO-8859-1"), "UTF-8"));
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** An uploaded image, or a plain placeholder for an image path that the state names. */
    static synchronized byte[] image(String path) throws IOException {
        byte[] uploaded = data.uploads.get(path);
        if (uploaded != null) {
            return uploaded;
        }
        if (path.length() > 1 && data.names(path)) {
            return png(48, 48, 0xFF000000 | (path.hashCode() & 0x7F7F7F) | 0x404040);
        }
        return null;
    }

    /** A solid-colour PNG. */
    static byte[] png(int width, int height, int argb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write(argb >> 16 & 0xFF);
                raw.write(argb >> 8 & 0xFF);
                raw.write(argb & 0xFF);
            }
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(zipped);
        deflater.write(raw.toByteArray());
        deflater.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int32(header, width);
        int32(header, height);
        header.write(new byte[]{8, 2, 0, 0, 0});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", zipped.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] content) throws IOException {
        int32(out, content.length);
        byte[] typeBytes = type.getBytes("US-ASCII");
        out.write(typeBytes);
        out.write(content);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(content);
        int32(out, (int) crc.getValue());
    }

    static void int32(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16 & 0xFF);
        out.write(value >>> 8 & 0xFF);
        out.write(value & 0xFF);
    }
}
