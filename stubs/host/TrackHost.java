// Stand-in for the web host of the tracks and the radio station (it can't be had here): one small
// server on 127.0.0.1. Run: java stubs/host/TrackHost.java [port, 18080] [tracks folder, stubs/host/tracks]
//   GET /tracks/NAME        the folder's file, with its audio content type (404 when missing), at the
//                           stream's bitrate as over a slow network (a download lasts long enough to cancel);
//                           /tracks/NAME?html answers a text/html page instead, as a broken host would
//   GET /stream             one endless audio stream: the folder's first file, looped
//   GET /7.html             the station's status in the SHOUTcast v1 form, counted from the real
//                           connections to /stream:
//                           CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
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
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class TrackHost {
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 64;
    static int listeners;
    static int peakListeners;
    static final Set<String> uniqueListeners = new HashSet<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File folder = new File(args.length > 1 ? args[1] : "stubs/host/tracks");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/tracks/", exchange -> track(exchange, folder));
        server.createContext("/stream", exchange -> stream(exchange, folder));
        server.createContext("/7.html", TrackHost::status);
        server.start();
        System.out.println("TrackHost on http://127.0.0.1:" + port + " serving " + folder);
    }

    static String type(String name) {
        return name.endsWith(".ogg") ? "audio/ogg" : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
    }

    static void track(HttpExchange exchange, File folder) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/tracks/".length());
        File file = new File(folder, name);
        if ("html".equals(exchange.getRequestURI().getQuery())) {
            send(exchange, 200, "text/html", "<html><body>Not a track</body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", ("No track " + name).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, type(name), Files.readAllBytes(file.toPath()));
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = 0; offset < body.length; offset += BITRATE * 16) {
                if (offset > 0) {
                    Thread.sleep(125);
                }
                out.write(body, offset, Math.min(BITRATE * 16, body.length - offset));
                out.flush();
            }
        } catch (InterruptedException e) {
            // the server stops
        }
    }

    /** Sends the first track over and over, at about the stream's bitrate, until the listener leaves. */
    static void stream(HttpExchange exchange, File folder) throws IOException {
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        byte[] audio = Files.readAllBytes(files[0].toPath());
        synchronized (TrackHost.class) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", type(files[0].getName()));
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                for (int offset = 0; offset < audio.length; offset += BITRATE * 128) {
                    out.write(audio, offset, Math.min(BITRATE * 128, audio.length - offset));
                    out.flush();
                    Thread.sleep(1000);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener left
        } finally {
            synchronized (TrackHost.class) {
                listeners--;
            }
        }
    }

    static void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (TrackHost.class) {
            // STREAMSTATUS is fixed at 1 here. A SHOUTcast v1 server gives 0 while no source feeds
            // the station.
            line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + "," + BITRATE + ",Radio Dbagindas";
        }
        send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
