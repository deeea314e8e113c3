/*
 * Stand-in for the remote positioning server that com.fenbetia's RESTClient talks to: a small HTTP
 * server on 127.0.0.1 speaking the protocol RequestXml writes and RemoteLocationFetcher parses.
 * It holds its own tables (users, access points, cells, client addresses, places), given at its
 * start from a data file or in code, and computes each answer from them:
 *   /location      weighted position of the known beacons in the request (nap, ncell, hpe from
 *                  their spread), the nearest place's street address on limited/full lookups,
 *                  <error> when no beacon is known
 *   /ip-location   position of the client's address from the address table
 *   /registration  adds the new user (the parent user must be known); with keepUsers(file) the
 *                  server also keeps it in that file, read again at its next start
 *   /user-location writes the sent position into the table for each beacon of the sent scan
 *   /tiling        tiles built from the access-point table (TilingService)
 * Unknown users get 403. Further paths are added with handle(path, handler).
 *
 * Data file lines (blank lines and # comments skipped):
 *   user <username> <realm>
 *   ap <mac> <lat> <lon>
 *   cell <mcc> <mnc> <lac> <ci> <lat> <lon>
 *   ip <address> <lat> <lon>
 *   place <lat> <lon> | <street number> | <address lines, ;-separated> | <city> | <postal code>
 *         | <county> | <state code> | <state name> | <country code> | <country name>
 */
