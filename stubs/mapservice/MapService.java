/*
 * Stand-in for the app's map service (AppController.baseUrl, http://service.example/map/), a small
 * HTTP server on a loopback port. The app keeps its URL; the JVM that runs it is pointed here by
 * http.proxyHost=127.0.0.1 and http.proxyPort=PORT (MicroEmulator opens http:// through
 * java.net.URLConnection). Start: mvn -q compile exec:java@service, with the system properties
 * mapservice.port (default 8431), mapservice.maps (the folder whose *.map files it serves, default
 * src/main/resources), mapservice.version (the version it offers, default the app's own 1.1.5),
 * mapservice.message and mapservice.update (notes sent at sign-in). Places, events and feedback it
 * is sent are kept in memory while it runs.
 *
 * info.php?uid=&pwd=          sign-in: any non-empty id and password get a fresh session id
 * ?act=maplist&sid=           id|name|description|size of each map in the folder, one a line
 * ?act=downloadmap&uname=&pwd=&value=ID   the map's bytes, or err:...
 * uploadplace.php?a=add&name=&des=&add=&dist=&city=&tel=&x=&y=&sid=   stores a place
 * search.php?t=search&s=&x=&y=&sid=   stored places whose name contains s, nearest first, or err|...
 * ?act=addevent&value=, ?act=feedback&value=   stored, answered ok
 */
package mapservice;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class MapService {

    private final File folder;
    /** The version offered at sign-in, and the notes sent with it (null: none). */
    public volatile String version, message, update;
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final List<String[]> places = new ArrayList<String[]>();
    private final List<String> events = new ArrayList<String>();
    /** Map file names in the order first listed: a map's id is its place here. */
    private final List<String> mapIds = new ArrayList<String>();
    private final Random random = new Random();
    private HttpServer server;

    public MapService(File folder, String version) {
        this.folder = folder;
        this.version = version;
    }

    public static void main(String[] args) throws Exception {
        MapService service = new MapService(new File(System.getProperty("mapservice.maps", "src/main/resources")),
                System.getProperty("mapservice.version", "1.1.5"));
        service.message = System.getProperty("mapservice.message");
        service.update = System.getProperty("mapservice.update");
        int port = service.start(Integer.getInteger("mapservice.port", 8431));
        System.out.println("map service on 127.0.0.1:" + port + ", maps from " + service.folder.getAbsolutePath());
        Thread.currentThread().join();
    }

    /** Listens on the loopback port (0: any free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                reply(exchange, answer(exchange.getRequestURI().getPath(), params(exchange.getRequestURI().getQuery())));
            } catch (RuntimeException e) {
                reply(exchange, ("err:" + e).getBytes("UTF-8"));
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized byte[] answer(String path, Map<String, String> p) throws IOException {
        String act = p.get("act");
        if (path.endsWith("/info.php")) {
            return text(signIn(p.get("uid"), p.get("pwd")));
        } else if (path.endsWith("/uploadplace.php")) {
            if (!sessions.containsKey(p.get("sid"))) {
                return text("err: not signed in");
            }
            String[] place = {String.valueOf(places.size() + 1), p.get("name"), p.get("des"), p.get("add"),
                    p.get("dist"), p.get("city"), p.get("tel"), number(p.get("x")), number(p.get("y"))};
            places.add(place);
            return text("Saved " + place[1] + " (#" + place[0] + ")");
        } else if (path.endsWith("/search.php")) {
            return text(search(p));
        } else if ("maplist".equals(act)) {
            if (!sessions.containsKey(p.get("sid"))) {
                return text("err:not signed in");
            }
            StringBuilder list = new StringBuilder();
            File[] maps = maps();
            for (int i = 0; i < maps.length; i++) {
                String name = maps[i].getName();
                if (!mapIds.contains(name)) {
                    mapIds.add(name);
                }
                list.append(mapIds.indexOf(name)).append('|').append(name, 0, name.length() - 4).append('|')
                        .append(new SimpleDateFormat("yyyy-MM-dd").format(new Date(maps[i].lastModified())))
                        .append('|').append(maps[i].length()).append('\n');
            }
            return text(list.toString());
        } else if ("downloadmap".equals(act)) {
            if (empty(p.get("uname")) || empty(p.get("pwd"))) {
                return text("err:sign in first");
            }
            int id = p.get("value") != null && p.get("value").matches("\\d+") ? Integer.parseInt(p.get("value")) : -1;
            File map = id < mapIds.size() && id >= 0 ? new File(folder, mapIds.get(id)) : null;
            return map != null && map.isFile() ? Files.readAllBytes(map.toPath()) : text("err:no such map");
        } else if ("addevent".equals(act) || "feedback".equals(act)) {
            events.add(act + " " + p.get("value"));
            return text("ok");
        }
        return text("err:unknown request");
    }

    private String signIn(String uid, String pwd) {
        if (empty(uid) || empty(pwd)) {
            return "sid err Enter your id and password\n";
        }
        String sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        sessions.put(sid, uid);
        StringBuilder body = new StringBuilder("sid ").append(sid).append("\nver ").append(version).append('\n');
        if (update != null) {
            body.append("update ").append(update).append('\n');
        }
        if (message != null) {
            body.append("mes ").append(message).append('\n');
        }
        return body.toString();
    }

    /** Stored places whose name holds the query, nearest to x, y first; field 10 is the distance. */
    private String search(Map<String, String> p) {
        if (!sessions.containsKey(p.get("sid"))) {
            return "err|Not signed in";
        }
        String query = p.get("s") == null ? "" : p.get("s").toLowerCase();
        long x = Long.parseLong(number(p.get("x"))), y = Long.parseLong(number(p.get("y")));
        List<Object[]> found = new ArrayList<Object[]>();
        for (String[] place : places) {
            if (place[1] != null && place[1].toLowerCase().contains(query)) {
                long dx = Long.parseLong(place[7]) - x, dy = Long.parseLong(place[8]) - y;
                found.add(new Object[] {place, (long) Math.sqrt(dx * dx + dy * dy)});
            }
        }
        if (found.isEmpty()) {
            return "err|No place found";
        }
        found.sort((a, b) -> Long.compare((Long) a[1], (Long) b[1]));
        StringBuilder body = new StringBuilder();
        for (Object[] f : found) {
            for (String field : (String[]) f[0]) {
                body.append(field == null ? "" : field).append('|');
            }
            body.append(f[1]).append('|');
        }
        return body.substring(0, body.length() - 1);
    }

    private File[] maps() {
        File[] maps = folder.listFiles((dir, name) -> name.endsWith(".map"));
        if (maps == null) {
            return new File[0];
        }
        Arrays.sort(maps);
        return maps;
    }

    /** The query's parameters; the app writes '_' for the spaces it can't send. */
    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1).replace('_', ' '));
                }
            }
        }
        return params;
    }

    private static String number(String s) {
        return s != null && s.matches("-?\\d+") ? s : "0";
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static byte[] text(String s) throws IOException {
        return s.getBytes("UTF-8");
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
