/*
 * Stand-in for the GeoPlugin web service that casiolib location.GeoPluginCountryAccessor calls:
 * a small local HTTP server that answers GET /json.gp (country of the caller's IP address) and
 * GET /extras/location.gp?lat=..&long=..&format=json (country at a point) with the JSON field
 * geoplugin_countryCode, looked up in a region table it is given (first matching line wins):
 *   ip,<IPv4 prefix/bits>,<country code>
 *   box,<country code>,<south>,<west>,<north>,<east>
 * Run: java -cp <classes> localserver.GeoPluginServer <regions.csv> [port=80]
 * www.geoplugin.net is pointed at this machine through -Djdk.net.hosts.file=stubs/localserver/hosts
 * (port 80), or without the privileged port through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>,
 * which HttpURLConnection reads (loopback addresses bypass the proxy by default).
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GeoPluginServer {
    private final List<String[]> mRegions = new java.util.ArrayList<>();
    private final HttpServer mServer;

    public GeoPluginServer(List<String> regionLines, int port) throws IOException {
        for (String line : regionLines) {
            if (!line.isBlank() && !line.startsWith("#")) {
                mRegions.add(line.trim().split("\\s*,\\s*"));
            }
        }
        // It listens on loopback only, so unlike the public service it answers only clients on
        // this machine.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/json.gp", exchange ->
                reply(exchange, countryOfAddress(exchange.getRemoteAddress().getAddress())));
        mServer.createContext("/extras/location.gp", exchange -> {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            try {
                reply(exchange, countryAt(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("long"))));
            } catch (RuntimeException e) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
            }
        });
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void close() {
        mServer.stop(0);
    }

    String countryAt(double lat, double lon) {
        for (String[] r : mRegions) {
            if (r[0].equals("box") && Double.parseDouble(r[2]) <= lat && lat <= Double.parseDouble(r[4])
                    && Double.parseDouble(r[3]) <= lon && lon <= Double.parseDouble(r[5])) {
                return r[1];
            }
        }
        return "";
    }

    String countryOfAddress(InetAddress address) {
        final byte[] ip = address.getAddress();
        for (String[] r : mRegions) {
            if (!r[0].equals("ip") || ip.length != 4) {
                continue;
            }
            final String[] prefix = r[1].split("/");
            final int bits = Integer.parseInt(prefix[1]);
            final int mask = bits == 0 ? 0 : -1 << (32 - bits);
            try {
                if ((toInt(InetAddress.getByName(prefix[0]).getAddress()) & mask) == (toInt(ip) & mask)) {
                    return r[2];
                }
            } catch (IOException e) {
                System.err.println("GeoPluginServer: bad prefix " + r[1]);
            }
        }
        return "";
    }

    private static int toInt(byte[] b) {
        return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        final Map<String, String> map = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static void reply(HttpExchange exchange, String countryCode) throws IOException {
        // Only the status and the country code are sent, where the GeoPlugin service answers with
        // many more geoplugin_ fields.
        final byte[] body = ("{\"geoplugin_status\":" + (countryCode.isEmpty() ? 404 : 200)
                + ",\"geoplugin_countryCode\":\"" + countryCode + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        final GeoPluginServer server = new GeoPluginServer(Files.readAllLines(Paths.get(args[0])),
                args.length > 1 ? Integer.parseInt(args[1]) : 80);
        System.out.println("GeoPluginServer on http/" + server.getPort());
    }
}