package host.positioning;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class PositioningServer {
    static final String NS = "http://fenbetia.com/wps/2005";
    /** accuracy of one access point's or one cell's position, in metres */
    static final double AP_RADIUS = 25, CELL_RADIUS = 1000;

    /** a street address at a position */
    public static final class Place {
        public final double lat, lon;
        public final String streetNumber, city, postalCode, county;
        public final String stateCode, stateName, countryCode, countryName;
        public final String[] addressLines;

        public Place(double lat, double lon, String streetNumber, String[] addressLines, String city,
                String postalCode, String county, String stateCode, String stateName,
                String countryCode, String countryName) {
            this.lat = lat;
            this.lon = lon;
            this.streetNumber = streetNumber;
            this.addressLines = addressLines;
            this.city = city;
            this.postalCode = postalCode;
            this.county = county;
            this.stateCode = stateCode;
            this.stateName = stateName;
            this.countryCode = countryCode;
            this.countryName = countryName;
        }
    }

    private final Set<String> users = ConcurrentHashMap.newKeySet();
    /** access point positions by MAC (12 upper-case hex digits) */
    private final Map<String, double[]> accessPoints = new ConcurrentHashMap<>();
    /** cell positions by "mcc:mnc:lac:ci" */
    private final Map<String, double[]> cells = new ConcurrentHashMap<>();
    /** positions by client address */
    private final Map<String, double[]> addresses = new ConcurrentHashMap<>();
    private final List<Place> places = new ArrayList<>();
    private File usersFile;
    private HttpServer server;
    private ExecutorService executor;

    // ---- tables ----

    public void addUser(String username, String realm) {
        users.add(username + "@" + realm);
    }

    public boolean isUser(String username, String realm) {
        return username != null && realm != null && users.contains(username + "@" + realm);
    }

    public void addAccessPoint(String mac, double lat, double lon) {
        accessPoints.put(macKey(mac), new double[] {lat, lon});
    }

    /** the access point table (MAC -> {lat, lon}), live */
    public Map<String, double[]> accessPoints() {
        return accessPoints;
    }

    public void addCell(int mcc, int mnc, int lac, int ci, double lat, double lon) {
        cells.put(mcc + ":" + mnc + ":" + lac + ":" + ci, new double[] {lat, lon});
    }

    /** the cell table ("mcc:mnc:lac:ci" -> {lat, lon}), live */
    public Map<String, double[]> cells() {
        return cells;
    }

    public void addIpAddress(String address, double lat, double lon) {
        addresses.put(address, new double[] {lat, lon});
    }

    public synchronized void addPlace(Place place) {
        places.add(place);
    }

    static String macKey(String mac) {
        return mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.ROOT);
    }

    /** Reads the tables from a data file (format in the header comment). */
    public PositioningServer load(File file) throws IOException {
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            return load(reader);
        }
    }

    public PositioningServer load(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\s+");
            switch (f[0]) {
                case "user": addUser(f[1], f[2]); break;
                case "ap": addAccessPoint(f[1], d(f[2]), d(f[3])); break;
                case "cell":
                    addCell(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                            Integer.parseInt(f[4]), d(f[5]), d(f[6]));
                    break;
                case "ip": addIpAddress(f[1], d(f[2]), d(f[3])); break;
                case "place": {
                    String[] p = line.substring(line.indexOf(' ')).split("\\|", -1);
                    String[] at = p[0].trim().split("\\s+");
                    addPlace(new Place(d(at[0]), d(at[1]), p[1].trim(), p[2].trim().split("\\s*;\\s*"),
                            p[3].trim(), p[4].trim(), p[5].trim(), p[6].trim(), p[7].trim(),
                            p[8].trim(), p[9].trim()));
                    break;
                }
                default: throw new IOException("unknown line: " + line);
            }
        }
        return this;
    }

    /** Reads the users kept in the file (user lines), if any, and keeps the users it registers there. */
    public PositioningServer keepUsers(File file) throws IOException {
        if (file.exists()) load(file);
        usersFile = file;
        return this;
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    // ---- server ----

    /** Starts on 127.0.0.1 on a free port with the protocol's paths. */
    public synchronized PositioningServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "positioning-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        handle("/location", this::location);
        handle("/ip-location", this::ipLocation);
        handle("/registration", this::registration);
        handle("/user-location", this::userLocation);
        TilingService.handle(this);
        server.start();
        return this;
    }

    /** The server URL to give RESTClient.setServerUrl / WpsBase.setServerUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers the requests of one path. */
    public interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** Adds a path (and everything under it) answered by the given handler. */
    public void handle(String path, Handler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, "<error>" + e + "</error>");
            } finally {
                exchange.close();
            }
        });
    }

    /** What the tables hold, for the start to print. */
    public synchronized String summary() {
        return users.size() + " users, " + accessPoints.size() + " access points, " + cells.size() + " cells, "
                + addresses.size() + " client addresses, " + places.size() + " places";
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    // ---- protocol helpers (also for handlers added by handle()) ----

    /** Parses the request body (the client sends ISO-8859-1 XML). */
    public static Document parse(HttpExchange exchange) throws Exception {
        byte[] body = exchange.getRequestBody().readAllBytes();
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body));
    }

    /** Is the request's <authentication> a known user? */
    public boolean authorized(Document request) {
        Element auth = first(request.getDocumentElement(), "authentication");
        return auth != null && isUser(text(auth, "username"), text(auth, "realm"));
    }

    /** Answers with the status and an XML body (root element given without the XML header). */
    public static void reply(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml)
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Element first(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    static String text(Element parent, String tag) {
        Element e = first(parent, tag);
        return e == null ? null : e.getTextContent().trim();
    }

    static String element(String tag, Object value) {
        return value == null || "".equals(value) ? "" : "<" + tag + ">" + value + "</" + tag + ">";
    }

    // ---- /location ----

    private void location(HttpExchange exchange) throws Exception {
        Document rq = parse(exchange);
        if (!authorized(rq)) {
            reply(exchange, 403, "<LocationRS xmlns=\"" + NS + "\"><error>unknown user</error></LocationRS>");
            return;
        }
        Element root = rq.getDocumentElement();
        List<double[]> aps = beacons(root, "access-point", true);
        List<double[]> cellFixes = beacons(root, "cell-tower", false);
        // access points locate far better than cells: cells count only when no access point is known
        double[] fix = aps.isEmpty() ? centroid(cellFixes, CELL_RADIUS) : centroid(aps, AP_RADIUS);
        if (fix == null) {
            reply(exchange, 200, "<LocationRS xmlns=\"" + NS + "\"><error>Unable to locate location</error></LocationRS>");
            return;
        }
        reply(exchange, 200, "<LocationRS xmlns=\"" + NS + "\" version=\"2.10\"><location nap=\""
                + aps.size() + "\" ncell=\"" + cellFixes.size() + "\">" + position(fix)
                + "<hpe>" + Math.round(fix[2]) + "</hpe>"
                + streetAddress(fix, root.getAttribute("street-address-lookup"))
                + "</location></LocationRS>");
    }

    /** The known beacons of the request as {lat, lon, weight}. */
    private List<double[]> beacons(Element root, String tag, boolean accessPoint) {
        List<double[]> found = new ArrayList<>();
        NodeList list = root.getElementsByTagName(tag);
        for (int i = 0; i < list.getLength(); i++) {
            Element b = (Element) list.item(i);
            double[] at = accessPoint ? accessPoints.get(macKey(text(b, "mac"))) : cells.get(cellKey(b));
            if (at == null) continue;
            String rssi = text(b, accessPoint ? "signal-strength" : "rssi");
            // received power relative to 1 mW: a beacon 10 dB stronger weighs 10 times more
            double weight = rssi == null ? 1 : Math.pow(10, Double.parseDouble(rssi) / 10);
            found.add(new double[] {at[0], at[1], weight});
        }
        return found;
    }

    private static String cellKey(Element cell) {
        return text(cell, "mcc") + ":" + text(cell, "mnc") + ":" + text(cell, "lac") + ":" + text(cell, "ci");
    }

    /**
     * Weighted mean position {lat, lon, hpe}: the hpe joins the weighted spread of the beacons
     * around the mean with the accuracy of one beacon's position; null without beacons.
     */
    static double[] centroid(List<double[]> beacons, double radius) {
        if (beacons.isEmpty()) return null;
        double sum = 0, lat = 0, lon = 0;
        for (double[] b : beacons) {
            sum += b[2];
            lat += b[0] * b[2];
            lon += b[1] * b[2];
        }
        lat /= sum;
        lon /= sum;
        double spread = 0;
        for (double[] b : beacons) {
            double m = metres(lat, lon, b[0], b[1]);
            spread += m * m * b[2];
        }
        return new double[] {lat, lon, Math.sqrt(spread / sum + radius * radius)};
    }

    /** distance in metres (equirectangular, fine at city scale) */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * 6371000;
    }

    private static String position(double[] at) {
        return "<latitude>" + at[0] + "</latitude><longitude>" + at[1] + "</longitude>";
    }

    /** The nearest place's address for a limited or full lookup, else nothing. */
    private synchronized String streetAddress(double[] at, String lookup) {
        boolean full = "full".equalsIgnoreCase(lookup);
        if (places.isEmpty() || !full && !"limited".equalsIgnoreCase(lookup)) return "";
        Place p = places.get(0);
        for (Place q : places) {
            if (metres(at[0], at[1], q.lat, q.lon) < metres(at[0], at[1], p.lat, p.lon)) p = q;
        }
        StringBuilder sb = new StringBuilder("<street-address>");
        if (full) {
            sb.append(element("street-number", p.streetNumber));
            for (String line : p.addressLines) sb.append(element("address-line", line));
            sb.append(element("county", p.county));
        }
        sb.append(element("city", p.city)).append(element("postal-code", p.postalCode));
        sb.append("<state code=\"").append(p.stateCode).append("\">").append(p.stateName).append("</state>");
        sb.append("<country code=\"").append(p.countryCode).append("\">").append(p.countryName).append("</country>");
        return sb.append("</street-address>").toString();
    }

    // ---- /ip-location ----

    private void ipLocation(HttpExchange exchange) throws Exception {
        Document rq = parse(exchange);
        if (!authorized(rq)) {
            reply(exchange, 403, "<IPLocationRS xmlns=\"" + NS + "\"><error>unknown user</error></IPLocationRS>");
            return;
        }
        String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
        double[] at = addresses.get(ip);
        if (at == null) {
            reply(exchange, 200, "<IPLocationRS xmlns=\"" + NS + "\"><error>Unable to locate IP address "
                    + ip + "</error></IPLocationRS>");
            return;
        }
        reply(exchange, 200, "<IPLocationRS xmlns=\"" + NS + "\" version=\"2.0\"><ip>" + ip + "</ip><location>"
                + position(at) + streetAddress(at, rq.getDocumentElement().getAttribute("street-address-lookup"))
                + "</location></IPLocationRS>");
    }

    // ---- /registration ----

    private void registration(HttpExchange exchange) throws Exception {
        Document rq = parse(exchange);
        if (!authorized(rq)) {
            reply(exchange, 403, "<RegistrationRS xmlns=\"" + NS + "\"><error>unknown user</error></RegistrationRS>");
            return;
        }
        // the new user is the <simple> outside <authentication>
        NodeList simple = rq.getElementsByTagName("simple");
        Element user = (Element) simple.item(simple.getLength() - 1);
        String username = text(user, "username"), realm = text(user, "realm");
        if (simple.getLength() < 2 || username == null || username.isEmpty() || realm == null || realm.isEmpty()) {
            reply(exchange, 200, "<RegistrationRS xmlns=\"" + NS + "\"><error>no new user</error></RegistrationRS>");
            return;
        }
        addUser(username, realm);
        if (usersFile != null) {
            Files.writeString(usersFile.toPath(), "user " + username + " " + realm + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        reply(exchange, 200, "<RegistrationRS xmlns=\"" + NS + "\" version=\"2.0\"/>");
    }

    // ---- /user-location ----

    private void userLocation(HttpExchange exchange) throws Exception {
        Document rq = parse(exchange);
        if (!authorized(rq)) {
            reply(exchange, 403, "<UserLocationRS xmlns=\"" + NS + "\"><error>unknown user</error></UserLocationRS>");
            return;
        }
        Element root = rq.getDocumentElement();
        Element location = first(root, "location");
        double lat = d(text(location, "latitude")), lon = d(text(location, "longitude"));
        NodeList aps = root.getElementsByTagName("access-point");
        for (int i = 0; i < aps.getLength(); i++) {
            addAccessPoint(text((Element) aps.item(i), "mac"), lat, lon);
        }
        NodeList towers = root.getElementsByTagName("cell-tower");
        for (int i = 0; i < towers.getLength(); i++) {
            Element cell = (Element) towers.item(i);
            if (text(cell, "ci") != null) cells.put(cellKey(cell), new double[] {lat, lon});
        }
        reply(exchange, 200, "<UserLocationRS xmlns=\"" + NS + "\" version=\"2.8\"/>");
    }
}
