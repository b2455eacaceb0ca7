/*
 * Stand-in for the two servers the app loads from, which can't be reached here: the
 * substitution-plan service iphone.dsbcontrol.de and the canteen's menu site secure.swe-hosting.de.
 * It serves both host names over HTTPS on 127.0.0.1:443 from the data files beside it:
 *   standin.properties  the one account that logs in, and the canteen id
 *   plan.txt            the plan rows, rendered as plan pages, one a day, dated from today
 *   menu.txt            the dishes by weekday, rendered as the week that holds the asked date
 * Its key (standin.p12, naming both hosts) and the app's trust store (truststore.p12) are made
 * with keytool when missing. The app keeps its addresses: hosts maps both names to 127.0.0.1.
 *
 * Run from the project's folder: java stubs/StandIn.java
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {
    static final Path DIR = Path.of("stubs");
    static final String STORE_PASS = "standin";
    static final String ZERO_ID = "00000000-0000-0000-0000-000000000000";
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.");
    static final Pattern AUTH = Pattern.compile("/iPhoneService\\.svc/DSB/authid/([^/]*)/([^/]*)");
    static final Pattern TIMETABLES = Pattern.compile("/iPhoneService\\.svc/DSB/timetables/([^/]+)");
    static final Pattern PAGE = Pattern.compile("/data/([^/]+)/(\\d+)\\.htm");
    static final Pattern MENU = Pattern.compile("/mp(\\d+)/speiseplan\\.cmd");
    static final Pattern DATE = Pattern.compile("(?:^|&)date=(\\d+)");

    /** The ids handed out by log-ins since the start. */
    static final Set<String> ids = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        makeKeys();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DIR.resolve("standin.p12").toFile())) {
            keys.load(in, STORE_PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Stand-in serves iphone.dsbcontrol.de and secure.swe-hosting.de on 127.0.0.1:443");
    }

    static void makeKeys() throws Exception {
        Path key = DIR.resolve("standin.p12");
        Path trust = DIR.resolve("truststore.p12");
        if (Files.exists(key) && Files.exists(trust))
            return;
        Files.deleteIfExists(key);
        Files.deleteIfExists(trust);
        Path cert = Files.createTempFile("standin", ".crt");
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        keytool(keytool, "-genkeypair", "-keystore", key.toString(), "-alias", "standin", "-keyalg", "RSA",
                "-dname", "CN=iphone.dsbcontrol.de", "-validity", "3650",
                "-ext", "SAN=dns:iphone.dsbcontrol.de,dns:secure.swe-hosting.de");
        keytool(keytool, "-exportcert", "-keystore", key.toString(), "-alias", "standin", "-file", cert.toString());
        keytool(keytool, "-importcert", "-noprompt", "-keystore", trust.toString(), "-alias", "standin",
                "-file", cert.toString());
        Files.delete(cert);
    }

    static void keytool(String... command) throws Exception {
        List<String> args = new ArrayList<>(List.of(command));
        args.addAll(List.of("-storetype", "PKCS12", "-storepass", STORE_PASS));
        Process p = new ProcessBuilder(args).inheritIO().start();
        if (p.waitFor() != 0)
            throw new IOException("keytool failed: " + args);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getRawPath();
            Properties config = new Properties();
            try (FileInputStream in = new FileInputStream(DIR.resolve("standin.properties").toFile())) {
                config.load(in);
            }
            Matcher m;
            if (host.equals("iphone.dsbcontrol.de")) {
                if ((m = AUTH.matcher(path)).matches()) {
                    String id = ZERO_ID;
                    // Account and password are percent-encoded path segments.
                    if (URLDecoder.decode(m.group(1), StandardCharsets.UTF_8).equals(config.getProperty("user"))
                            && URLDecoder.decode(m.group(2), StandardCharsets.UTF_8).equals(config.getProperty("pass"))) {
                        id = UUID.randomUUID().toString();
                        ids.add(id);
                    }
                    send(ex, 200, "application/json", "\"" + id + "\"", StandardCharsets.UTF_8);
                    return;
                }
                if ((m = TIMETABLES.matcher(path)).matches() && ids.contains(m.group(1))) {
                    send(ex, 200, "application/json", timetables(m.group(1)), StandardCharsets.UTF_8);
                    return;
                }
                if ((m = PAGE.matcher(path)).matches() && ids.contains(m.group(1))) {
                    List<List<String[]>> pages = planPages();
                    int n = Integer.parseInt(m.group(2));
                    if (n < pages.size()) {
                        send(ex, 200, "text/html; charset=iso-8859-1", planPage(pages.get(n)), StandardCharsets.ISO_8859_1);
                        return;
                    }
                }
            } else if (host.equals("secure.swe-hosting.de")) {
                String query = String.valueOf(ex.getRequestURI().getQuery());
                Matcher date = DATE.matcher(query);
                if ((m = MENU.matcher(path)).matches() && m.group(1).equals(config.getProperty("mensa"))
                        && query.contains("action=show") && date.find()) {
                    LocalDate day = Instant.ofEpochMilli(Long.parseLong(date.group(1))).atZone(ZoneId.systemDefault()).toLocalDate();
                    send(ex, 200, "text/html; charset=utf-8", menuPage(day), StandardCharsets.UTF_8);
                    return;
                }
            }
            send(ex, 404, "text/plain", "Not found", StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "Error", StandardCharsets.UTF_8);
        }
    }

    static void send(HttpExchange ex, int status, String type, String body, Charset charset) throws IOException {
        byte[] bytes = body.getBytes(charset);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The data lines of a file in stubs/, without comments and blank lines, split at ";". */
    static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(DIR.resolve(file), StandardCharsets.UTF_8))
            if (!line.isBlank() && !line.startsWith("#"))
                rows.add(line.split(";", -1));
        return rows;
    }

    static String timetables(String id) throws IOException {
        StringBuilder json = new StringBuilder("[");
        List<List<String[]>> pages = planPages();
        for (int i = 0; i < pages.size(); i++) {
            String day = LocalDate.now().plusDays(Integer.parseInt(pages.get(i).get(0)[0])).format(DAY);
            json.append(i == 0 ? "" : ",").append("{\"timetabletitle\":\"Vertretungsplan ").append(day)
                    .append("\",\"timetableurl\":\"https://iphone.dsbcontrol.de/data/").append(id)
                    .append('/').append(i).append(".htm\"}");
        }
        return json.append(']').toString();
    }

    /** The plan rows grouped into pages: a new page starts at each row of another day. */
    static List<List<String[]>> planPages() throws IOException {
        List<List<String[]>> pages = new ArrayList<>();
        String day = null;
        for (String[] row : rows("plan.txt")) {
            if (!row[0].isEmpty() && !row[0].equals(day)) {
                day = row[0];
                pages.add(new ArrayList<String[]>());
            }
            pages.get(pages.size() - 1).add(row);
        }
        return pages;
    }

    static String planPage(List<String[]> rows) {
        LocalDate date = LocalDate.now().plusDays(Integer.parseInt(rows.get(0)[0]));
        StringBuilder info = new StringBuilder();
        StringBuilder list = new StringBuilder();
        for (String[] row : rows) {
            if (row.length == 2) {
                info.append("<tr class='info'><td class='info' colspan=\"2\">").append(row[1]).append("</td></tr>\n");
                continue;
            }
            String[] cells = row.clone();
            if (!row[0].isEmpty())
                cells[0] = date.format(DAY);
            list.append("<tr class='list'>");
            for (String cell : cells)
                list.append("<td class=\"list\" align=\"center\">").append(cell.isEmpty() ? "&nbsp;" : cell).append("</td>");
            list.append("</tr>\n");
        }
        String weekday = date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.GERMANY);
        return "<html>\n<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\"></head>\n<body>\n"
                + "<div class=\"mon_title\">" + date.format(DAY) + date.getYear() + " " + weekday + "</div>\n"
                + (info.length() == 0 ? "" : "<table class=\"info\" >\n<tr class='info'><th class=\"info\" colspan=\"2\">Nachrichten zum Tag</th></tr>\n" + info + "</table>\n")
                + "<table class=\"mon_list\" >\n<tr class='list'><th class=\"list\">Datum</th><th class=\"list\">Klasse(n)</th>"
                + "<th class=\"list\">Stunde</th><th class=\"list\">Fach</th><th class=\"list\">Vertretung</th>"
                + "<th class=\"list\">Raum</th><th class=\"list\">Text</th></tr>\n" + list + "</table>\n</body>\n</html>\n";
    }

    /** The week from Monday to Sunday that holds day; the canteen cooks Monday to Friday. */
    static String menuPage(LocalDate day) throws IOException {
        LocalDate monday = day.with(DayOfWeek.MONDAY);
        List<String[]> dishes = rows("menu.txt");
        StringBuilder html = new StringBuilder("<html>\n<head><meta charset=\"utf-8\"></head>\n<body>\n<table class='speiseplan'>\n")
                .append("<tr><td class='speiseplan-head'>Speiseplan der Woche ab Montag, ").append(monday.format(DAY))
                .append("</td></tr>\n</table>\n");
        for (int i = 0; i < 7; i++) {
            LocalDate date = monday.plusDays(i);
            html.append("<table class='speiseplan-tag'>\n<tr><th>")
                    .append(date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.GERMANY)).append(", ")
                    .append(date.format(DAY)).append("</th></tr>\n");
            for (String[] dish : dishes)
                if (Integer.parseInt(dish[0]) == i + 1)
                    html.append("<tr><td class='speiseplan-tag'>\n<div class='name'>").append(dish[1])
                            .append("</div><div class='kennz'>").append(dish[2])
                            .append("</div><div class='getrennt'>").append(dish[3])
                            .append("</div><div class='preis'>").append(dish[4]).append("</div>\n</td></tr>\n");
            html.append("</table>\n");
        }
        return html.append("</body>\n</html>\n").toString();
    }
}
