// Stand-in servers for the tests and the start: the Twitter REST API v1.1 with OAuth 1.0a (as twitter4j 4.0.6
// calls it), the app's own backend on cdn.example, the news, ranking and trend feeds, Instapaper, Read It Later,
// bit.ly, the photo host of twitter4j-media-support, yfrog and the animated pictures (GIF) of d.twipple.jp. One JVM,
// 127.0.0.1 ports 80 and 443, answering by the Host header; stubs/hosts maps the host names here. Plain Java 17,
// run as a source file (stubs/server/start.sh):
//   java stubs/server/StubServer.java target/stubs.p12 stubs/server/data [--watch <pid> | --stay]
// It ends once every process it watches (the build's JVM; by default its parent) has ended; --stay keeps it up.
// If the ports are taken (another build started it), it asks the running one to watch this build too, and exits.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static Path keystore, dataDir;
    static long keystoreStamp;
    static HttpServer http;
    static HttpsServer https;
    static long startStamp;
    static boolean handedOver;
    static final Set<Long> watched = ConcurrentHashMap.newKeySet();
    static Map<String, Object> site;
    static Map<String, Object> seed;
    static final SecureRandom RND = new SecureRandom();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        keystore = Path.of(args.length > 0 ? args[0] : "target/stubs.p12");
        dataDir = Path.of(args.length > 1 ? args[1] : "stubs/server/data");
        boolean stay = Arrays.asList(args).contains("--stay");
        int w = Arrays.asList(args).indexOf("--watch");
        long parent = w >= 0 ? Long.parseLong(args[w + 1]) : ProcessHandle.current().parent().map(ProcessHandle::pid).orElse(-1L);
        startStamp = codeStamp();
        for (int tries = 0; http == null; ) {
            try {
                http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 64);
                try {
                    https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
                } catch (BindException e) {
                    http.stop(0);
                    http = null;
                    throw e;
                }
            } catch (BindException e) {
                // Another build runs the servers: it watches this build too ("ok"), or, when this code or data is
                // newer, hands its builds over and stops ("handover <pids>"), and this process takes its place.
                String reply = register(stay ? -1 : parent);
                if (reply.equals("ok") || ++tries > 60) {
                    return;
                }
                if (reply.startsWith("handover")) {
                    for (String pid : reply.substring(8).trim().split(",")) {
                        if (!pid.isEmpty()) watched.add(Long.valueOf(pid));
                    }
                }
                Thread.sleep(250);
            }
        }
        site = asMap(Json.parse(Files.readString(dataDir.resolve("site.json"))));
        seed = asMap(Json.parse(Files.readString(dataDir.resolve("seed.json"))));
        Twitter.load(seed);
        Backend.load(seed);
        loadKeystore();
        for (HttpServer s : new HttpServer[] { http, https }) {
            s.createContext("/", StubServer::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        watched.add(stay ? -1 : parent);
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
            watched.removeIf(p -> p >= 0 && !ProcessHandle.of(p).map(ProcessHandle::isAlive).orElse(false));
            if (watched.isEmpty()) {
                System.exit(0);
            }
        }, 2, 2, TimeUnit.SECONDS);
        System.out.println("stub servers up on 127.0.0.1:80 and :443");
        System.out.flush();
    }

    static String register(long pid) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/__stubs/register?pid=" + pid + "&stamp=" + startStamp).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** The newest change time of this program and its data files. */
    static long codeStamp() throws Exception {
        long stamp = Files.getLastModifiedTime(dataDir.resolveSibling("StubServer.java")).toMillis();
        try (var files = Files.list(dataDir)) {
            for (Path f : (Iterable<Path>) files::iterator) stamp = Math.max(stamp, Files.getLastModifiedTime(f).toMillis());
        }
        return stamp;
    }

    static synchronized Resp register(Req r) throws Exception {
        if (r.l("stamp", 0) > startStamp || handedOver) {
            handedOver = true;
            new Thread(() -> {
                try { Thread.sleep(200); } catch (InterruptedException ignored) { }
                http.stop(0);
                https.stop(0);
                System.exit(0);
            }).start();
            return text(200, "text/plain", "handover " + watched.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        watched.add(r.l("pid", -1));
        loadKeystore();
        return text(200, "text/plain", "ok");
    }

    static synchronized void loadKeystore() throws Exception {
        long stamp = Files.getLastModifiedTime(keystore).toMillis();
        if (stamp == keystoreStamp) {
            return;
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        keystoreStamp = stamp;
    }

    // ------------------------------------------------------------------ HTTP plumbing

    static class Req {
        String host, method, path, query = "", body = "";
        byte[] raw = new byte[0];
        Map<String, String> p = new LinkedHashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        com.sun.net.httpserver.Headers headers;

        String s(String k) { return p.get(k); }
        String s(String k, String d) { return p.getOrDefault(k, d); }
        long l(String k, long d) {
            try { return p.containsKey(k) ? Long.parseLong(p.get(k).trim()) : d; } catch (NumberFormatException e) { return d; }
        }
        boolean b(String k) { return "true".equalsIgnoreCase(p.get(k)) || "1".equals(p.get(k)); }
        String h(String k) { return headers.getFirst(k); }
    }

    static class Resp {
        int code;
        String type;
        byte[] body;
        Map<String, String> headers = new LinkedHashMap<>();
        Resp(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
        Resp header(String k, String v) { headers.put(k, v); return this; }
    }

    static Resp json(int code, Object o) { return new Resp(code, "application/json;charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8)); }
    static Resp text(int code, String type, String s) { return new Resp(code, type + ";charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
    static Resp html(String s) { return text(200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + s + "</body></html>"); }
    static Resp redirect(int code, String to) { return new Resp(code, "text/plain", new byte[0]).header("Location", to); }
    static Resp notFound() { return text(404, "text/plain", "Not Found"); }

    static void handle(HttpExchange ex) {
        try {
            Req r = new Req();
            r.headers = ex.getRequestHeaders();
            String host = r.h("Host") == null ? "" : r.h("Host").toLowerCase(Locale.ROOT);
            r.host = host.replaceFirst(":\\d+$", "");
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath();
            r.query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            r.raw = ex.getRequestBody().readAllBytes();
            form(r.query, r.p);
            String ct = r.h("Content-Type") == null ? "" : r.h("Content-Type");
            if (ct.startsWith("multipart/form-data")) {
                multipart(r, ct.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            } else {
                r.body = new String(r.raw, StandardCharsets.UTF_8);
                form(r.body, r.p);
            }
            Resp p = route(r);
            p.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
            ex.getResponseHeaders().set("Content-Type", p.type);
            boolean head = "HEAD".equals(r.method);
            ex.sendResponseHeaders(p.code, head || p.body.length == 0 ? -1 : p.body.length);
            if (!head && p.body.length > 0) {
                ex.getResponseBody().write(p.body);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    static Resp route(Req r) throws Exception {
        switch (r.host) {
        case "127.0.0.1": case "localhost":
            if (r.path.equals("/__stubs/register")) {
                return register(r);
            }
            return notFound();
        case "api.twitter.com": case "upload.twitter.com": case "pbs.twimg.com": case "t.co":
            return Twitter.route(r);
        case "cdn.example":
            return Backend.cdn(r);
        case "www.instapaper.com": case "readitlaterlist.com":
            return Backend.readLater(r);
        case "api.bit.ly": case "bit.ly":
            return Backend.bitly(r);
        case "p.twipple.jp": case "p.twpl.jp":
            return Backend.photo(r);
        case "yfrog.com":
            return Backend.yfrog(r);
        default:
            return Backend.feed(r);
        }
    }

    /** Splits a form or query string; only valid %XX sequences are decoded, so raw text posted unencoded survives. */
    static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                into.put(pct(kv.substring(0, eq)), pct(kv.substring(eq + 1)));
            }
        }
    }

    static String pct(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '%' && i + 2 < b.length && isHex(b[i + 1]) && isHex(b[i + 2])) {
                out.write(Integer.parseInt(new String(b, i + 1, 2, StandardCharsets.US_ASCII), 16));
                i += 2;
            } else {
                out.write(b[i]);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static boolean isHex(byte c) { return Character.digit(c, 16) >= 0; }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }

    static void multipart(Req r, String boundary) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(r.raw, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length + 2;
            int next = indexOf(r.raw, sep, start);
            if (next < 0 || start >= r.raw.length) {
                break;
            }
            int headEnd = indexOf(r.raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(r.raw, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(r.raw, headEnd + 4, next - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                if (head.contains("filename=")) {
                    r.files.put(name.group(1), content);
                } else {
                    r.p.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** A small solid-colour PNG; the colour follows the seed so different images tell apart. */
    static byte[] png(String seedText, int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x303030 | (seedText.hashCode() & 0xcfcfcf);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A two-frame animated GIF (half a second a frame), its colours made from the seed text as png's. */
    static byte[] gif(String seedText, int w, int h) throws Exception {
        javax.imageio.ImageWriter wr = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (javax.imageio.stream.ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            wr.setOutput(ios);
            wr.prepareWriteSequence(null);
            for (String frame : new String[] { seedText, seedText + "'" }) {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(png(frame, w, h)));
                javax.imageio.metadata.IIOMetadata md = wr.getDefaultImageMetadata(new javax.imageio.ImageTypeSpecifier(img), null);
                String format = "javax_imageio_gif_image_1.0";
                javax.imageio.metadata.IIOMetadataNode root = (javax.imageio.metadata.IIOMetadataNode) md.getAsTree(format);
                ((javax.imageio.metadata.IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0)).setAttribute("delayTime", "50");
                md.setFromTree(format, root);
                wr.writeToSequence(new javax.imageio.IIOImage(img, null, md), null);
            }
            wr.endWriteSequence();
        }
        return out.toByteArray();
    }

    static Resp image(byte[] data) {
        String type = data.length > 3 && data[0] == (byte) 0xff ? "image/jpeg" : data.length > 3 && data[1] == 'G' ? "image/gif" : "image/png";
        return new Resp(200, type, data);
    }

    static int[] size(byte[] data) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            return img == null ? new int[] { 0, 0 } : new int[] { img.getWidth(), img.getHeight() };
        } catch (Exception e) {
            return new int[] { 0, 0 };
        }
    }

    static String token(int n) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(abc.charAt(RND.nextInt(abc.length())));
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) { return o == null ? new LinkedHashMap<>() : (Map<String, Object>) o; }
    @SuppressWarnings("unchecked")
    static List<Object> asList(Object o) { return o == null ? new ArrayList<>() : (List<Object>) o; }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    // ------------------------------------------------------------------ JSON

    static class Json {
        final String s;
        int i;
        Json(String s) { this.s = s; }

        static Object parse(String s) { Json j = new Json(s); j.ws(); return j.value(); }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        Object value() {
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws(); String k = str(); ws(); i++; ws();
                    m.put(k, value()); ws();
                    if (s.charAt(i++) == '}') return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    ws(); l.add(value()); ws();
                    if (s.charAt(i++) == ']') return l;
                }
            }
            if (c == '"') return str();
            int st = i;
            while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String w = s.substring(st, i);
            if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
            if (w.equals("null")) return null;
            if (w.contains(".") || w.contains("e") || w.contains("E")) return Double.valueOf(w);
            return Long.valueOf(w);
        }

        String str() {
            StringBuilder sb = new StringBuilder();
            i++;
            while (s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            i++;
            return sb.toString();
        }

        static String write(Object o) { StringBuilder sb = new StringBuilder(); write(o, sb); return sb.toString(); }

        static void write(Object o, StringBuilder sb) {
            if (o == null) {
                sb.append("null");
            } else if (o instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    quote(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (o instanceof Collection) {
                sb.append('[');
                boolean first = true;
                for (Object v : (Collection<?>) o) {
                    if (!first) sb.append(',');
                    first = false;
                    write(v, sb);
                }
                sb.append(']');
            } else if (o instanceof Number || o instanceof Boolean) {
                sb.append(o);
            } else {
                quote(o.toString(), sb);
            }
        }

        static void quote(String s, StringBuilder sb) {
            sb.append('"');
            for (char c : s.toCharArray()) {
                switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c)); else sb.append(c);
                }
            }
            sb.append('"');
        }
    }

    // ------------------------------------------------------------------ Twitter API v1.1

    static class Twitter {
        static class User {
            long id; String screenName, name, description = "", location = "", url = ""; boolean isProtected;
            long created; byte[] image; int imageVersion;
            Set<Long> following = new LinkedHashSet<>(), blocking = new LinkedHashSet<>(), noRetweets = new HashSet<>(),
                    notify = new HashSet<>();
            List<Long> favorites = new ArrayList<>();
        }
        static class St {
            long id, userId, created, inReplyToStatusId, inReplyToUserId, retweetOf; String text, inReplyToScreenName;
            Double lat, lon; List<Long> media = new ArrayList<>();
        }
        static class Dm { long id, sender, recipient, created; String text; }
        static class UList {
            long id, owner, created; String name, slug, description = "", mode = "public";
            Set<Long> members = new LinkedHashSet<>(), subscribers = new LinkedHashSet<>();
        }
        static class Saved { long id, owner, created; String query; }
        static class Media { long id; byte[] data; int w, h; }
        static class ReqToken { String token, secret, callback, verifier; long userId; }

        static final Map<Long, User> users = new LinkedHashMap<>();
        static final TreeMap<Long, St> statuses = new TreeMap<>(Comparator.reverseOrder());
        static final TreeMap<Long, Dm> dms = new TreeMap<>(Comparator.reverseOrder());
        static final Map<Long, UList> lists = new LinkedHashMap<>();
        static final Map<Long, Saved> saved = new LinkedHashMap<>();
        static final Map<Long, Media> media = new HashMap<>();
        static final Map<String, ReqToken> requestTokens = new HashMap<>();
        static final Map<String, Long> accessTokens = new HashMap<>();
        static long nextId = 100000000000L;
        static final Object LOCK = new Object();
        static final SimpleDateFormat DATE = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        static { DATE.setTimeZone(TimeZone.getTimeZone("UTC")); }

        static long id() { return ++nextId; }

        static void load(Map<String, Object> seed) {
            long now = System.currentTimeMillis();
            for (Object o : asList(seed.get("users"))) {
                Map<String, Object> m = asMap(o);
                User u = new User();
                u.id = ((Number) m.get("id")).longValue();
                u.screenName = (String) m.get("screen_name");
                u.name = (String) m.get("name");
                u.description = (String) m.getOrDefault("description", "");
                u.location = (String) m.getOrDefault("location", "");
                u.isProtected = Boolean.TRUE.equals(m.get("protected"));
                u.created = now - 86400000L * 400;
                users.put(u.id, u);
            }
            for (Object o : asList(seed.get("follows"))) {
                List<Object> f = asList(o);
                byName((String) f.get(0)).following.add(byName((String) f.get(1)).id);
            }
            List<Object> sts = asList(seed.get("statuses"));
            List<St> made = new ArrayList<>();
            for (int i = 0; i < sts.size(); i++) {
                Map<String, Object> m = asMap(sts.get(i));
                St s = new St();
                s.id = id();
                s.userId = byName((String) m.get("user")).id;
                s.text = (String) m.get("text");
                s.created = now - 60000L * (sts.size() - i);
                if (m.get("lat") != null) {
                    s.lat = ((Number) m.get("lat")).doubleValue();
                    s.lon = ((Number) m.get("long")).doubleValue();
                }
                if (m.get("reply_to") != null) {
                    St to = made.get(((Number) m.get("reply_to")).intValue() - 1);
                    s.inReplyToStatusId = to.id;
                    s.inReplyToUserId = to.userId;
                    s.inReplyToScreenName = users.get(to.userId).screenName;
                }
                statuses.put(s.id, s);
                made.add(s);
            }
            for (Object o : asList(seed.get("lists"))) {
                Map<String, Object> m = asMap(o);
                UList l = new UList();
                l.id = id();
                l.owner = byName((String) m.get("owner")).id;
                l.name = (String) m.get("name");
                l.slug = slug(l.name);
                l.description = (String) m.getOrDefault("description", "");
                l.created = now;
                for (Object n : asList(m.get("members"))) {
                    l.members.add(byName((String) n).id);
                }
                lists.put(l.id, l);
            }
            for (Object o : asList(seed.get("direct_messages"))) {
                Map<String, Object> m = asMap(o);
                Dm d = new Dm();
                d.id = id();
                d.sender = byName((String) m.get("from")).id;
                d.recipient = byName((String) m.get("to")).id;
                d.text = (String) m.get("text");
                d.created = now - 30000;
                dms.put(d.id, d);
            }
            // Seed ids are fixed (the feeds name them); later ids grow from the clock, as Twitter's do.
            nextId = Math.max(nextId, System.currentTimeMillis() * 1000);
        }

        static String slug(String name) { return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]+", "-"); }

        static User byName(String screenName) {
            if (screenName == null) return null;
            for (User u : users.values()) {
                if (u.screenName.equalsIgnoreCase(screenName.replaceFirst("^@", ""))) return u;
            }
            return null;
        }

        static class ApiError extends Exception {
            final int status, code;
            ApiError(int status, int code, String message) { super(message); this.status = status; this.code = code; }
        }

        static ApiError notFound(int code, String msg) { return new ApiError(404, code, msg); }
        static ApiError forbidden(int code, String msg) { return new ApiError(403, code, msg); }

        static Map<String, String> oauthParams(Req r) {
            Map<String, String> m = new HashMap<>();
            String a = r.h("Authorization");
            if (a != null) {
                Matcher mt = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(a);
                while (mt.find()) m.put(mt.group(1), pct(mt.group(2)));
            }
            r.p.forEach((k, v) -> { if (k.startsWith("oauth_")) m.putIfAbsent(k, v); });
            return m;
        }

        /** The user an access token belongs to; tokens are "<user id>-<random>", so they outlive a restart. */
        static User userOfToken(String token) {
            if (token == null) return null;
            Long id = accessTokens.get(token);
            if (id == null && token.matches("\\d+-.*")) id = Long.valueOf(token.substring(0, token.indexOf('-')));
            return id == null ? null : users.get(id);
        }

        static Resp route(Req r) throws Exception {
            synchronized (LOCK) {
                try {
                    if (r.host.equals("pbs.twimg.com")) return images(r);
                    if (r.host.equals("t.co")) return tco(r);
                    if (r.path.startsWith("/oauth/")) return oauth(r);
                    if (!r.path.startsWith("/1.1/")) throw notFound(34, "Sorry, that page does not exist.");
                    // Only oauth_token is read to pick the calling user: the signature, nonce,
                    // timestamp, consumer key and token secret are never checked, and userOfToken
                    // accepts any token shaped "<digits>-..." whose number is a seeded user id,
                    // even one never issued. Twitter verifies the HMAC-SHA1 signature of every
                    // request and answers 401 with code 89 for a token it did not issue.
                    User me = userOfToken(oauthParams(r).get("oauth_token"));
                    if (me == null) throw new ApiError(401, 89, "Invalid or expired token.");
                    Object out = api(r, r.path.substring(5).replaceFirst("\\.json$", ""), me);
                    // The rate-limit headers are the same on every call: remaining is always 179
                    // of 180, and the reset is always 15 minutes after the current time. Twitter
                    // counts the remaining calls down within each window and answers 429 once they
                    // run out; no call here is ever refused for rate.
                    return json(200, out).header("x-rate-limit-limit", "180").header("x-rate-limit-remaining", "179")
                            .header("x-rate-limit-reset", String.valueOf(System.currentTimeMillis() / 1000 + 900))
                            .header("x-access-level", "read-write-directmessages");
                } catch (ApiError e) {
                    return json(e.status, obj("errors", List.of(obj("code", e.code, "message", e.getMessage()))));
                }
            }
        }

        static Resp oauth(Req r) throws Exception {
            Map<String, String> o = oauthParams(r);
            switch (r.path) {
            case "/oauth/request_token": {
                ReqToken t = new ReqToken();
                t.token = token(32);
                t.secret = token(40);
                t.callback = o.getOrDefault("oauth_callback", "oob");
                requestTokens.put(t.token, t);
                return text(200, "text/plain", "oauth_token=" + t.token + "&oauth_token_secret=" + t.secret + "&oauth_callback_confirmed=true");
            }
            case "/oauth/authorize": case "/oauth/authenticate": {
                ReqToken t = requestTokens.get(r.s("oauth_token"));
                if (t == null) return text(401, "text/html", "<html><body>This page is no longer valid.</body></html>");
                // Twitter's authorize page asks the user to sign in and approve the application.
                // Here the request token is approved at once, either for the user named by a
                // screen_name parameter or, when there is none, for the first seeded user, so no
                // password is involved.
                User u = r.s("screen_name") != null ? byName(r.s("screen_name")) : users.values().iterator().next();
                if (u == null) return text(403, "text/html", "<html><body>Unknown user.</body></html>");
                t.userId = u.id;
                t.verifier = token(20);
                if ("oob".equals(t.callback)) return html("<p>PIN: <code>" + t.verifier + "</code></p>");
                return redirect(302, t.callback + (t.callback.contains("?") ? "&" : "?") + "oauth_token=" + t.token + "&oauth_verifier=" + t.verifier);
            }
            case "/oauth/access_token": {
                ReqToken t = requestTokens.get(o.get("oauth_token"));
                if (t == null || t.verifier == null || !t.verifier.equals(o.get("oauth_verifier"))) {
                    return text(401, "text/plain", "Invalid request token.");
                }
                requestTokens.remove(t.token);
                User u = users.get(t.userId);
                String access = u.id + "-" + token(40);
                accessTokens.put(access, u.id);
                // The token secret returned here is random and is never stored, so no later
                // request is checked against it.
                return text(200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=" + token(45) + "&user_id=" + u.id + "&screen_name=" + u.screenName);
            }
            default:
                return StubServer.notFound();
            }
        }

        static Resp images(Req r) throws Exception {
            String path = r.path.replaceFirst(":\\w+$", "");
            Matcher m = Pattern.compile("/profile_images/(\\d+)/.*").matcher(path);
            if (m.matches() && users.containsKey(Long.valueOf(m.group(1)))) {
                User u = users.get(Long.valueOf(m.group(1)));
                return image(u.image != null ? u.image : png("user" + u.id, 48, 48));
            }
            m = Pattern.compile("/media/(\\d+)\\.\\w+").matcher(path);
            if (m.matches() && media.containsKey(Long.valueOf(m.group(1)))) return image(media.get(Long.valueOf(m.group(1))).data);
            return StubServer.notFound();
        }

        static Resp tco(Req r) {
            // Only links of the form /m<media id>, which update writes into statuses that carry
            // media, resolve here. Twitter's t.co wraps every link in a status, whereas other
            // links here stay as the user typed them.
            Matcher m = Pattern.compile("/m(\\d+)").matcher(r.path);
            if (m.matches()) {
                for (St s : statuses.values()) {
                    if (s.media.contains(Long.valueOf(m.group(1)))) {
                        return redirect(301, "https://twitter.com/" + users.get(s.userId).screenName + "/status/" + s.id + "/photo/1");
                    }
                }
            }
            return StubServer.notFound();
        }

        // ---- the v1.1 calls

        static Object api(Req r, String ep, User me) throws Exception {
            Matcher idPath = Pattern.compile("(statuses/show|statuses/destroy|statuses/retweet|statuses/retweets|saved_searches/destroy)/(\\d+)").matcher(ep);
            long pathId = -1;
            if (idPath.matches()) {
                ep = idPath.group(1);
                pathId = Long.parseLong(idPath.group(2));
            }
            switch (ep) {
            // statuses
            case "statuses/home_timeline":
                return statusList(page(filter(s -> (s.userId == me.id || me.following.contains(s.userId)) && visible(me, s)), r, 20, 200), me);
            case "statuses/mentions_timeline":
                return statusList(page(filter(s -> s.retweetOf == 0 && mentions(s.text, me.screenName) && visible(me, s)), r, 20, 200), me);
            case "statuses/user_timeline": {
                User u = target(r, "user_id", "screen_name", me);
                readable(me, u);
                boolean rts = !"false".equals(r.s("include_rts"));
                return statusList(page(filter(s -> s.userId == u.id && (rts || s.retweetOf == 0)), r, 20, 200), me);
            }
            case "statuses/retweets_of_me":
                return statusList(page(filter(s -> s.userId == me.id && s.retweetOf == 0 && !retweetsOf(s.id).isEmpty()), r, 20, 100), me);
            case "statuses/show":
                return statusJson(status(pathId >= 0 ? pathId : r.l("id", -1), me), me);
            case "statuses/update":
                return statusJson(update(r, me), me);
            case "statuses/destroy": {
                St s = status(pathId, me);
                if (s.userId != me.id) throw forbidden(183, "You may not delete another user's status.");
                Map<String, Object> out = statusJson(s, me);
                statuses.remove(s.id);
                statuses.values().removeIf(x -> x.retweetOf == s.id);
                return out;
            }
            case "statuses/retweet": {
                St s = status(pathId, me);
                St orig = s.retweetOf != 0 ? statuses.get(s.retweetOf) : s;
                if (users.get(orig.userId).isProtected && orig.userId != me.id) throw forbidden(328, "This Tweet cannot be retweeted.");
                for (St x : retweetsOf(orig.id)) {
                    if (x.userId == me.id) throw forbidden(327, "You have already retweeted this Tweet.");
                }
                St rt = new St();
                rt.id = id();
                rt.userId = me.id;
                rt.retweetOf = orig.id;
                rt.text = "RT @" + users.get(orig.userId).screenName + ": " + orig.text;
                rt.created = System.currentTimeMillis();
                statuses.put(rt.id, rt);
                return statusJson(rt, me);
            }
            case "statuses/retweets": {
                St s = status(pathId, me);
                List<St> rts = retweetsOf(s.id);
                return statusList(rts.subList(0, (int) Math.min(rts.size(), r.l("count", 100))), me);
            }
            // Only the one-request upload is handled, with the picture in a multipart "media" part
            // or as base64 in media_data. The chunked INIT, APPEND and FINALIZE commands of
            // Twitter's upload endpoint carry no picture in their first request, so they end here
            // with 400 and code 38.
            case "media/upload": {
                byte[] data = r.files.get("media");
                if (data == null && r.s("media_data") != null) data = Base64.getMimeDecoder().decode(r.s("media_data"));
                if (data == null || data.length == 0) throw new ApiError(400, 38, "media parameter is missing.");
                Media md = new Media();
                md.id = id();
                md.data = data;
                int[] wh = size(data);
                md.w = wh[0];
                md.h = wh[1];
                media.put(md.id, md);
                return obj("media_id", md.id, "media_id_string", String.valueOf(md.id), "size", data.length, "expires_after_secs", 86400,
                        "image", obj("image_type", image(data).type, "w", md.w, "h", md.h));
            }
            // favorites
            case "favorites/list": {
                User u = target(r, "user_id", "screen_name", me);
                readable(me, u);
                return statusList(page(filter(s -> u.favorites.contains(s.id)), r, 20, 200), me);
            }
            case "favorites/create": {
                St s = status(r.l("id", -1), me);
                if (me.favorites.contains(s.id)) throw forbidden(139, "You have already favorited this status.");
                me.favorites.add(s.id);
                return statusJson(s, me);
            }
            case "favorites/destroy": {
                St s = status(r.l("id", -1), me);
                if (!me.favorites.remove(s.id)) throw notFound(144, "No status found with that ID.");
                return statusJson(s, me);
            }
            // direct messages (the REST calls of twitter4j 4.0.6)
            case "direct_messages":
                return dmList(r, d -> d.recipient == me.id);
            case "direct_messages/sent":
                return dmList(r, d -> d.sender == me.id);
            case "direct_messages/new": {
                User to = target(r, "user_id", "screen_name", null);
                String text = r.s("text", "");
                if (text.isEmpty()) throw forbidden(151, "There was an error sending your message: missing text.");
                if (to.id != me.id && !to.following.contains(me.id)) {
                    throw forbidden(150, "You cannot send messages to users who are not following you.");
                }
                if (to.blocking.contains(me.id)) throw forbidden(150, "You cannot send messages to users who are not following you.");
                Dm d = new Dm();
                d.id = id();
                d.sender = me.id;
                d.recipient = to.id;
                d.text = text;
                d.created = System.currentTimeMillis();
                dms.put(d.id, d);
                return dmJson(d);
            }
            case "direct_messages/destroy": {
                Dm d = dm(r.l("id", -1), me);
                dms.remove(d.id);
                return dmJson(d);
            }
            // friends and followers
            case "friends/ids": {
                User u = target(r, "user_id", "screen_name", me);
                return ids(new ArrayList<>(u.following), r);
            }
            case "followers/ids": {
                User u = target(r, "user_id", "screen_name", me);
                return ids(followers(u), r);
            }
            case "friends/list": {
                User u = target(r, "user_id", "screen_name", me);
                return userPage(new ArrayList<>(u.following), r, "users", 20, me);
            }
            case "followers/list": {
                User u = target(r, "user_id", "screen_name", me);
                return userPage(followers(u), r, "users", 20, me);
            }
            case "friendships/create": {
                User u = target(r, "user_id", "screen_name", null);
                if (u.id == me.id) throw forbidden(158, "You can't follow yourself.");
                // Twitter turns a follow of a protected account into a pending follow request,
                // shown as follow_request_sent. Here the follow takes effect at once, so the
                // follower immediately sees the protected account's statuses, and
                // follow_request_sent in userJson is always false.
                if (u.blocking.contains(me.id)) throw forbidden(162, "You have been blocked from following this account at the request of the user.");
                me.blocking.remove(u.id);
                me.following.add(u.id);
                return userJson(u, me, false);
            }
            case "friendships/destroy": {
                User u = target(r, "user_id", "screen_name", null);
                me.following.remove(u.id);
                return userJson(u, me, false);
            }
            case "friendships/show": {
                User s = target(r, "source_id", "source_screen_name", me);
                User t = target(r, "target_id", "target_screen_name", null);
                return relationship(s, t);
            }
            case "friendships/update": {
                User t = target(r, "user_id", "screen_name", null);
                if (r.s("device") != null) {
                    if (r.b("device")) me.notify.add(t.id); else me.notify.remove(t.id);
                }
                if (r.s("retweets") != null) {
                    if (r.b("retweets")) me.noRetweets.remove(t.id); else me.noRetweets.add(t.id);
                }
                return relationship(me, t);
            }
            // blocks and spam
            case "blocks/list":
                return userPage(new ArrayList<>(me.blocking), r, "users", 20, me);
            case "blocks/create": case "users/report_spam": {
                User u = target(r, "user_id", "screen_name", null);
                me.blocking.add(u.id);
                me.following.remove(u.id);
                u.following.remove(me.id);
                return userJson(u, me, false);
            }
            case "blocks/destroy": {
                User u = target(r, "user_id", "screen_name", null);
                me.blocking.remove(u.id);
                return userJson(u, me, false);
            }
            // users and account
            case "users/show":
                return userJson(target(r, "user_id", "screen_name", null), me, true);
            case "users/search": {
                String q = r.s("q", "").toLowerCase(Locale.ROOT);
                List<Object> found = new ArrayList<>();
                for (User u : users.values()) {
                    if ((u.screenName + " " + u.name + " " + u.description).toLowerCase(Locale.ROOT).contains(q)) found.add(userJson(u, me, true));
                }
                int count = (int) Math.min(r.l("count", 20), 20), from = (int) (r.l("page", 1) - 1) * count;
                return found.subList(Math.min(from, found.size()), Math.min(from + count, found.size()));
            }
            case "account/verify_credentials":
                return userJson(me, me, true);
            case "account/update_profile":
                if (r.s("name") != null) me.name = r.s("name");
                if (r.s("url") != null) me.url = r.s("url");
                if (r.s("location") != null) me.location = r.s("location");
                if (r.s("description") != null) me.description = r.s("description");
                return userJson(me, me, true);
            case "account/update_profile_image": {
                byte[] data = r.files.get("image");
                if (data == null || size(data)[0] == 0) throw new ApiError(400, 131, "Image could not be processed.");
                me.image = data;
                me.imageVersion++;
                return userJson(me, me, true);
            }
            // lists
            case "lists/list": {
                User u = target(r, "user_id", "screen_name", me);
                List<Object> out = new ArrayList<>();
                for (UList l : lists.values()) {
                    if ((l.owner == u.id || l.subscribers.contains(u.id)) && canSee(me, l)) out.add(listJson(l, me));
                }
                return out;
            }
            case "lists/memberships": case "lists/subscriptions": {
                User u = target(r, "user_id", "screen_name", me);
                List<UList> found = new ArrayList<>();
                for (UList l : lists.values()) {
                    boolean in = ep.endsWith("subscriptions") ? l.subscribers.contains(u.id)
                            : l.members.contains(u.id) && (!r.b("filter_to_owned_lists") || l.owner == me.id);
                    if (in && canSee(me, l)) found.add(l);
                }
                return cursorPage(found, r, "lists", 20, l -> listJson(l, me));
            }
            case "lists/statuses": {
                UList l = list(r, me);
                return statusList(page(filter(s -> l.members.contains(s.userId) && (s.retweetOf == 0 || !"false".equals(r.s("include_rts")))), r, 20, 200), me);
            }
            case "lists/members":
                return userPage(new ArrayList<>(list(r, me).members), r, "users", 20, me);
            case "lists/members/show": {
                UList l = list(r, me);
                User u = target(r, "user_id", "screen_name", null);
                if (!l.members.contains(u.id)) throw notFound(109, "The specified user is not a member of this list.");
                return userJson(u, me, true);
            }
            case "lists/create": {
                String name = r.s("name", "").trim();
                if (name.isEmpty()) throw forbidden(25, "Query parameters are missing.");
                UList l = new UList();
                l.id = id();
                l.owner = me.id;
                l.name = name;
                l.slug = slug(name);
                l.mode = "private".equals(r.s("mode")) ? "private" : "public";
                l.description = r.s("description", "");
                l.created = System.currentTimeMillis();
                lists.put(l.id, l);
                return listJson(l, me);
            }
            case "lists/update": {
                UList l = owned(r, me);
                if (r.s("name") != null) { l.name = r.s("name"); l.slug = slug(l.name); }
                if (r.s("mode") != null) l.mode = "private".equals(r.s("mode")) ? "private" : "public";
                if (r.s("description") != null) l.description = r.s("description");
                return listJson(l, me);
            }
            case "lists/destroy": {
                UList l = owned(r, me);
                lists.remove(l.id);
                return listJson(l, me);
            }
            case "lists/members/create": case "lists/members/destroy": {
                UList l = owned(r, me);
                User u = target(r, "user_id", "screen_name", null);
                if (ep.endsWith("create")) l.members.add(u.id); else l.members.remove(u.id);
                return listJson(l, me);
            }
            case "lists/subscribers/create": case "lists/subscribers/destroy": {
                UList l = list(r, me);
                if (ep.endsWith("create")) l.subscribers.add(me.id); else l.subscribers.remove(me.id);
                return listJson(l, me);
            }
            // saved searches
            case "saved_searches/list": {
                List<Object> out = new ArrayList<>();
                for (Saved s : saved.values()) if (s.owner == me.id) out.add(savedJson(s));
                return out;
            }
            case "saved_searches/create": {
                String q = r.s("query", "").trim();
                if (q.isEmpty()) throw forbidden(25, "Query parameters are missing.");
                for (Saved s : saved.values()) if (s.owner == me.id && s.query.equals(q)) throw forbidden(172, "You have already saved this search.");
                Saved s = new Saved();
                s.id = id();
                s.owner = me.id;
                s.query = q;
                s.created = System.currentTimeMillis();
                saved.put(s.id, s);
                return savedJson(s);
            }
            case "saved_searches/destroy": {
                Saved s = saved.get(pathId);
                if (s == null || s.owner != me.id) throw notFound(34, "Sorry, that page does not exist.");
                saved.remove(s.id);
                return savedJson(s);
            }
            // search and trends
            case "search/tweets":
                return search(r, me);
            case "trends/place":
                // Only woeid 1 (Worldwide) has trends here; every other place answers 404 with
                // code 34, while Twitter serves many countries and cities.
                if (r.l("id", -1) != 1) throw notFound(34, "Sorry, that page does not exist.");
                return trends();
            default:
                throw notFound(34, "Sorry, that page does not exist.");
            }
        }

        static St update(Req r, User me) throws ApiError {
            String text = r.s("status", "");
            if (text.trim().isEmpty()) throw forbidden(170, "Missing required parameter: status.");
            // Twitter weighs characters when counting: each CJK character counts as two and each
            // link as 23. Here every code point counts as one, so 200 Japanese characters pass
            // here although Twitter would see a weight of 400 and refuse them with code 186.
            if (text.codePointCount(0, text.length()) > 280) throw forbidden(186, "Status is over 280 characters.");
            for (St s : statuses.values()) {
                if (s.userId == me.id && s.retweetOf == 0 && s.text.replaceFirst(" https://t\\.co/m\\d+$", "").equals(text)) {
                    throw forbidden(187, "Status is a duplicate.");
                }
            }
            St s = new St();
            s.id = id();
            s.userId = me.id;
            s.created = System.currentTimeMillis();
            long reply = r.l("in_reply_to_status_id", 0);
            if (reply > 0 && statuses.containsKey(reply)) {
                St to = statuses.get(reply);
                s.inReplyToStatusId = reply;
                s.inReplyToUserId = to.userId;
                s.inReplyToScreenName = users.get(to.userId).screenName;
            }
            if (r.s("lat") != null && r.s("long") != null) {
                s.lat = Double.valueOf(r.s("lat"));
                s.lon = Double.valueOf(r.s("long"));
            }
            for (String m : r.s("media_ids", "").split(",")) {
                if (m.isBlank()) continue;
                if (!media.containsKey(Long.valueOf(m.trim()))) throw new ApiError(400, 324, "Invalid media id " + m);
                s.media.add(Long.valueOf(m.trim()));
            }
            s.text = s.media.isEmpty() ? text : text + " https://t.co/m" + s.media.get(0);
            statuses.put(s.id, s);
            return s;
        }

        static boolean visible(User me, St s) {
            User u = users.get(s.userId);
            return !me.blocking.contains(s.userId) && (!u.isProtected || u.id == me.id || me.following.contains(u.id))
                    && !(s.retweetOf != 0 && me.noRetweets.contains(s.userId));
        }

        static boolean mentions(String text, String screenName) {
            return Pattern.compile("(?i)(^|[^\\w@])@" + Pattern.quote(screenName) + "(?!\\w)").matcher(text).find();
        }

        static void readable(User me, User u) throws ApiError {
            if (u.isProtected && u.id != me.id && !me.following.contains(u.id)) throw new ApiError(401, 179, "Sorry, you are not authorized to see this status.");
        }

        static St status(long id, User me) throws ApiError {
            St s = statuses.get(id);
            if (s == null) throw notFound(144, "No status found with that ID.");
            User u = users.get(s.userId);
            if (u.isProtected && u.id != me.id && !me.following.contains(u.id)) throw forbidden(179, "Sorry, you are not authorized to see this status.");
            return s;
        }

        static Dm dm(long id, User me) throws ApiError {
            Dm d = dms.get(id);
            if (d == null || (d.sender != me.id && d.recipient != me.id)) throw notFound(34, "Sorry, that page does not exist.");
            return d;
        }

        static User target(Req r, String idKey, String nameKey, User dflt) throws ApiError {
            if (r.s(idKey) != null) {
                User u = users.get(r.l(idKey, -1));
                if (u == null) throw notFound(50, "User not found.");
                return u;
            }
            if (r.s(nameKey) != null) {
                User u = byName(r.s(nameKey));
                if (u == null) throw notFound(50, "User not found.");
                return u;
            }
            if (dflt == null) throw forbidden(25, "Query parameters are missing.");
            return dflt;
        }

        static boolean canSee(User me, UList l) { return l.mode.equals("public") || l.owner == me.id; }

        static UList list(Req r, User me) throws ApiError {
            UList l = null;
            if (r.s("list_id") != null) {
                l = lists.get(r.l("list_id", -1));
            } else if (r.s("slug") != null) {
                User owner = target(r, "owner_id", "owner_screen_name", null);
                for (UList x : lists.values()) if (x.owner == owner.id && x.slug.equals(r.s("slug"))) l = x;
            }
            if (l == null || !canSee(me, l)) throw notFound(34, "Sorry, that page does not exist.");
            return l;
        }

        static UList owned(Req r, User me) throws ApiError {
            UList l = list(r, me);
            if (l.owner != me.id) throw forbidden(110, "You aren't allowed to change this list.");
            return l;
        }

        static List<St> filter(java.util.function.Predicate<St> p) {
            return statuses.values().stream().filter(p).collect(Collectors.toList());
        }

        static List<St> retweetsOf(long id) { return filter(s -> s.retweetOf == id); }

        static List<Long> followers(User u) {
            List<Long> out = new ArrayList<>();
            for (User x : users.values()) if (x.following.contains(u.id)) out.add(x.id);
            return out;
        }

        /** since_id, max_id, count and page as twitter4j sends them; the list is newest first. */
        static List<St> page(List<St> all, Req r, int dflt, int max) {
            long since = r.l("since_id", 0), maxId = r.l("max_id", Long.MAX_VALUE);
            int count = (int) Math.max(1, Math.min(r.l("count", dflt), max));
            long skip = (Math.max(1, r.l("page", 1)) - 1) * count;
            return all.stream().filter(s -> s.id > since && s.id <= maxId).skip(skip).limit(count).collect(Collectors.toList());
        }

        static <T> Map<String, Object> cursorPage(List<T> all, Req r, String key, int dflt, java.util.function.Function<T, Object> f) {
            long cursor = r.l("cursor", -1);
            int from = (int) Math.min(Math.max(cursor, 0), all.size());
            int count = (int) Math.max(1, r.l("count", dflt));
            int to = Math.min(all.size(), from + count);
            List<Object> out = new ArrayList<>();
            for (T t : all.subList(from, to)) out.add(f.apply(t));
            // Cursors here are plain offsets into the list as it stands at the time of the call,
            // whereas Twitter's cursors are opaque numbers. For example, with 45 ids and count 20,
            // cursor -1 gives items 0 to 19 with next_cursor 20, cursor 20 gives items 20 to 39
            // with next_cursor 40, and cursor 40 gives 40 to 44 with next_cursor 0. A follow or
            // unfollow between two calls therefore shifts the pages that follow.
            return obj(key, out, "next_cursor", to < all.size() ? (long) to : 0L, "next_cursor_str", String.valueOf(to < all.size() ? to : 0),
                    "previous_cursor", from > 0 ? -(long) Math.max(from - count, 1) : 0L, "previous_cursor_str", String.valueOf(from > 0 ? -Math.max(from - count, 1) : 0));
        }

        static Map<String, Object> ids(List<Long> all, Req r) {
            Map<String, Object> m = cursorPage(all, r, "ids", 5000, x -> x);
            return m;
        }

        static Map<String, Object> userPage(List<Long> ids, Req r, String key, int dflt, User me) {
            return cursorPage(ids, r, key, dflt, id -> userJson(users.get(id), me, true));
        }

        static List<Object> statusList(List<St> list, User me) {
            List<Object> out = new ArrayList<>();
            for (St s : list) out.add(statusJson(s, me));
            return out;
        }

        static List<Object> dmList(Req r, java.util.function.Predicate<Dm> p) {
            long since = r.l("since_id", 0), maxId = r.l("max_id", Long.MAX_VALUE);
            int count = (int) Math.max(1, Math.min(r.l("count", 20), 200));
            long skip = (Math.max(1, r.l("page", 1)) - 1) * count;
            return dms.values().stream().filter(p).filter(d -> d.id > since && d.id <= maxId).skip(skip).limit(count)
                    .map(Twitter::dmJson).collect(Collectors.toList());
        }

        /**
         * Only two languages are told apart: text with any kana or CJK ideograph is "ja", and
         * everything else is "en". Twitter detects many languages and uses "und" when it cannot
         * tell.
         */
        static String lang(String text) { return text.matches("(?s).*[\\u3040-\\u30ff\\u4e00-\\u9fff].*") ? "ja" : "en"; }

        static Map<String, Object> search(Req r, User me) throws ApiError {
            String q = r.s("q", "").trim();
            if (q.isEmpty() && r.s("geocode") == null) throw new ApiError(400, 25, "Query parameters are missing.");
            List<String> words = new ArrayList<>();
            User from = null;
            // Double quotes are removed and OR is dropped, so every remaining word must appear in
            // the status, each as a lowercase substring. For example, "cat OR dog" returns only
            // statuses containing both words, and "cat" also matches "category". Twitter matches
            // either word of an OR and treats a quoted phrase as exact. Of the search operators,
            // only from: is understood; the others become plain words.
            for (String w : q.replace("\"", " ").split("\\s+")) {
                if (w.isEmpty() || w.equals("OR")) continue;
                if (w.startsWith("from:")) from = byName(w.substring(5)); else words.add(w.toLowerCase(Locale.ROOT));
            }
            double[] geo = null;
            if (r.s("geocode") != null) {
                String[] g = r.s("geocode").split(",");
                double radius = Double.parseDouble(g[2].replaceAll("[a-z]", ""));
                geo = new double[] { Double.parseDouble(g[0]), Double.parseDouble(g[1]), g[2].endsWith("mi") ? radius * 1.609344 : radius };
            }
            final User fromUser = from;
            final double[] area = geo;
            String lang = r.s("lang");
            List<St> hits = filter(s -> {
                String t = s.text.toLowerCase(Locale.ROOT);
                for (String w : words) if (!t.contains(w)) return false;
                if (fromUser != null && s.userId != fromUser.id) return false;
                if (lang != null && !lang.equals(lang(s.text))) return false;
                if (area != null && (s.lat == null || km(area[0], area[1], s.lat, s.lon) > area[2])) return false;
                return visible(me, s) && !users.get(s.userId).isProtected;
            });
            List<St> got = page(hits, r, 15, 100);
            // completed_in is always 0.01 here, unlike Twitter, which reports the actual search
            // time.
            Map<String, Object> meta = obj("completed_in", 0.01, "max_id", got.isEmpty() ? 0L : got.get(0).id, "query", enc(q),
                    "refresh_url", "?since_id=" + (got.isEmpty() ? 0 : got.get(0).id) + "&q=" + enc(q), "count", got.size(), "since_id", r.l("since_id", 0));
            if (!got.isEmpty() && got.size() == (int) Math.min(r.l("count", 15), 100)) {
                meta.put("next_results", "?max_id=" + (got.get(got.size() - 1).id - 1) + "&q=" + enc(q) + "&count=" + got.size());
            }
            return obj("statuses", statusList(got, me), "search_metadata", meta);
        }

        static double km(double lat1, double lon1, double lat2, double lon2) {
            double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
            return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        }

        static final Set<String> STOP = Set.of("this", "that", "with", "from", "have", "just", "what", "your", "about", "there", "their", "will", "would", "today");

        /** The hashtags and words most used in the last 500 statuses (hashtags first on a tie). */
        static List<Object> trends() {
            Map<String, Integer> count = new HashMap<>();
            // Trends are counted from the newest 500 original statuses of this server, one count
            // per word or hashtag per status, and the same ten are answered for whoever asks.
            // Twitter computes trends per place from its whole traffic.
            statuses.values().stream().filter(s -> s.retweetOf == 0).limit(500).forEach(s -> {
                Set<String> seen = new HashSet<>();
                for (String w : s.text.split("[\\s.,!?:;()\"]+")) {
                    if (w.startsWith("#") && w.length() > 1) seen.add(w);
                    else if (w.length() >= 4 && !w.startsWith("@") && !w.startsWith("http") && !STOP.contains(w.toLowerCase(Locale.ROOT)) && w.matches("[\\p{L}\\p{N}_'-]*\\p{L}[\\p{L}\\p{N}_'-]*")) seen.add(w.toLowerCase(Locale.ROOT));
                }
                seen.forEach(w -> count.merge(w, 1, Integer::sum));
            });
            List<String> top = count.keySet().stream().sorted(Comparator.comparing((String w) -> -count.get(w))
                    .thenComparing(w -> w.startsWith("#") ? 0 : 1).thenComparing(w -> w)).limit(10).collect(Collectors.toList());
            List<Object> trends = new ArrayList<>();
            for (String w : top) trends.add(obj("name", w, "url", "http://twitter.com/search?q=" + enc(w), "promoted_content", null, "query", enc(w), "tweet_volume", count.get(w)));
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            String now = iso.format(new Date());
            return List.of(obj("trends", trends, "as_of", now, "created_at", now, "locations", List.of(obj("name", "Worldwide", "woeid", 1))));
        }

        // ---- JSON shapes

        static String date(long t) { synchronized (DATE) { return DATE.format(new Date(t)); } }

        static String imageUrl(User u, boolean secure) {
            return (secure ? "https" : "http") + "://pbs.twimg.com/profile_images/" + u.id + "/p" + u.imageVersion + "_normal.png";
        }

        static Map<String, Object> userJson(User u, User me, boolean withStatus) {
            long statusesCount = statuses.values().stream().filter(s -> s.userId == u.id).count();
            long listed = lists.values().stream().filter(l -> l.members.contains(u.id) && l.mode.equals("public")).count();
            // Several profile fields never vary here: utc_offset is 0, time_zone is UTC, lang is
            // "en", verified is false, the profile colours are the defaults and the background
            // images are absent. Twitter returns each account's own values for these.
            Map<String, Object> m = obj("id", u.id, "id_str", String.valueOf(u.id), "name", u.name, "screen_name", u.screenName,
                    "location", u.location, "description", u.description, "url", u.url.isEmpty() ? null : u.url,
                    "entities", obj("description", obj("urls", List.of())), "protected", u.isProtected,
                    "followers_count", followers(u).size(), "friends_count", u.following.size(), "listed_count", listed,
                    "created_at", date(u.created), "favourites_count", u.favorites.size(), "utc_offset", 0, "time_zone", "UTC",
                    "geo_enabled", true, "verified", false, "statuses_count", statusesCount, "lang", "en", "contributors_enabled", false,
                    "is_translator", false, "profile_background_color", "C0DEED", "profile_background_image_url", null,
                    "profile_background_image_url_https", null, "profile_background_tile", false,
                    "profile_image_url", imageUrl(u, false), "profile_image_url_https", imageUrl(u, true),
                    "profile_link_color", "1DA1F2", "profile_sidebar_border_color", "C0DEED", "profile_sidebar_fill_color", "DDEEF6",
                    "profile_text_color", "333333", "profile_use_background_image", true, "default_profile", true,
                    "default_profile_image", u.image == null, "following", me != null && me.following.contains(u.id),
                    "follow_request_sent", false, "notifications", me != null && me.notify.contains(u.id));
            if (withStatus && !u.isProtected) {
                statuses.values().stream().filter(s -> s.userId == u.id).findFirst().ifPresent(s -> {
                    Map<String, Object> st = statusJson(s, me);
                    st.remove("user");
                    m.put("status", st);
                });
            }
            return m;
        }

        static Map<String, Object> statusJson(St s, User me) {
            User u = users.get(s.userId);
            St orig = s.retweetOf != 0 ? statuses.get(s.retweetOf) : s;
            int shown = s.media.isEmpty() ? s.text.length() : s.text.lastIndexOf(" https://t.co/");
            boolean retweeted = false;
            for (St x : retweetsOf(orig.id)) if (me != null && x.userId == me.id) retweeted = true;
            Map<String, Object> m = obj("created_at", date(s.created), "id", s.id, "id_str", String.valueOf(s.id),
                    "text", s.text, "full_text", s.text, "display_text_range", List.of(0, shown), "truncated", false,
                    "entities", entities(s), "source", "<a href=\"http://cdn.example/\" rel=\"nofollow\">Stand-in client</a>",
                    "in_reply_to_status_id", s.inReplyToStatusId == 0 ? null : s.inReplyToStatusId,
                    "in_reply_to_status_id_str", s.inReplyToStatusId == 0 ? null : String.valueOf(s.inReplyToStatusId),
                    "in_reply_to_user_id", s.inReplyToUserId == 0 ? null : s.inReplyToUserId,
                    "in_reply_to_user_id_str", s.inReplyToUserId == 0 ? null : String.valueOf(s.inReplyToUserId),
                    "in_reply_to_screen_name", s.inReplyToScreenName, "user", userJson(u, me, false),
                    "geo", s.lat == null ? null : obj("type", "Point", "coordinates", List.of(s.lat, s.lon)),
                    "coordinates", s.lat == null ? null : obj("type", "Point", "coordinates", List.of(s.lon, s.lat)),
                    "place", null, "contributors", null, "is_quote_status", false,
                    "retweet_count", retweetsOf(orig.id).size(), "favorite_count", users.values().stream().filter(x -> x.favorites.contains(orig.id)).count(),
                    "favorited", me != null && me.favorites.contains(s.id), "retweeted", retweeted, "possibly_sensitive", false, "lang", lang(s.text));
            if (!s.media.isEmpty()) m.put("extended_entities", obj("media", mediaJson(s)));
            if (s.retweetOf != 0 && orig != null) m.put("retweeted_status", statusJson(orig, me));
            return m;
        }

        static Map<String, Object> entities(St s) {
            List<Object> mentions = new ArrayList<>(), tags = new ArrayList<>(), urls = new ArrayList<>();
            Matcher m = Pattern.compile("(?<![\\w@])@(\\w{1,15})").matcher(s.text);
            while (m.find()) {
                User u = byName(m.group(1));
                if (u != null) mentions.add(obj("screen_name", u.screenName, "name", u.name, "id", u.id, "id_str", String.valueOf(u.id), "indices", List.of(m.start(), m.end())));
            }
            m = Pattern.compile("(?<![\\w#])#(\\w+)").matcher(s.text);
            while (m.find()) tags.add(obj("text", m.group(1), "indices", List.of(m.start(), m.end())));
            m = Pattern.compile("https?://\\S+").matcher(s.text);
            while (m.find()) {
                if (m.group().startsWith("https://t.co/m")) continue;
                // Twitter's url entities give the t.co link as url and the original as
                // expanded_url. Here url and expanded_url are both the original link, and the
                // media link is left out because it is reported under media instead.
                urls.add(obj("url", m.group(), "expanded_url", m.group(), "display_url", m.group().replaceFirst("^https?://", ""), "indices", List.of(m.start(), m.end())));
            }
            Map<String, Object> e = obj("hashtags", tags, "symbols", List.of(), "user_mentions", mentions, "urls", urls);
            if (!s.media.isEmpty()) e.put("media", mediaJson(s).subList(0, 1));
            return e;
        }

        static List<Object> mediaJson(St s) {
            List<Object> out = new ArrayList<>();
            int at = s.text.lastIndexOf(" https://t.co/") + 1;
            for (long id : s.media) {
                Media md = media.get(id);
                int w = md == null ? 0 : md.w, h = md == null ? 0 : md.h;
                Map<String, Object> size = obj("w", w, "h", h, "resize", "fit");
                out.add(obj("id", id, "id_str", String.valueOf(id), "indices", List.of(at, s.text.length()),
                        "media_url", "http://pbs.twimg.com/media/" + id + ".png", "media_url_https", "https://pbs.twimg.com/media/" + id + ".png",
                        "url", "https://t.co/m" + s.media.get(0), "display_url", "pic.twitter.com/m" + s.media.get(0),
                        "expanded_url", "https://twitter.com/" + users.get(s.userId).screenName + "/status/" + s.id + "/photo/1", "type", "photo",
                        "sizes", obj("thumb", obj("w", 150, "h", 150, "resize", "crop"), "small", size, "medium", size, "large", size)));
            }
            return out;
        }

        static Map<String, Object> dmJson(Dm d) {
            User s = users.get(d.sender), t = users.get(d.recipient);
            St fake = new St();
            fake.text = d.text;
            return obj("id", d.id, "id_str", String.valueOf(d.id), "text", d.text, "sender_id", s.id, "sender_id_str", String.valueOf(s.id),
                    "sender_screen_name", s.screenName, "recipient_id", t.id, "recipient_id_str", String.valueOf(t.id),
                    "recipient_screen_name", t.screenName, "created_at", date(d.created), "sender", userJson(s, null, false),
                    "recipient", userJson(t, null, false), "entities", entities(fake));
        }

        static Map<String, Object> listJson(UList l, User me) {
            User o = users.get(l.owner);
            return obj("id", l.id, "id_str", String.valueOf(l.id), "name", l.name, "slug", l.slug, "full_name", "@" + o.screenName + "/" + l.slug,
                    "uri", "/" + o.screenName + "/lists/" + l.slug, "description", l.description, "mode", l.mode,
                    "subscriber_count", l.subscribers.size(), "member_count", l.members.size(), "created_at", date(l.created),
                    "following", me != null && l.subscribers.contains(me.id), "user", userJson(o, me, false));
        }

        static Map<String, Object> relationship(User s, User t) {
            return obj("relationship", obj(
                    "source", obj("id", s.id, "id_str", String.valueOf(s.id), "screen_name", s.screenName, "following", s.following.contains(t.id),
                            "followed_by", t.following.contains(s.id), "notifications_enabled", s.notify.contains(t.id),
                            "can_dm", t.following.contains(s.id), "blocking", s.blocking.contains(t.id), "muting", false,
                            "want_retweets", !s.noRetweets.contains(t.id), "all_replies", false, "marked_spam", false),
                    "target", obj("id", t.id, "id_str", String.valueOf(t.id), "screen_name", t.screenName,
                            "following", t.following.contains(s.id), "followed_by", s.following.contains(t.id))));
        }

        static Map<String, Object> savedJson(Saved s) {
            return obj("id", s.id, "id_str", String.valueOf(s.id), "name", s.query, "query", s.query, "position", null, "created_at", date(s.created));
        }
    }

    // ------------------------------------------------------------------ the app's backend and third parties

    static class Backend {
        static class Account { String user, password; }
        static class SyncData {
            Map<String, String> mutes = new LinkedHashMap<>();
            Map<String, Map<String, Object>> drafts = new LinkedHashMap<>();
        }
        static final Map<String, Account> instapaper = new ConcurrentHashMap<>(), readItLater = new ConcurrentHashMap<>();
        static final Map<String, SyncData> sync = new ConcurrentHashMap<>();
        static final Map<String, String> shortToLong = new ConcurrentHashMap<>(), longToShort = new ConcurrentHashMap<>();
        static final Map<String, byte[]> photos = new ConcurrentHashMap<>(), yfrogPhotos = new ConcurrentHashMap<>();
        static List<Object> rewards;

        static void load(Map<String, Object> seed) {
            for (Object o : asList(seed.get("instapaper"))) account(instapaper, asMap(o));
            for (Object o : asList(seed.get("readitlater"))) account(readItLater, asMap(o));
            rewards = asList(seed.get("reward_items"));
        }

        static void account(Map<String, Account> into, Map<String, Object> m) {
            Account a = new Account();
            a.user = (String) m.get("username");
            a.password = (String) m.get("password");
            into.put(a.user.toLowerCase(Locale.ROOT), a);
        }

        /** Feeds and pages served from site.json; a key "host/dir/*" answers every path below that directory. */
        static Resp feed(Req r) throws Exception {
            String key = r.host + pct(r.path);
            Object v = site.get(key);
            for (String dir = key; v == null && dir.lastIndexOf('/') > 0; ) {
                dir = dir.substring(0, dir.lastIndexOf('/'));
                v = site.get(dir + "/*");
            }
            if (v == null && r.host.equals("news.example") && r.path.startsWith("/article/")) {
                Map<String, Object> topic = topic(site, "http://news.example" + r.path);
                if (topic != null) return html("<h1>" + topic.get("title") + "</h1><p>" + topic.getOrDefault("type", "") + " · " + topic.get("topicsUpdDate") + "</p>");
            }
            if (v == null && r.host.equals("d.twipple.jp") && r.path.matches("/[dp]/\\w+")) return image(gif(key, 64, 48));
            if (v == null && r.path.matches(".*\\.(png|jpg|gif)") && (r.host.equals("cdn.example") || key.startsWith("ranking.example/img/")
                    || r.host.startsWith("trend"))) {
                return image(png(key, 64, 64));
            }
            if (v == null) return notFound();
            if (v instanceof String) return text(200, key.endsWith(".json") ? "application/json" : "text/html", (String) v);
            return json(200, v);
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> topic(Object node, String url) {
            if (node instanceof Map) {
                Map<String, Object> m = (Map<String, Object>) node;
                if (url.equals(m.get("url")) && m.get("title") != null) return m;
                for (Object v : m.values()) { Map<String, Object> t = topic(v, url); if (t != null) return t; }
            } else if (node instanceof List) {
                for (Object v : (List<Object>) node) { Map<String, Object> t = topic(v, url); if (t != null) return t; }
            }
            return null;
        }

        static Resp cdn(Req r) throws Exception {
            if (r.path.equals("/reward/items")) return rewardItems(r);
            if (r.path.startsWith("/sync/")) return sync(r);
            return feed(r);
        }

        /** Reward items of the given accounts: valid at include_datetime, granted after exclude_datetime, ending after right_end_datetime_from. */
        static Resp rewardItems(Req r) throws Exception {
            if (r.s("twitter_ids", "").isEmpty()) return json(200, obj("status", "error", "message", "twitter_ids is required"));
            SimpleDateFormat in = new SimpleDateFormat("yyyyMMddHHmmss"), item = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            List<Object> userItems = new ArrayList<>();
            for (String id : r.s("twitter_ids").split(",")) {
                List<Object> items = new ArrayList<>();
                for (Object o : rewards) {
                    Map<String, Object> m = asMap(o);
                    if (!"*".equals(m.get("twitter_id")) && !id.equals(String.valueOf(m.get("twitter_id")))) continue;
                    Date start = item.parse((String) m.get("item_right_start_datetime")), end = item.parse((String) m.get("item_right_end_datetime"));
                    Date granted = in.parse((String) m.get("granted_datetime"));
                    if (r.s("include_datetime") != null) {
                        Date at = in.parse(r.s("include_datetime"));
                        if (at.before(start) || at.after(end)) continue;
                    }
                    if (r.s("exclude_datetime") != null && !granted.after(in.parse(r.s("exclude_datetime")))) continue;
                    if (r.s("right_end_datetime_from") != null && end.before(in.parse(r.s("right_end_datetime_from")))) continue;
                    Map<String, Object> copy = new LinkedHashMap<>(m);
                    copy.remove("twitter_id");
                    items.add(copy);
                }
                userItems.add(obj("twitter_id", id, "items", items));
            }
            return json(200, obj("status", "success", "terminal_type", r.s("terminal_type", ""), "user_items", userItems));
        }

        /** Mute-user and draft sync, kept per X-TWITTER-ID; the OAuth echo header must carry that account's token. */
        static Resp sync(Req r) {
            String id = r.h("X-TWITTER-ID");
            String echo = r.h("X-VERIFY-CREDENTIALS-URL");
            if (id == null || echo == null) return json(400, obj("code", "10"));
            Map<String, String> q = new HashMap<>();
            form(echo.replaceFirst("^[^?]*\\?", ""), q);
            Twitter.User u;
            synchronized (Twitter.LOCK) {
                u = Twitter.userOfToken(q.get("oauth_token"));
            }
            if (u == null || !id.equals(String.valueOf(u.id))) return json(401, obj("code", "11"));
            String session = r.h("X-SESSION-ID") != null ? r.h("X-SESSION-ID") : token(24);
            SyncData d = sync.computeIfAbsent(id, k -> new SyncData());
            Object out;
            synchronized (d) {
                switch (r.path) {
                case "/sync/mute/list":
                    List<Object> users = new ArrayList<>();
                    d.mutes.forEach((uid, name) -> users.add(obj("id", uid, "name", name)));
                    out = obj("count", users.size(), "users", users);
                    break;
                case "/sync/mute/add": case "/sync/mute/remove":
                    if (r.s("user", "").isEmpty()) return json(400, obj("code", "21")).header("X-SESSION-ID", session);
                    for (String pair : r.s("user").split(",")) {
                        int dash = pair.indexOf('-');
                        if (dash <= 0) return json(400, obj("code", "21")).header("X-SESSION-ID", session);
                        if (r.path.endsWith("add")) d.mutes.put(pair.substring(0, dash), pair.substring(dash + 1));
                        else d.mutes.remove(pair.substring(0, dash));
                    }
                    out = obj("count", d.mutes.size());
                    break;
                case "/sync/mute/remove_all":
                    d.mutes.clear();
                    out = obj("count", 0);
                    break;
                case "/sync/draft/update": {
                    String key = r.s("key");
                    if ("true".equals(r.s("new")) || key == null) {
                        key = "d" + token(16);
                    } else if (!d.drafts.containsKey(key)) {
                        return json(404, obj("code", "31")).header("X-SESSION-ID", session);
                    }
                    d.drafts.put(key, obj("value", r.s("value", ""), "update_date", r.s("update_date", String.valueOf(System.currentTimeMillis() / 1000)),
                            "image", r.s("image", "")));
                    out = obj("key", key);
                    break;
                }
                case "/sync/draft/list": {
                    Map<String, Object> values = new LinkedHashMap<>();
                    d.drafts.forEach((k, v) -> values.put(k, v));
                    out = obj("count", values.size(), "values", values);
                    break;
                }
                case "/sync/draft/keys": {
                    List<Object> keys = new ArrayList<>();
                    d.drafts.keySet().forEach(k -> keys.add(obj("name", k)));
                    out = obj("count", keys.size(), "keys", keys);
                    break;
                }
                case "/sync/draft/remove":
                    if (d.drafts.remove(r.s("key", "")) == null) return json(404, obj("code", "31")).header("X-SESSION-ID", session);
                    out = obj("count", d.drafts.size());
                    break;
                case "/sync/draft/remove_all":
                    d.drafts.clear();
                    out = obj("count", 0);
                    break;
                default:
                    return notFound();
                }
            }
            return json(200, out).header("X-SESSION-ID", session);
        }

        /** Instapaper's simple API and Read It Later's v2 API: sign-in and add. */
        static Resp readLater(Req r) {
            boolean ril = r.host.equals("readitlaterlist.com");
            Map<String, Account> accounts = ril ? readItLater : instapaper;
            String user = r.s("username", "").toLowerCase(Locale.ROOT), pass = r.s("password", "");
            // Any non-empty apikey is accepted here, and the username and password are checked
            // only against the accounts in seed.json. Read It Later rejects an unknown API key.
            if (ril && r.s("apikey", "").isEmpty()) return text(400, "text/plain", "400 Bad Request - Missing API key");
            Account a = accounts.get(user);
            if (a == null || !a.password.equals(pass)) {
                return ril ? text(401, "text/plain", "401 Unauthorized - Username and/or password is incorrect") : text(403, "text/plain", "403: Invalid username or password.");
            }
            switch (r.path) {
            case "/api/authenticate": case "/v2/auth":
                return text(200, "text/plain", "200 OK");
            case "/api/add": case "/v2/add": {
                String url = r.s("url", "");
                if (!url.matches("https?://.+")) return text(400, "text/plain", "400: Bad request or exceeded the rate limit.");
                return ril ? text(200, "text/plain", "200 OK") : text(201, "text/plain", "201: URL successfully added.")
                        .header("Content-Location", url).header("X-Instapaper-Title", r.s("title", url));
            }
            default:
                return notFound();
            }
        }

        /** bit.ly v2 shorten: one short hash per long URL, kept; opening the short URL redirects to the long one. */
        static Resp bitly(Req r) {
            if (r.host.equals("bit.ly")) {
                String to = shortToLong.get(r.path.substring(1));
                return to == null ? notFound() : redirect(301, to);
            }
            if (!r.path.equals("/shorten")) return notFound();
            // Any non-empty login and apiKey pair passes here, whereas bit.ly checks them against
            // its accounts. Each new long URL gets a hash made of a running number in base 36
            // followed by three random characters; the first is "rs" plus three characters,
            // because 1000 is "rs" in base 36. Asking again for the same long URL returns the same
            // hash.
            if (r.s("login", "").isEmpty() || r.s("apiKey", "").isEmpty()) {
                return json(200, obj("errorCode", 203, "errorMessage", "You must be authenticated to access shorten", "statusCode", "ERROR"));
            }
            int at = r.query.indexOf("longUrl=");
            String longUrl = at < 0 ? r.s("longUrl", "") : pct(r.query.substring(at + 8));
            if (!longUrl.matches("https?://.+")) {
                return json(200, obj("errorCode", 1206, "errorMessage", "URL you tried to shorten was invalid.", "statusCode", "ERROR", "results", obj()));
            }
            String hash = longToShort.computeIfAbsent(longUrl, k -> {
                String h = Long.toString(shortToLong.size() + 1000, 36) + token(3);
                shortToLong.put(h, k);
                return h;
            });
            return json(200, obj("errorCode", 0, "errorMessage", "", "statusCode", "OK", "results",
                    obj(longUrl, obj("hash", hash, "userHash", hash, "shortKeywordUrl", "", "shortCNAMEUrl", "http://bit.ly/" + hash, "shortUrl", "http://bit.ly/" + hash))));
        }

        /** The photo host of twitter4j-media-support's uploader: keeps the image, answers its page URL in the XML the library reads. */
        static Resp photo(Req r) {
            if (r.host.equals("p.twipple.jp") && r.path.equals("/api/upload")) {
                Map<String, String> q = new HashMap<>();
                form(r.s("verify_url", "").replaceFirst("^[^?]*\\?", ""), q);
                Twitter.User u;
                synchronized (Twitter.LOCK) {
                    u = Twitter.userOfToken(q.get("oauth_token"));
                }
                return keepUpload(u, r.files.get("media"), photos, "http://p.twipple.jp/");
            }
            Matcher m = Pattern.compile("/show/\\w+/(\\w+)").matcher(r.path);
            if (r.host.equals("p.twpl.jp") && m.matches() && photos.containsKey(m.group(1))) return image(photos.get(m.group(1)));
            if (r.host.equals("p.twipple.jp") && photos.containsKey(r.path.substring(1))) {
                return html("<img src=\"http://p.twpl.jp/show/orig/" + r.path.substring(1) + "\">");
            }
            return notFound();
        }

        /** An upload of the photo hosts: refuses an unknown user or an empty picture, else keeps it and answers its URL. */
        static Resp keepUpload(Twitter.User u, byte[] data, Map<String, byte[]> store, String urlPrefix) {
            if (u == null) return text(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rsp stat=\"fail\"><err code=\"1001\" msg=\"Invalid twitter username or password\"/></rsp>");
            if (data == null || size(data)[0] == 0) return text(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rsp stat=\"fail\"><err code=\"1002\" msg=\"Image not found\"/></rsp>");
            String key = token(6);
            store.put(key, data);
            return text(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rsp stat=\"ok\"><mediaid>" + key
                    + "</mediaid><mediaurl>" + urlPrefix + key + "</mediaurl></rsp>");
        }

        /** yfrog's xauth_upload (OAuth Echo): keeps the image and answers its URL, which serves it, as do the timeline's .th.jpg and :iphone forms. */
        static Resp yfrog(Req r) {
            if (r.path.equals("/api/xauth_upload")) {
                Matcher t = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(String.valueOf(r.h("X-Verify-Credentials-Authorization")));
                Twitter.User u;
                synchronized (Twitter.LOCK) {
                    u = t.find() ? Twitter.userOfToken(pct(t.group(1))) : null;
                }
                return keepUpload(u, r.files.get("media"), yfrogPhotos, "http://yfrog.com/");
            }
            Matcher m = Pattern.compile("/(\\w+)(\\.th\\.jpg|:iphone)?").matcher(r.path);
            return m.matches() && yfrogPhotos.containsKey(m.group(1)) ? image(yfrogPhotos.get(m.group(1))) : notFound();
        }
    }
}
