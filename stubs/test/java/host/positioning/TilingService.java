/*
 * Stand-in for the positioning server's tiling service (the /tiling paths that com.fenbetia.wps's
 * TilingClient calls), added to a PositioningServer and built from its access-point table:
 *   POST /tiling        TilingRQ: the one tile around the request's known access points (the
 *                       quad-key tile at zoom level ZOOM holding their mean position), offered
 *                       when its file fits the request's maxSize; none when no access point is
 *                       known. The tile's version is the time it was built, in seconds.
 *   GET /tiling<url>    the tile's AP file (ApFileWriter) for the realm named in the url, written
 *                       from the table's access points inside the tile.
 */
package host.positioning;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class TilingService {
    /** quad-key tiles at this zoom level are about 2.4 km wide at the equator */
    static final int ZOOM = 14;
    /** the confidences written for every access point: the table holds none */
    static final int CFN = 25;
    static final double CFC = 1.0 / 6.0;

    private final PositioningServer server;

    private TilingService(PositioningServer server) {
        this.server = server;
    }

    /** Adds the /tiling paths to a started server. */
    public static void handle(PositioningServer server) {
        server.handle("/tiling", new TilingService(server)::tiling);
    }

    private void tiling(HttpExchange exchange) throws Exception {
        if ("GET".equals(exchange.getRequestMethod())) {
            tile(exchange);
            return;
        }
        Document rq = PositioningServer.parse(exchange);
        String rs = "<TilingRS xmlns=\"" + PositioningServer.NS + "\"";
        if (!server.authorized(rq)) {
            PositioningServer.reply(exchange, 403, rs + "><error>unknown user</error></TilingRS>");
            return;
        }
        Element root = rq.getDocumentElement();
        String realm = PositioningServer.text(PositioningServer.first(root, "authentication"), "realm");
        long maxSize = Long.parseLong(root.getAttribute("maxSize"));
        // the mean position of the known access points of all the request's scans
        double lat = 0, lon = 0;
        int known = 0;
        NodeList aps = root.getElementsByTagName("access-point");
        for (int i = 0; i < aps.getLength(); i++) {
            double[] at = server.accessPoints().get(PositioningServer.macKey(
                    PositioningServer.text((Element) aps.item(i), "mac")));
            if (at == null) continue;
            lat += at[0];
            lon += at[1];
            known++;
        }
        StringBuilder tiles = new StringBuilder();
        if (known > 0) {
            String quadKey = quadKey(lat / known, lon / known);
            ApFileWriter file = file(quadKey);
            if (file.size() > 0 && file.toBytes(realm).length <= maxSize) {
                tiles.append("<tile version=\"").append(System.currentTimeMillis() / 1000).append("\"><url>/")
                        .append(quadKey).append('/').append(URLEncoder.encode(realm, StandardCharsets.UTF_8))
                        .append("</url></tile>");
            }
        }
        PositioningServer.reply(exchange, 200, rs + " version=\"2.10\">" + tiles + "</TilingRS>");
    }

    /** GET /tiling/<quad key>/<realm> */
    private void tile(HttpExchange exchange) throws Exception {
        String[] path = exchange.getRequestURI().getRawPath().split("/");
        ApFileWriter file = path.length == 4 ? file(path[2]) : new ApFileWriter();
        if (file.size() == 0) {
            PositioningServer.reply(exchange, 404, "<error>no such tile</error>");
            return;
        }
        byte[] body = file.toBytes(URLDecoder.decode(path[3], StandardCharsets.UTF_8));
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** the table's access points inside the tile */
    private ApFileWriter file(String quadKey) {
        double[] bounds = bounds(quadKey);
        ApFileWriter file = new ApFileWriter();
        for (Map.Entry<String, double[]> ap : server.accessPoints().entrySet()) {
            double[] at = ap.getValue();
            if (at[0] <= bounds[0] && at[0] > bounds[1] && at[1] >= bounds[2] && at[1] < bounds[3]) {
                file.add(ap.getKey(), at[0], at[1], CFN, CFC);
            }
        }
        return file;
    }

    /** the quad key of the Web Mercator tile at ZOOM holding the position */
    static String quadKey(double lat, double lon) {
        double sin = Math.sin(Math.toRadians(lat));
        double x = (lon + 180) / 360;
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        int n = 1 << ZOOM;
        int tx = (int) Math.min(n - 1, Math.max(0, Math.floor(x * n)));
        int ty = (int) Math.min(n - 1, Math.max(0, Math.floor(y * n)));
        StringBuilder key = new StringBuilder();
        for (int i = ZOOM - 1; i >= 0; i--) {
            key.append((char) ('0' + (tx >> i & 1) + 2 * (ty >> i & 1)));
        }
        return key.toString();
    }

    /** {north, south, west, east} of a quad key's tile, in degrees */
    static double[] bounds(String quadKey) {
        int tx = 0, ty = 0;
        for (char c : quadKey.toCharArray()) {
            int d = c - '0';
            tx = tx << 1 | d & 1;
            ty = ty << 1 | d >> 1 & 1;
        }
        double n = 1 << quadKey.length();
        return new double[] {latitude(ty / n), latitude((ty + 1) / n), tx / n * 360 - 180, (tx + 1) / n * 360 - 180};
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
