/*
 * Stand-in for the vendor's servers, which can't be had here: configuration/update
 * (update.jsp), quick-dial resources and icons, the carousel service (getexturl.php), the favicon
 * service, the app list (getapp.php), statistics (online) and crash reports (bugreport.php).
 *
 * It is an HTTP proxy on this machine: the app reaches it through the JVM settings
 * http.proxyHost/http.proxyPort, so the app's own URLs stay as they are. Every answer is made
 * from the files of the data folder it is given:
 *   update.xml           the configuration XML, for any .../update.jsp
 *   apps.jsonl           the app list, one JSON object a line; .../getapp.php?page=n answers
 *                        {"content":[...],"nextpage":true|false} with PAGE_SIZE lines a page
 *   carousel.jsonl       carousel entries, one a line, each starting {"id":<n>,"ver":<n>,
 *                        a POST to .../getexturl.php answers, as a JSON array, those whose id is
 *                        in the form's idlist with a higher version than the one listed there
 *   favicons/<host>.png  a request with a url parameter (the favicon service) answers
 *                        {"png-url":"<this file's URL>"} when the site's host has one
 *   any other file       the file at the URL's path: http://host/res/qd.xml is res/qd.xml
 * .../online and .../bugreport.php are answered 200; a missing file is 404. Each request is
 * appended to requests.log in the data folder: method, URL and, for a POST, the body.
 *
 * Run alone: java stubs/VendorStub.java <data dir> <port>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VendorStub {
    public static final int PAGE_SIZE = 10;

    private static final Pattern LISTED = Pattern.compile("\"id\"\\s*:\\s*(-?\\d+)\\s*,\\s*\"version\"\\s*:\\s*(-?\\d+)");
    private static final Pattern ENTRY = Pattern.compile("^\\{\"id\":(-?\\d+),\"ver\":(-?\\d+)");

    private final File mData;
    private final HttpServer mServer;

    public VendorStub(File dataDir, int port) throws IOException {
        mData = dataDir;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts serving and returns the port. */
    public int start() {
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = new VendorStub(new File(args[0]), Integer.parseInt(args[1])).start();
        System.out.println("VendorStub serving " + args[0] + " on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        log(exchange.getRequestMethod() + " " + uri + (body.isEmpty() ? "" : " " + body));
        String path = uri.getPath();
        byte[] answer;
        if (path.endsWith("/update.jsp")) {
            answer = read("update.xml");
        } else if (path.endsWith("/getapp.php")) {
            answer = appPage(Integer.parseInt(parameter(uri.getRawQuery(), "page")));
        } else if (path.endsWith("/getexturl.php")) {
            answer = carousel(parameter(body, "idlist"));
        } else if (parameter(uri.getRawQuery(), "url") != null) {
            answer = favicon(uri.getHost(), URI.create(parameter(uri.getRawQuery(), "url")).getHost());
        } else if (path.endsWith("/online") || path.endsWith("/bugreport.php")) {
            answer = new byte[0];
        } else {
            answer = read(path);
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
    }

    private byte[] appPage(int page) throws IOException {
        List<String> apps = lines("apps.jsonl");
        if (apps == null) {
            return null;
        }
        int from = Math.min((page - 1) * PAGE_SIZE, apps.size());
        int to = Math.min(from + PAGE_SIZE, apps.size());
        return ("{\"content\":[" + String.join(",", apps.subList(from, to)) + "],\"nextpage\":"
                + (to < apps.size()) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private byte[] carousel(String idlist) throws IOException {
        List<String> entries = lines("carousel.jsonl");
        if (entries == null || idlist == null) {
            return null;
        }
        Map<String, Integer> listed = new HashMap<>();
        Matcher m = LISTED.matcher(idlist);
        while (m.find()) {
            listed.put(m.group(1), Integer.parseInt(m.group(2)));
        }
        List<String> newer = new ArrayList<>();
        for (String entry : entries) {
            Matcher e = ENTRY.matcher(entry);
            if (e.find() && listed.containsKey(e.group(1)) && Integer.parseInt(e.group(2)) > listed.get(e.group(1))) {
                newer.add(entry);
            }
        }
        return ("[" + String.join(",", newer) + "]").getBytes(StandardCharsets.UTF_8);
    }

    private byte[] favicon(String serviceHost, String siteHost) {
        String icon = "/favicons/" + siteHost + ".png";
        if (!new File(mData, icon).isFile()) {
            return null;
        }
        return ("{\"png-url\":\"http://" + serviceHost + icon + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    private byte[] read(String name) throws IOException {
        File file = new File(mData, name);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private List<String> lines(String name) throws IOException {
        File file = new File(mData, name);
        if (!file.isFile()) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    /** The decoded value of the name in a query or form body, or null. */
    private static String parameter(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private synchronized void log(String line) throws IOException {
        Files.write(new File(mData, "requests.log").toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
