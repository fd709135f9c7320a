/*
 * Stand-in for the app's servers (API_HOST: whitelist, push, version status, login, widget info;
 * news RSS; AR event logs and video profile; stamp tickets; the web pages; the ticket helper's
 * /ticketsdk/ pages, showing the path and query asked for). Serves them on
 * 127.0.0.1 from its own state and a data folder (stubs/server/data; each file says its format).
 */
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Serves canned HTTP answers on the loopback address, choosing a reply by request path in one
 * handler that runs on a cached thread pool. Rows of the '|'-separated data files are read again
 * on every request, so edits to them show without a restart, while the version numbers and video
 * profiles loaded at construction can be changed later through the setters. Registrations, push
 * settings, opened push ids, event logs and stamp bodies that requests post are kept in concurrent
 * maps and lists, which the host reads back through the getters. Update stamps are CRC32 sums over
 * data rows and the files those rows name, so a stamp changes when either changes, and any
 * exception becomes a 500 answer carrying the exception text.
 */
public class StandInServer {

    private static final String BASIC_AUTH = "Basic "
            + Base64.getEncoder().encodeToString("emtg:emtg-pass".getBytes(StandardCharsets.UTF_8));

    private final Path data;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private volatile String currentVersion;
    private volatile String minimumVersion;
    private final Map<String, String> registrations = new ConcurrentHashMap<>();
    private final Map<String, String> pushSettings = new ConcurrentHashMap<>();
    private final List<String> openedPushIds = new CopyOnWriteArrayList<>();
    private final Map<String, List<String>> eventLogs = new ConcurrentHashMap<>();
    private final Map<String, List<String>> stampLogs = new ConcurrentHashMap<>();
    private final Map<String, String[]> videoProfiles = new ConcurrentHashMap<>();

    public StandInServer(int port) throws IOException {
        this(port, new File("stubs/server/data"));
    }

    /** Binds 127.0.0.1:port (0 = any free port) and loads version.txt and video_profile.txt. */
    public StandInServer(int port, File dataDir) throws IOException {
        data = dataDir.toPath();
        String[] version = rows("version.txt", -1).get(0);
        setVersion(version[0], version[1]);
        for (String[] r : rows("video_profile.txt", -1)) {
            setVideoProfile(r[0], r[1], r[2], r[3]);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080,
                new File(args.length > 1 ? args[1] : "stubs/server/data"));
        s.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + s.getPort() + "/ (data " + s.data + ")");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Versions the version status compares the app's `v` header with. */
    public void setVersion(String current, String minimum) {
        currentVersion = current;
        minimumVersion = minimum;
    }

    /** The video profile answered for a tid ("*": for any other tid). Dates dd/MM/yyyy HH:mm:ss. */
    public void setVideoProfile(String tid, String videoName, String startDate, String endDate) {
        videoProfiles.put(tid, new String[]{videoName, startDate, endDate});
    }

    /** registration_id by "app_id/service_id/X-SMARTPHONE-UID". */
    public Map<String, String> registrations() {
        return registrations;
    }

    /** push_flg by X-SMARTPHONE-UID. */
    public Map<String, String> pushSettings() {
        return pushSettings;
    }

    public List<String> openedPushIds() {
        return openedPushIds;
    }

    /** The JSON objects of the event logs received, by tid. */
    public Map<String, List<String>> eventLogs() {
        return eventLogs;
    }

