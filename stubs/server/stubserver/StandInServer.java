/*
 * Stand-in for the recording service's REST API, which can't be had here: a small HTTP server on
 * 127.0.0.1 that serves every endpoint the app's Retrofit interfaces declare (services/ApiService
 * and api/*) from in-memory state seeded by seed.json, plus the pictures its JSON points at.
 * Written for this project's tests and manual runs; it is not the real service.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The stand-in server. Start it, point the app's base URL at {@link #url()}, and read its state
 * with the query methods below. Broadcasts are laid out around the day the server starts, in the
 * JVM's time zone, so "today" always has a programme.
 */
public final class StandInServer {
    private static final Pattern PICTURE = Pattern.compile("images/(\\d{1,4})/(\\d{1,4})/([0-9a-fA-F]{6})\\.png");
    private static final Pattern GENRE_PICTURE = Pattern.compile("tv-bilder/normal/thumb/(\\d+)\\.jpg");
    private static final Pattern MEDIA = Pattern.compile("media/(\\d+)/([a-z]{2})\\.mp4");
    private static final int MAX_SIDE = 2048;

    private final Object lock = new Object();
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    private final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
    private HttpServer http;
    private ExecutorService executor;
    private String url;
    private Catalog catalog;
    private Accounts accounts;
    private Api api;

