// Stand-in for the app's XML web API server, which can't be had here. It serves the XML files in
// stubs/data (override with -Dstub.data=DIR) by real lookup, plus a small in-memory login flow.
// JDK only: com.sun.net.httpserver and javax.xml DOM. Bound to 127.0.0.1; default port 8437.
package io.univercity.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.*;
import org.xml.sax.InputSource;

/**
 * Date placeholders in the data files are replaced once, relative to the moment the server starts,
 * in the JVM's default time zone:
 * <ul>
 * <li>{@code {{day+N}}} / {@code {{day-N}}}: the date N days away, yyyy-MM-dd;</li>
 * <li>{@code {{day+N HH:mm}}}: that date at HH:mm, ISO-8601 with offset (2016-08-24T10:00:00+02:00);</li>
 * <li>{@code {{now}}}, {@code {{now+Nm}}}, {@code {{now-Nh}}}: start time (whole minute) plus or
 * minus N minutes or hours, ISO-8601 with offset.</li>
 * </ul>
 */
public class StubApiServer {
    public static final int DEFAULT_PORT = 8437;
    public static final String TOKEN_HEADER = "Univercity-Access-Token";
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final Pattern PLACEHOLDER =
            Pattern.compile("\\{\\{(?:day([+-]\\d+)(?: (\\d\\d):(\\d\\d))?|now(?:([+-]\\d+)([mh]))?)}}");

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Document> data = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();   // user id -> confirmation code
    private final Map<String, String> tokens = new HashMap<>();  // access token -> user id
    private final List<String> deviceTokens = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private StubApiServer(int port, File dir) throws IOException {
        ZonedDateTime start = ZonedDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        for (String name : new String[]{"updates", "information_items", "locations", "programs",
                "search", "app_groups", "app_users", "scannables"}) {
            String text = new String(Files.readAllBytes(new File(dir, name + ".xml").toPath()),
                    StandardCharsets.UTF_8);
            data.put(name, parse(substitute(text, start)));
        }
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-api");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free one) with freshly loaded data. */
    public static StubApiServer start(int port) throws IOException {
        return new StubApiServer(port, new File(System.getProperty("stub.data", "stubs/data")));
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** The confirmation code last handed out for the user matching query (e-mail or phone). */
    public synchronized String lastCode(String query) {
        Element user = findUser(query);
        return user == null ? null : codes.get(text(user, "Identifier"));
    }

    public synchronized List<String> deviceTokens() {
        return new ArrayList<>(deviceTokens);
    }

    public static void main(String[] args) throws IOException {
        StubApiServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("[stub] API server running at " + stub.url() + "/  (Ctrl-C stops it)");
    }

    // ---- placeholders -------------------------------------------------------------------------

    static String substitute(String text, ZonedDateTime start) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String value;
            if (m.group(1) != null) {
                ZonedDateTime day = start.plusDays(Long.parseLong(m.group(1)));
                value = m.group(2) == null ? DAY.format(day) : ISO.format(day.toLocalDate()
                        .atTime(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)))
                        .atZone(start.getZone()));
            } else {
                long n = m.group(4) == null ? 0 : Long.parseLong(m.group(4));
                value = ISO.format(start.plus(n, "h".equals(m.group(5)) ? ChronoUnit.HOURS : ChronoUnit.MINUTES));
            }
            m.appendReplacement(out, value);
        }
        m.appendTail(out);
        int bad = out.indexOf("{{");
        if (bad >= 0) {
            throw new IllegalArgumentException("Unknown placeholder near: " + out.substring(bad, Math.min(out.length(), bad + 30)));
        }
        return out.toString();
    }

    // ---- HTTP ---------------------------------------------------------------------------------

    private static final class Answer {
        final int status;
        final String body;

        Answer(int status, String xml) {
            this.status = status;
            this.body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml.trim() + "\n";
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        String method = exchange.getRequestMethod();
        try {
            Map<String, String> params = new HashMap<>();
            String uri = exchange.getRequestURI().toString();
            parseForm(uri.contains("?") ? uri.substring(uri.indexOf('?') + 1) : null, params);
            parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
            // From the raw text: java.net.URI reads "//api/v1/..." (a by-url GET of "/api/...") as a host.
            String raw = uri.replaceFirst("[?#].*", "");
            String path = URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8").replaceAll("/{2,}", "/");
            synchronized (this) {
                answer = route(method, path, params, exchange.getRequestHeaders().getFirst(TOKEN_HEADER));
            }
        } catch (Exception e) {
            answer = error(500, "Stub server failure: " + e);
        }
        System.out.println("[stub] " + method + " " + exchange.getRequestURI() + " -> " + answer.status);
        byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        exchange.sendResponseHeaders(answer.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // Routes on a key made of the method and the path after /api/v1/ without ".xml", with the
    // identifier (and a program's day) as "*": "GET updates/*", "PUT app_users/*/location".
    private Answer route(String method, String path, Map<String, String> params, String token) throws Exception {
        String[] seg = path.replaceFirst("^/api/v1/", "").replaceFirst("\\.xml$", "").split("/");
        String what = seg[0], id = seg.length > 1 ? seg[1] : null;
        String key = method + " " + what + (seg.length > 1 ? "/" + (what.matches("auth|search") ? id : "*") : "")
                + (seg.length > 2 ? "/" + (what.equals("programs") ? "*" : seg[2]) : "");
        if (!path.startsWith("/api/v1/") || seg.length > 3) key = "none";
        if (what.matches("app_groups|app_users|devices|scannables") && !tokens.containsKey(token)) {
            return error(401, "A valid " + TOKEN_HEADER + " header is required");
        }
        switch (key) {
            case "GET updates": case "GET information_items": case "GET locations": case "GET programs":
                return ok(data.get(what).getDocumentElement());
            case "GET search/flat": return ok(data.get("search").getDocumentElement());
            case "GET updates/*": return found(data.get(what), "Update", id);
            case "GET information_items/*": return found(data.get(what), "InformationItem", id);
            case "GET locations/*": return found(data.get(what), "Location", id);
            case "GET programs/*": return found(data.get(what), "Program", id);
            case "GET programs/*/*": return day(id, seg[2]);
            case "GET program_items/*": return found(data.get("programs"), "ProgramItem", id);
            case "POST auth/register": return register(params.get("query"));
            case "PUT auth/confirm": return confirm(params.get("query"), params.get("token"));
            case "GET app_groups/*": return group(id, false);
            case "GET app_groups/*/score": return group(id, true);
            case "GET app_users/*": return found(data.get(what), "AppUser", id);
            case "PUT app_users/*/location": return location(id, params.get("latitude"), params.get("longitude"));
            case "PUT devices": return device(params.get("token"));
            case "GET scannables/*": return found(data.get(what), "Scannable", id);
            default: return error(404, "No route for " + method + " " + path);
        }
    }

    /** The DayProgram of program id whose Day is day. */
    private Answer day(String id, String day) throws Exception {
        Element program = find(data.get("programs"), "Program", id);
        for (Element dayProgram : program == null ? new ArrayList<Element>() : elements(program, "DayProgram")) {
            if (day.equals(text(dayProgram, "Day"))) return ok(dayProgram);
        }
        return error(404, "No day " + day + " in program " + id);
    }

    // ---- login, group, user, devices ------------------------------------------------------------

    private Answer register(String query) {
        Element user = findUser(query);
        if (user == null) return error(404, "No user known as " + query);
        String id = text(user, "Identifier"), code = String.format("%06d", random.nextInt(1000000));
        codes.put(id, code);
        // The code is only printed to the console and kept in memory until confirm uses it,
        // although the answer below says it was sent; tests read it through lastCode.
        System.out.println("[stub] code for " + id + " (" + query + "): " + code);
        return new Answer(200, "<Success><Message>A confirmation code was sent to " + escape(query) + "</Message></Success>");
    }

    private Answer confirm(String query, String code) {
        Element user = findUser(query);
        if (user == null) return error(404, "No user known as " + query);
        String id = text(user, "Identifier");
        if (code == null || !code.trim().equals(codes.get(id))) return error(403, "Wrong confirmation code");
        codes.remove(id);
        String accessToken = String.format("%032x", new BigInteger(128, random));
        tokens.put(accessToken, id);
        return new Answer(200, "<AppUser><Identifier>" + escape(id)
                + "</Identifier><GroupIdentifier>" + escape(text(user, "GroupIdentifier"))
                + "</GroupIdentifier><AccessToken>" + accessToken + "</AccessToken></AppUser>");
    }

    /** The group with Leaders, Members and Locations taken from app_users (Score only for score.xml). */
    private Answer group(String id, boolean withScore) throws Exception {
        Element stored = find(data.get("app_groups"), "AppGroup", id);
        if (stored == null) return error(404, "No app_groups item " + id);
        Document doc = stored.getOwnerDocument();
        Element group = (Element) stored.cloneNode(true);
        for (Element score : elements(group, "Score")) {
            if (!withScore) group.removeChild(score);
        }
        Element leaders = doc.createElement("Leaders"), members = doc.createElement("Members");
        Element locations = doc.createElement("Locations");
        for (Element user : elements(data.get("app_users").getDocumentElement(), "AppUser")) {
            if (!id.equals(text(user, "GroupIdentifier"))) continue;
            boolean leader = "true".equals(text(user, "IsLeader"));
            Element copy = (Element) doc.renameNode(doc.importNode(user, true), null, leader ? "Leader" : "Member");
            (leader ? leaders : members).appendChild(copy);
            for (Element location : elements(user, "Location")) locations.appendChild(doc.importNode(location, true));
        }
        for (Element list : new Element[]{leaders, members, locations}) {
            if (list.hasChildNodes()) group.appendChild(list);  // the lists are declared empty = false
        }
        return ok(group);
    }

    private Answer location(String id, String latitude, String longitude) {
        Element user = find(data.get("app_users"), "AppUser", id);
        if (user == null) return error(404, "No app_users item " + id);
        double lat, lon;
        try {
            lat = Double.parseDouble(latitude);
            lon = Double.parseDouble(longitude);
        } catch (RuntimeException e) {
            return error(400, "latitude and longitude must be numbers");
        }
        for (Element old : elements(user, "Location")) user.removeChild(old);
        String now = ISO.format(ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS));
        Element location = user.getOwnerDocument().createElement("Location");
        String[] fields = {"Latitude", Double.toString(lat), "Longitude", Double.toString(lon), "UserIdentifier", id,
                "GroupIdentifier", text(user, "GroupIdentifier"), "CreatedAt", now, "UpdatedAt", now};
        for (int i = 0; i < fields.length; i += 2) {
            location.appendChild(user.getOwnerDocument().createElement(fields[i])).setTextContent(fields[i + 1]);
        }
        user.appendChild(location);
        return new Answer(200, "<Success>location stored</Success>");
    }

    private Answer device(String deviceToken) {
        if (deviceToken == null || deviceToken.isEmpty()) return error(400, "Form field token is required");
        if (!deviceTokens.contains(deviceToken)) deviceTokens.add(deviceToken);
        return new Answer(200, "<Success>device registered</Success>");
    }

    private Element findUser(String query) {
        if (query == null || query.trim().isEmpty()) return null;
        String q = query.trim(), digits = q.replaceAll("[^0-9]", "");
        for (Element user : elements(data.get("app_users").getDocumentElement(), "AppUser")) {
            String phone = text(user, "Phone").replaceAll("[^0-9]", "");
            if (q.equalsIgnoreCase(text(user, "Email")) || (!digits.isEmpty() && digits.equals(phone))) return user;
        }
        return null;
    }

    // ---- XML ----------------------------------------------------------------------------------

    private static Answer found(Document doc, String tag, String id) throws Exception {
        Element e = find(doc, tag, id);
        return e == null ? error(404, "No " + tag + " with identifier " + id) : ok(e);
    }

    private static Element find(Document doc, String tag, String id) {
        for (Element e : elements(doc.getDocumentElement(), tag)) {
            if (id != null && id.equals(text(e, "Identifier"))) return e;
        }
        return null;
    }

    /** Descendants named tag (the element itself excluded). */
    private static List<Element> elements(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
        return list;
    }

    /** Text of the first direct child named tag, "" when absent. */
    private static String text(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getNodeName())) return n.getTextContent().trim();
        }
        return "";
    }

    private static Answer ok(Element element) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        StringWriter out = new StringWriter();
        t.transform(new DOMSource(element), new StreamResult(out));
        return new Answer(200, out.toString());
    }

    /** The body the app reads as ErrorMessage: root "error" written in CamelCaseStyle. */
    private static Answer error(int status, String message) {
        return new Answer(status, "<Error><Message>" + escape(message) + "</Message><Status>" + status + "</Status></Error>");
    }

    private static Document parse(String xml) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setCoalescing(true);  // CDATA in the files is sent as escaped text
            f.setIgnoringComments(true);
            f.setExpandEntityReferences(false);
            Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            stripWhitespace(doc.getDocumentElement());
            return doc;
        } catch (Exception e) {
            throw new IOException("Bad stub data: " + e.getMessage(), e);
        }
    }

    /** Drops the indentation between elements, so answers can be indented afresh. */
    private static void stripWhitespace(Element element) {
        boolean hasElements = element.getElementsByTagName("*").getLength() > 0;
        for (Node n = element.getFirstChild(), next; n != null; n = next) {
            next = n.getNextSibling();
            if (n instanceof Element) {
                stripWhitespace((Element) n);
            } else if (hasElements && n.getNodeType() == Node.TEXT_NODE && n.getTextContent().trim().isEmpty()) {
                element.removeChild(n);
            }
        }
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