    /** The bodies received, by "ProjectCode/user" (user: OEM user id, else login session id). */
    public Map<String, List<String>> stampLogs() {
        return stampLogs;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Headers h = ex.getRequestHeaders();
            String uid = h.getFirst("X-SMARTPHONE-UID");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            String f = "http://" + h.getFirst("Host") + "/widgetinfo/v1/file/";
            if (path.startsWith("/common/v1/whitelist/lastupdate/")) {
                Date date = new Date(Files.getLastModifiedTime(data.resolve("whitelist.txt")).toMillis());
                xml(ex, "<whitelist><date>" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date) + "</date></whitelist>");
            } else if (path.startsWith("/common/v1/whitelist/list/")) {
                StringBuilder items = new StringBuilder();
                for (String[] r : rows("whitelist.txt", 2)) {
                    items.append("<item>").append(tags("url", r[1], "type", r[0])).append("</item>");
                }
                xml(ex, "<whitelist>" + items + "</whitelist>");
            } else if (path.startsWith("/common/v1/push/regist/")) {
                String id = form(body).getOrDefault("registration_id", "");
                if (!id.isEmpty()) {
                    registrations.put(q.get("app_id") + "/" + q.get("service_id") + "/" + uid, id);
                }
                xml(ex, "<push><retcode>" + (id.isEmpty() ? 0 : 1) + "</retcode></push>");
            } else if (path.startsWith("/common/v1/push/setting/")) {
                pushSettings.put(uid, q.get("push_flg"));
                xml(ex, "<push><retcode>1</retcode></push>");
            } else if (path.startsWith("/common/v1/push/boot/")) {
                openedPushIds.add(q.get("id"));
                xml(ex, "<push><retcode>1</retcode></push>");
            } else if (path.startsWith("/common/v1/client/version-status/")) {
                send(ex, 200, "text/plain", versionStatus(h.getFirst("v")));
            } else if (path.startsWith("/common/v1/authorize/login")) {
                q.putAll(form(body));
                String[] user = null;
                for (String[] r : rows("users.txt", -1)) {
                    if (r[0].equals(q.get("email")) && r[1].equalsIgnoreCase(q.get("passwd"))) {
                        user = r;
                    }
                }
                xml(ex, "<auth>" + tags("seqno", q.get("seqno"), "retcode", user != null ? "1" : "-1",
                        "reason", user != null ? "OK" : "The e-mail address or password is incorrect.",
                        "duedate", user != null ? user[2] : "") + "</auth>");
            } else if (path.startsWith("/widgetinfo/v1/contents/list/")) {
                xml(ex, contents(f));
            } else if (path.startsWith("/widgetinfo/v1/background/list/")) {
                String sid = path.replaceAll(".*/service_id/([^/]*)/.*", "$1");
                StringBuilder lists = new StringBuilder();
                CRC32 crc = new CRC32();
                for (String[] r : rows("widget.txt", -1)) {
                    if (r[0].equals("background")) {
                        lists.append("<list>").append(tags("name", r[1], "img", f + "bgimg/service_id/" + sid + "/" + r[2])).append("</list>");
                        sum(crc, r, "bgimg/" + r[2]);
                    }
                }
                xml(ex, "<background><update>" + Long.toHexString(crc.getValue()) + "</update>" + lists + "</background>");
            } else if (path.startsWith("/widgetinfo/v1/file/")) {
                file(ex, data.resolve("file/" + path.substring(20).replaceFirst("service_id/[^/]*/", "")));
            } else if (path.equals("/news/rss.xml")) {
                StringBuilder items = new StringBuilder();
                for (String[] r : rows("widget.txt", -1)) {
                    if (r[0].equals("news")) {
                        items.append("<item>").append(tags("title", r[3], "link", r[4], "category", r[2], "pubDate", r[1])).append("</item>");
                    }
                }
                xml(ex, "<rss version=\"2.0\"><channel><title>News</title>" + items + "</channel></rss>");
            } else if (path.equals("/api/ar/event_logs")) {
                List<String> logs = eventLogs.computeIfAbsent(field(body, "tid"), k -> new CopyOnWriteArrayList<>());
                Matcher m = Pattern.compile("\\{[^{}]*\\}").matcher(body.substring(body.indexOf("\"data\"") + 1));
                while (m.find()) {
                    logs.add(m.group());
                }
                send(ex, 200, "application/json", "{\"status\":200}");
            } else if (path.equals("/api/ar/video_profile")) {
                String[] p = videoProfiles.getOrDefault(field(body, "tid"), videoProfiles.get("*"));
                if (p == null) {
                    send(ex, 404, "application/json", "{\"status\":404}");
                } else {
                    send(ex, 200, "application/json", "{\"videoName\":\"" + p[0] + "\",\"startDate\":\"" + p[1]
                            + "\",\"endDate\":\"" + p[2] + "\"}");
                }
            } else if (path.startsWith("/api/stamp_ticket_delay_for_app/")) {
                String user = field(body, "oem_?user_?id");
                String key = path.substring(32) + "/" + (user.isEmpty() ? field(body, "login_?session_?id") : user);
                stampLogs.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(body);
                send(ex, 200, "application/json", "{\"status\":200}");
            } else if (path.startsWith("/privilege/") && !BASIC_AUTH.equals(h.getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"privilege\"");
                send(ex, 401, "text/plain", "Unauthorized");
            } else if (path.startsWith("/ticketsdk/")) {
                send(ex, 200, "text/plain; charset=UTF-8", ex.getRequestURI().toString());
            } else if (path.endsWith("/download.php")) {
                file(ex, data.resolve("www" + path.replace("download.php", "wallpaper/") + q.get("file")));
            } else {
                Path p = data.resolve("www" + path);
                file(ex, Files.isDirectory(p) ? p.resolve("index.html") : p);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", e.toString());
        }
    }

    private String versionStatus(String v) {
        try {
            return v == null ? "-1" : compare(v, minimumVersion) < 0 ? "2" : compare(v, currentVersion) < 0 ? "1" : "0";
        } catch (NumberFormatException e) {
            return "-1";
        }
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /** The widget contents: banner, count_down (each with its details) and image sections. */
    private String contents(String f) throws IOException {
        StringBuilder banner = new StringBuilder(), countDowns = new StringBuilder(), image = new StringBuilder();
        CRC32 bannerCrc = new CRC32(), imageCrc = new CRC32();
        List<String[]> rows = rows("widget.txt", -1);
        for (int i = 0; i < rows.size(); i++) {
            String[] r = rows.get(i);
            if (r[0].equals("banner")) {
                banner.append("<list>").append(tags("img", f + "bnr/" + r[1], "url", r[2])).append("</list>");
                sum(bannerCrc, r, "bnr/" + r[1]);
            } else if (r[0].equals("image")) {
                image.append("<list>").append(tags("start_date", r[2], "img", f + "img/" + r[1])).append("</list>");
                sum(imageCrc, r, "img/" + r[1]);
            } else if (r[0].equals("count_down")) {
                CRC32 crc = new CRC32();
                sum(crc, r, "countdown/" + r[2]);
                StringBuilder details = new StringBuilder();
                for (; i + 1 < rows.size() && rows.get(i + 1)[0].equals("detail"); i++) {
                    String[] d = rows.get(i + 1);
                    details.append("<detail>").append(tags("img", d[1], "start_date", d[2], "url", d[3])).append("</detail>");
                    sum(crc, d, null);
                }
                countDowns.append("<count_down><update>").append(Long.toHexString(crc.getValue())).append("</update>")
                        .append(tags("title", r[6], "event_date", r[3], "file", f + "countdown/" + r[2], "position", r[1],
                                "start_date", r[4], "end_date", r[5])).append(details).append("</count_down>");
            }
        }
        return "<contents><banner><update>" + Long.toHexString(bannerCrc.getValue()) + "</update>" + banner + "</banner>"
                + countDowns + "<image><update>" + Long.toHexString(imageCrc.getValue()) + "</update>" + image + "</image></contents>";
    }

    /** Adds a data row and the bytes of the file it names (under data/file) to an update stamp. */
    private void sum(CRC32 crc, String[] row, String file) throws IOException {
        crc.update(String.join("|", row).getBytes(StandardCharsets.UTF_8));
        if (file != null && Files.isRegularFile(data.resolve("file/" + file))) {
            crc.update(Files.readAllBytes(data.resolve("file/" + file)));
        }
    }

    /** The lines of a data file split at '|' (into at most limit fields), without blanks and # comments. */
    private List<String[]> rows(String file, int limit) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\\|", limit));
            }
        }
        return rows;
    }

    private static String tags(String... nameValues) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2) {
            String v = nameValues[i + 1] == null ? "" : nameValues[i + 1];
            sb.append('<').append(nameValues[i]).append('>')
                    .append(v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                    .append("</").append(nameValues[i]).append('>');
        }
        return sb.toString();
    }

    /** A form or query string's fields, decoded. */
    private static Map<String, String> form(String s) {
        Map<String, String> map = new HashMap<>();
        for (String kv : s == null ? new String[0] : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                map.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** A field of a form or flat JSON body, by name pattern; "" when absent. */
    private static String field(String body, String name) {
        Matcher m = Pattern.compile("(?i)\"?" + name + "\"?\\s*[:=]\\s*\"?([^\"&,}]*)").matcher(body);
        return m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : "";
    }

    private static void xml(HttpExchange ex, String xml) throws IOException {
        send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml);
    }

    private static void file(HttpExchange ex, Path p) throws IOException {
        if (Files.isRegularFile(p)) {
            String type = URLConnection.guessContentTypeFromName(p.toString());
            send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(p));
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