    /**
     * Binds a free port on 127.0.0.1, loads seed.json from the class path and starts serving.
     *
     * @return this server
     */
    public StandInServer start() {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
            JsonObject seed = readSeed();
            catalog = new Catalog(seed, url, ZoneId.systemDefault(), LocalDate.now(ZoneId.systemDefault()));
            accounts = new Accounts(seed, catalog);
            api = new Api(catalog, accounts);
        } catch (IOException | ApiError e) {
            throw new IllegalStateException("The stand-in server could not start", e);
        }
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        http.createContext("/", this::serve);
        http.setExecutor(executor);
        http.start();
        return this;
    }

    private static JsonObject readSeed() throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream("/seed.json");
        if (in == null) {
            throw new IOException("seed.json is not on the class path");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    /**
     * The base URL, "http://127.0.0.1:PORT/".
     *
     * @return the URL the app's Retrofit base URL is set to
     */
    public String url() {
        return url;
    }

    /** Stops serving and frees the port. */
    public void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    /**
     * Opens a session for an account without its password, as a log-in would.
     *
     * @param email the account's e-mail
     * @return the token the app sends as "Authorization: Token &lt;token&gt;"
     */
    public String issueToken(String email) {
        synchronized (lock) {
            return accounts.issueToken(user(email));
        }
    }

    private Accounts.User user(String email) {
        Accounts.User user = accounts.find(email);
        if (user == null) {
            throw new IllegalArgumentException("No account " + email);
        }
        return user;
    }

    // ---- state, for tests ----

    /**
     * The id of a broadcast of the seed's schedule.
     *
     * @param channelId the channel
     * @param day       days from the server's start date (0 today, -1 yesterday, 1 tomorrow)
     * @param time      the slot's start "HH:mm"
     * @return the broadcast id, or -1 when there is no such broadcast
     */
    public int broadcastId(int channelId, int day, String time) {
        Catalog.Broadcast b = catalog.broadcastAt(channelId, day, time);
        return b == null ? -1 : b.id;
    }

    /**
     * The title of a broadcast.
     *
     * @param broadcastId the broadcast
     * @return its title, or null for an unknown id
     */
    public String broadcastTitle(int broadcastId) {
        Catalog.Broadcast b = catalog.broadcasts.get(broadcastId);
        return b == null ? null : b.programme.title;
    }

    /**
     * The ids of the broadcasts a user has recordings of, latest end first.
     *
     * @param email the account
     * @return the broadcast ids
     */
    public List<Integer> recordingIds(String email) {
        synchronized (lock) {
            List<Integer> ids = new ArrayList<>();
            for (Accounts.Recording r : accounts.sorted(user(email).recordings.values())) {
                ids.add(r.broadcastId);
            }
            return ids;
        }
    }

    /**
     * The status of a user's recording: "queued", "recorded" or "archived".
     *
     * @param email       the account
     * @param broadcastId the recorded broadcast
     * @return the status, or null when the user has no recording of it
     */
    public String recordingStatus(String email, int broadcastId) {
        synchronized (lock) {
            Accounts.Recording r = user(email).recordings.get(broadcastId);
            return r == null ? null : accounts.status(r);
        }
    }

    /**
     * The resume position of a user's recording.
     *
     * @param email       the account
     * @param broadcastId the recorded broadcast
     * @return seconds, or -1 when the user has no recording of it
     */
    public int resumeTime(String email, int broadcastId) {
        synchronized (lock) {
            Accounts.Recording r = user(email).recordings.get(broadcastId);
            return r == null ? -1 : r.resumeTime;
        }
    }

    /**
     * A user's recording assistants as "type:uid", e.g. "series:1", in creation order.
     *
     * @param email the account
     * @return the assistants' targets
     */
    public List<String> assistants(String email) {
        synchronized (lock) {
            List<String> list = new ArrayList<>();
            for (Accounts.Assistant a : user(email).assistants.values()) {
                list.add(a.type + ":" + a.uid);
            }
            return list;
        }
    }

    /**
     * The id of a user's assistant for a target.
     *
     * @param email the account
     * @param type  "genre", "series", "filter", "channel" or "compilation"
     * @param uid   the target's id as a string
     * @return the assistant id, or -1 when there is none
     */
    public int assistantId(String email, String type, String uid) {
        synchronized (lock) {
            for (Accounts.Assistant a : user(email).assistants.values()) {
                if (a.type.equals(type) && a.uid.equals(uid)) {
                    return a.id;
                }
            }
            return -1;
        }
    }

    /**
     * The ids of the public compilations a user follows.
     *
     * @param email the account
     * @return compilation ids
     */
    public List<Integer> followedCompilations(String email) {
        synchronized (lock) {
            List<Integer> ids = new ArrayList<>();
            for (Accounts.Collection c : user(email).collections.values()) {
                if (c.type.equals("compilation")) {
                    ids.add(c.typeId);
                }
            }
            return ids;
        }
    }

    /**
     * Whether an account exists.
     *
     * @param email the e-mail
     * @return true when an account has it
     */
    public boolean hasAccount(String email) {
        synchronized (lock) {
            return accounts.find(email) != null;
        }
    }

    /**
     * Whether a user has seen the tutorial (set by POST api/v2/switch.json).
     *
     * @param email the account
     * @return the flag
     */
    public boolean isTutorialSeen(String email) {
        synchronized (lock) {
            return user(email).tutorialSeen;
        }
    }

    /**
     * How often a verification mail was asked for again.
     *
     * @param email the account
     * @return the number of resends
     */
    public int verificationResends(String email) {
        synchronized (lock) {
            return user(email).resends;
        }
    }

    /**
     * Confirms an account's e-mail, as the link in the verification mail would.
     *
     * @param email the account
     */
    public void verify(String email) {
        synchronized (lock) {
            user(email).verified = true;
        }
    }

    /**
     * The skips of a broadcast as {from, to} pairs in seconds, by start.
     *
     * @param broadcastId the broadcast
     * @return the ranges
     */
    public List<int[]> skips(int broadcastId) {
        synchronized (lock) {
            List<int[]> ranges = new ArrayList<>();
            for (int[] range : catalog.broadcasts.get(broadcastId).skips) {
                ranges.add(range.clone());
            }
            ranges.sort((a, b) -> a[0] - b[0]);
            return ranges;
        }
    }

    /**
     * The requests served so far, in arrival order, as "METHOD /path" without the query.
     *
     * @return e.g. ["GET /api/v2/broadcasts/31500.json", ...]
     */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        Api.Reply reply;
        try {
            Request request = Request.read(exchange);
            requests.add(request.method + " /" + request.path);
            if (api.handles(request.path)) {
                synchronized (lock) {
                    reply = api.handle(request);
                }
            } else {
                reply = file(request);
            }
        } catch (ApiError e) {
            reply = Api.error(e);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Api.error(new ApiError(500, "Interner Fehler: " + e));
        }
        try {
            if (reply.contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            }
            boolean empty = reply.body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
            if (!empty) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * A picture /images/W/H/RRGGBB.png, a genre's picture /tv-bilder/normal/thumb/IMAGE_ID.jpg in
     * the genre's colour, or a media file /media/ID/QUALITY.mp4.
     */
    private Api.Reply file(Request request) throws ApiError {
        if (!request.method.equals("GET") && !request.method.equals("HEAD")) {
            throw new ApiError(405, "Die Methode " + request.method + " ist hier nicht erlaubt.");
        }
        Matcher m = PICTURE.matcher(request.path);
        if (m.matches()) {
            int width = Integer.parseInt(m.group(1));
            int height = Integer.parseInt(m.group(2));
            if (width < 1 || height < 1 || width > MAX_SIDE || height > MAX_SIDE) {
                throw ApiError.notFound("Kein Bild in dieser Größe.");
            }
            String color = m.group(3);
            byte[] png = pictures.computeIfAbsent(request.path, path -> picture(width, height, color, "png"));
            return new Api.Reply(200, "image/png", png);
        }
        m = GENRE_PICTURE.matcher(request.path);
        if (m.matches()) {
            int imageId = Integer.parseInt(m.group(1));
            Catalog.Genre genre = catalog.genres.values().stream().filter(g -> g.imageId == imageId).findFirst()
                    .orElseThrow(() -> ApiError.notFound("Kein Genrebild mit dieser Nummer."));
            String color = genre.color != null ? genre.color : Catalog.FALLBACK_COLOR;
            return new Api.Reply(200, "image/jpeg", pictures.computeIfAbsent(request.path, path -> picture(320, 320, color, "jpg")));
        }
        m = MEDIA.matcher(request.path);
        if (m.matches()) {
            int id = Integer.parseInt(m.group(1));
            if (!catalog.broadcasts.containsKey(id)) {
                throw ApiError.notFound("Die Sendung wurde nicht gefunden.");
            }
            // A parseable MP4 as long as the broadcast: players learn its duration from it.
            return new Api.Reply(200, "video/mp4", Media.mp4(catalog.broadcasts.get(id).duration * 60));
        }
        throw ApiError.notFound("Unbekannte Adresse: /" + request.path);
    }

    /** A solid-colour picture in the format ("png" or "jpg"). */
    private static byte[] picture(int width, int height, String color, String format) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        Arrays.fill(pixels, Integer.parseInt(color, 16));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * Starts a server and prints its URL; it runs until the process is stopped.
     *
     * @param args unused
     * @throws InterruptedException when the waiting main thread is interrupted
     */
    public static void main(String[] args) throws InterruptedException {
        StandInServer server = new StandInServer().start();
        System.out.println(server.url());
        Thread.currentThread().join();
    }
}
