package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Local replacement for the servers the watch library talks to, on one port. The library reaches
 * them through the server_base_url setting: "https://host/path" becomes
 * "&lt;server_base_url&gt;/host/path". Paths ending in the assist-data API names go to
 * AssistDataServer, paths under /api/ of the serial host go to SerialServer, and every other path
 * is a file of AirDataFileServer.
 * <p>
 * Usage: java localserver.LocalServers PORT AIRDATA_DIR ASSIST_DIR SERIAL_CSV
 */
public final class LocalServers {

    private final HttpServer mServer;

    public LocalServers(int port, File airDataDir, File assistDir, File serialCsv) throws IOException {
        final AirDataFileServer files = new AirDataFileServer(airDataDir);
        final AssistDataServer assist = new AssistDataServer(assistDir);
        final SerialServer serial = new SerialServer(serialCsv);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", exchange -> {
            try {
                final String path = exchange.getRequestURI().getPath();
                final Reply reply;
                if (AssistDataServer.handles(path)) {
                    reply = assist.handle(path, readForm(exchange));
                } else if (SerialServer.handles(path)) {
                    reply = serial.handle(path, readForm(exchange));
                } else {
                    reply = files.handle(path);
                }
                send(exchange, reply);
            } finally {
                exchange.close();
            }
        });
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** A status code and a body. */
    static final class Reply {
        final int mCode;
        final byte[] mBody;

        Reply(int code, byte[] body) {
            mCode = code;
            mBody = body;
        }

        static Reply text(int code, String body) {
            return new Reply(code, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        final Map<String, String> form = new HashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            final String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        exchange.sendResponseHeaders(reply.mCode, reply.mBody.length == 0 ? -1 : reply.mBody.length);
        if (reply.mBody.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.mBody);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        final LocalServers servers = new LocalServers(Integer.parseInt(args[0]), new File(args[1]),
                new File(args[2]), new File(args[3]));
        servers.start();
        System.out.println("local servers on http://127.0.0.1:" + servers.getPort());
    }
}
