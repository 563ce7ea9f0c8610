/*
 * Part of the stand-in for the recording service's REST API (a test and development replacement,
 * not the real service): the routes, one per endpoint the app's Retrofit interfaces declare.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.IntUnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dispatches a request to its route and turns the result or the ApiError into an answer.
 */
final class Api {
    /** An answer: status, content type and body (empty for 204). */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private interface Handler {
        Reply handle(Request request, String[] groups) throws ApiError;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(pattern);
            this.handler = handler;
        }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String[] ASSISTANT_TARGETS = {"genre", "series", "filter", "channel", "compilation"};

    private final Catalog catalog;
    private final Accounts accounts;
    private final List<Route> routes = new ArrayList<>();
    private final IntUnaryOperator counts;

    Api(Catalog catalog, Accounts accounts) {
        this.catalog = catalog;
        this.accounts = accounts;
        this.counts = accounts::recordCount;
        String v2 = "api/v2/";
        String id = "(\\d+)";

        // programme
        route("GET", v2 + "filters.json", this::filters);
        route("GET", v2 + "filters/([^/]+)/broadcasts.json", this::filterBroadcasts);
        route("GET", v2 + "filters/([^/]+)/series.json", this::filterSeries);
        route("GET", v2 + "channels.json", this::channels);
        route("GET", v2 + "channel_groups.json", this::channelGroups);
        route("GET", v2 + "channels/" + id + "/broadcasts.json", this::channelBroadcasts);
        route("GET", v2 + "broadcasts/search.json", this::searchBroadcasts);
        route("GET", v2 + "broadcasts/" + id + ".json", this::broadcast);
        route("GET", v2 + "broadcasts/" + id + "/similar.json", this::similarBroadcasts);
        route("GET", v2 + "broadcasts/" + id + "/images.json", this::broadcastImages);
        route("GET", v2 + "broadcasts/" + id + "/skips.json", this::skips);
        route("POST", v2 + "broadcasts/" + id + "/skips.json", this::addSkip);
        route("GET", v2 + "series/" + id + "/broadcasts.json", this::seriesBroadcasts);
        route("GET", v2 + "genres.json", this::genres);
        route("GET", v2 + "genres/" + id + "/broadcasts.json", this::genreBroadcasts);
        route("GET", v2 + "products.json", this::products);
        route("GET", v2 + "recording_compilations/public.json", this::publicCompilations);
        route("GET", v2 + "recording_compilations/" + id + "/broadcasts.json", this::compilationBroadcasts);
        route("DELETE", v2 + "recording_compilations/" + id + ".json", this::unfollowCompilation);

        // accounts
        route("POST", v2 + "auth_token.json", this::logIn);
        route("DELETE", v2 + "auth_token.json", this::logOut);
        route("POST", v2 + "auth/google_id_token/callback", this::googleLogIn);
        route("POST", v2 + "user.json", this::register);
        route("GET", v2 + "user.json", this::user);
        route("PUT", v2 + "user.json", this::updateUser);
        route("POST", v2 + "user/resend_verification.json", this::resendVerification);
        route("POST", v2 + "switch.json", this::tutorialSeen);
        route("GET", v2 + "subscription.json", this::subscription);

        // recordings
        route("GET", v2 + "recordings.json", this::recordings);
        route("POST", v2 + "recordings.json", this::createRecording);
        route("GET", v2 + "recordings/search.json", this::searchRecordings);
        route("GET", v2 + "recordings/" + id + ".json", this::recording);
        route("PUT", v2 + "recordings/" + id + ".json", this::updateRecording);
        route("DELETE", v2 + "recordings/" + id + ".json", this::deleteRecording);
        route("GET", v2 + "recordings/" + id + "/similar.json", this::similarRecordings);

        // assistants and collections
        route("GET", v2 + "recording_assistants.json", this::assistants);
        route("POST", v2 + "recording_assistants.json", this::createAssistant);
        route("GET", v2 + "recording_assistants/" + id + ".json", this::assistant);
        route("PUT", v2 + "recording_assistants/" + id + ".json", this::updateAssistant);
        route("DELETE", v2 + "recording_assistants/" + id + ".json", this::deleteAssistant);
        route("GET", v2 + "recording_collections.json", this::collections);
    }

    private void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    /** Whether a path belongs to the API (and not to the pictures or media). */
    boolean handles(String path) {
        return path.startsWith("api/");
    }

    Reply handle(Request request) {
        boolean pathKnown = false;
        try {
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(request.path);
                if (!m.matches()) {
                    continue;
                }
                pathKnown = true;
                if (!route.method.equals(request.method)) {
                    continue;
                }
                String[] groups = new String[m.groupCount()];
                for (int i = 0; i < groups.length; i++) {
                    groups[i] = m.group(i + 1);
                }
                return route.handler.handle(request, groups);
            }
            if (pathKnown) {
                throw new ApiError(405, "Die Methode " + request.method + " ist hier nicht erlaubt.");
            }
            throw ApiError.notFound("Unbekannte Adresse: /" + request.path);
        } catch (ApiError e) {
            return error(e);
        }
    }

    static Reply error(ApiError e) {
        return json(e.status, e.body());
    }

    static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(String key, JsonElement value) {
        JsonObject root = new JsonObject();
        root.add(key, value);
        return json(200, root);
    }

    private static Reply created(String key, JsonElement value) {
        JsonObject root = new JsonObject();
        root.add(key, value);
        return json(201, root);
    }

    private static Reply noContent() {
        return new Reply(204, null, new byte[0]);
    }

    private static int id(String[] groups) {
        return Integer.parseInt(groups[0]);
    }

    // ---- programme ----

    private JsonArray broadcastList(List<Catalog.Broadcast> list, Request request) throws ApiError {
        int perPage = request.queryInt("per_page", 0);
        Accounts.User user = accounts.userFor(request.token);
        JsonArray out = new JsonArray();
        for (Catalog.Broadcast b : list) {
            if (perPage > 0 && out.size() >= perPage) {
                break;
            }
            out.add(catalog.broadcastJson(b, accounts.isFinished(user, b.id)));
        }
        return out;
    }

    private Reply broadcasts(List<Catalog.Broadcast> list, Request request) throws ApiError {
        return ok("broadcasts", broadcastList(list, request));
    }

    private Reply filters(Request request, String[] groups) {
        JsonArray list = new JsonArray();
        for (Catalog.Filter f : catalog.filters.values()) {
            list.add(catalog.filterJson(f));
        }
        return ok("filters", list);
    }

    private Reply filterBroadcasts(Request request, String[] groups) throws ApiError {
        Catalog.Filter f = catalog.filter(groups[0]);
        return broadcasts(catalog.filterBroadcasts(f, counts), request);
    }

    private Reply filterSeries(Request request, String[] groups) throws ApiError {
        Catalog.Filter f = catalog.filter(groups[0]);
        int perPage = request.queryInt("per_page", 0);
        JsonArray list = new JsonArray();
        for (Catalog.Series s : catalog.filterSeries(f, counts)) {
            if (perPage > 0 && list.size() >= perPage) {
                break;
            }
            list.add(catalog.seriesJson(s));
        }
        return ok("series", list);
    }

    private Reply channels(Request request, String[] groups) {
        JsonArray list = new JsonArray();
        for (Catalog.Channel c : catalog.channels.values()) {
            list.add(catalog.channelJson(c));
        }
        return ok("channels", list);
    }

    private Reply channelGroups(Request request, String[] groups) {
        JsonArray list = new JsonArray();
        for (Catalog.Group g : catalog.groups) {
            list.add(catalog.groupJson(g));
        }
        return ok("channel_groups", list);
    }

    private Reply channelBroadcasts(Request request, String[] groups) throws ApiError {
        Catalog.Channel channel = catalog.channel(id(groups));
        String date = request.query("date");
        if (date == null) {
            throw ApiError.invalid("Bitte gib einen Tag an (date=yyyy-MM-dd).");
        }
        LocalDate day;
        try {
            day = LocalDate.parse(date.trim());
        } catch (DateTimeParseException e) {
            throw ApiError.invalid("Ungültiges Datum: " + date);
        }
        List<Catalog.Broadcast> list = new ArrayList<>();
        for (Catalog.Broadcast b : catalog.timeline) {
            if (b.channel == channel && b.startsAt.toLocalDate().equals(day)) {
                list.add(b);
            }
        }
        return broadcasts(list, request);
    }

    private static boolean titleMatches(String title, String query) {
        return title.toLowerCase(Locale.GERMAN).contains(query.toLowerCase(Locale.GERMAN));
    }

    private Reply searchBroadcasts(Request request, String[] groups) throws ApiError {
        String title = request.query("title");
        List<Catalog.Broadcast> list = new ArrayList<>();
        if (title != null && !title.trim().isEmpty()) {
            for (Catalog.Broadcast b : catalog.listing()) {
                if (titleMatches(b.programme.title, title.trim())) {
                    list.add(b);
                }
            }
        }
        return broadcasts(list, request);
    }

    private Reply broadcast(Request request, String[] groups) throws ApiError {
        Catalog.Broadcast b = catalog.broadcast(id(groups));
        Accounts.User user = accounts.userFor(request.token);
        return ok("broadcast", catalog.broadcastJson(b, accounts.isFinished(user, b.id)));
    }

    private boolean similar(Catalog.Broadcast a, Catalog.Broadcast b) {
        if (a.id == b.id) {
            return false;
        }
        int series = a.programme.seriesId;
        return (series != 0 && series == b.programme.seriesId) || a.programme.genreId == b.programme.genreId;
    }

    private Reply similarBroadcasts(Request request, String[] groups) throws ApiError {
        Catalog.Broadcast b = catalog.broadcast(id(groups));
        List<Catalog.Broadcast> list = new ArrayList<>();
        for (Catalog.Broadcast other : catalog.listing()) {
            if (similar(b, other)) {
                list.add(other);
            }
        }
        return broadcasts(list, request);
    }

    private Reply broadcastImages(Request request, String[] groups) throws ApiError {
        return ok("images", catalog.galleryJson(catalog.broadcast(id(groups))));
    }

    private Reply skips(Request request, String[] groups) throws ApiError {
        return json(200, catalog.skipsJson(catalog.broadcast(id(groups))));
    }

    private Reply addSkip(Request request, String[] groups) throws ApiError {
        accounts.require(request.token);
        Catalog.Broadcast b = catalog.broadcast(id(groups));
        int from = request.fieldInt("skip[from]", -1);
        int to = request.fieldInt("skip[to]", -1);
        if (from < 0 || to <= from || to > b.duration * 60 + 600) {
            throw ApiError.invalid("Ungültiger Bereich: von " + from + " bis " + to + " Sekunden.");
        }
        b.skips.add(new int[] {from, to});
        JsonObject skip = new JsonObject();
        skip.addProperty("from", from);
        skip.addProperty("to", to);
        return created("skip", skip);
    }

    private Reply seriesBroadcasts(Request request, String[] groups) throws ApiError {
        Catalog.Series s = catalog.series(id(groups));
        List<Catalog.Broadcast> list = new ArrayList<>();
        for (Catalog.Broadcast b : catalog.listing()) {
            if (b.programme.seriesId == s.id) {
                list.add(b);
            }
        }
        return broadcasts(list, request);
    }

    private Reply genres(Request request, String[] groups) {
        JsonArray list = new JsonArray();
        for (Catalog.Genre g : catalog.topGenres) {
            list.add(catalog.genreJson(g, true));
        }
        return ok("genres", list);
    }

    private Reply genreBroadcasts(Request request, String[] groups) throws ApiError {
        Catalog.Genre g = catalog.genre(id(groups));
        List<Catalog.Broadcast> list = new ArrayList<>();
        for (Catalog.Broadcast b : catalog.listing()) {
            if (catalog.inGenre(b, g.id)) {
                list.add(b);
            }
        }
        return broadcasts(list, request);
    }

    private Reply products(Request request, String[] groups) {
        Accounts.User user = accounts.userFor(request.token);
        int activePack = user == null ? -1 : user.subscription.packId;
        JsonArray list = new JsonArray();
        for (JsonObject product : catalog.products) {
            list.add(catalog.productJson(product, activePack));
        }
        return ok("products", list);
    }

    private Reply publicCompilations(Request request, String[] groups) {
        JsonArray list = new JsonArray();
        for (Catalog.Compilation c : catalog.compilations.values()) {
            list.add(catalog.compilationJson(c, accounts.followers(c.id)));
        }
        return ok("recording_compilations", list);
    }

    private Reply compilationBroadcasts(Request request, String[] groups) throws ApiError {
        Catalog.Compilation c = catalog.compilation(id(groups));
        List<Catalog.Broadcast> list = new ArrayList<>();
        for (Catalog.Broadcast b : catalog.listing()) {
            if (c.programmeKeys.contains(b.programme.key)) {
                list.add(b);
            }
        }
        return broadcasts(list, request);
    }

    private Reply unfollowCompilation(Request request, String[] groups) throws ApiError {
        Accounts.User user = accounts.require(request.token);
        catalog.compilation(id(groups));
        accounts.unfollow(user, id(groups));
        return noContent();
    }

    // ---- accounts ----

    private Reply session(int status, Accounts.User user) {
        JsonObject root = new JsonObject();
        root.addProperty("token", accounts.issueToken(user));
        root.add("user", accounts.userJson(user));
        return json(status, root);
    }

    private Reply logIn(Request request, String[] groups) throws ApiError {
        Accounts.User user = accounts.logIn(request.field("auth_token[email]"), request.field("auth_token[password]"));
        return session(200, user);
    }

    private Reply logOut(Request request, String[] groups) throws ApiError {
        accounts.require(request.token);
        accounts.endSession(request.token);
        return noContent();
    }

    private Reply googleLogIn(Request request, String[] groups) throws ApiError {
        boolean[] created = new boolean[1];
        Accounts.User user = accounts.googleUser(request.field("access_token"), request.field("referrer"), created);
        return session(created[0] ? 201 : 200, user);
    }

    private static JsonObject userFields(Request request) throws ApiError {
        if (request.json == null || !request.json.has("user") || !request.json.get("user").isJsonObject()) {
            throw ApiError.invalid("Die Benutzerdaten fehlen.");
        }
        return request.json.getAsJsonObject("user");
    }

    private Reply register(Request request, String[] groups) throws ApiError {
        Accounts.User user = accounts.register(userFields(request));
        return created("user", accounts.userJson(user));
    }

    private Reply user(Request request, String[] groups) throws ApiError {
        return ok("user", accounts.userJson(accounts.require(request.token)));
    }

    private Reply updateUser(Request request, String[] groups) throws ApiError {
        Accounts.User user = accounts.require(request.token);
        accounts.update(user, userFields(request));
        return ok("user", accounts.userJson(user));
    }

    private Reply resendVerification(Request request, String[] groups) throws ApiError {
        String email = request.field("user[email]");
        if (email == null || email.trim().isEmpty()) {
            throw ApiError.invalid("E-Mail muss ausgefüllt werden");
        }
        accounts.resendVerification(email);
        return noContent();
    }

    private Reply tutorialSeen(Request request, String[] groups) throws ApiError {
        accounts.require(request.token).tutorialSeen = true;
        return noContent();
    }

    private Reply subscription(Request request, String[] groups) throws ApiError {
        return ok("subscription", accounts.subscriptionJson(accounts.require(request.token)));
    }

    // ---- recordings ----

    private JsonArray recordingList(List<Accounts.Recording> list, int perPage) {
        JsonArray out = new JsonArray();
        for (Accounts.Recording r : list) {
            if (perPage > 0 && out.size() >= perPage) {
                break;
            }
            out.add(accounts.recordingJson(r));
        }
        return out;
    }

    /**
     * The four forms: compact=true gives {id,status} of all; recording_collection_id=N those of a
     * collection; status=S and repeated status[]=S keep the given statuses; per_page limits.
     * Always latest end first.
     */
    private Reply recordings(Request request, String[] groups) throws ApiError {
        Accounts.User user = accounts.require(request.token);
        List<Accounts.Recording> list;
        String collection = request.query("recording_collection_id");
        if (collection != null) {
            list = accounts.inCollection(user, accounts.collection(user, request.queryInt("recording_collection_id", 0)));
        } else {
            list = accounts.sorted(user.recordings.values());
        }
        Set<String> statuses = new HashSet<>(request.queryAll("status"));
        statuses.addAll(request.queryAll("status[]"));
        if (!statuses.isEmpty()) {
            list.removeIf(r -> !statuses.contains(accounts.status(r)));
        }
        if ("true".equals(request.query("compact"))) {
            JsonArray out = new JsonArray();
            for (Accounts.Recording r : list) {
                JsonObject o = new JsonObject();
                o.addProperty("id", r.broadcastId);
                o.addProperty("status", accounts.status(r));
                out.add(o);
            }
            return ok("recordings", out);
        }
        return ok("recordings", recordingList(list, request.queryInt("per_page", 0)));
    }

    private Reply createRecording(Request request, String[] groups) throws ApiError {
        Accounts.User user = accounts.require(request.token);
        int broadcastId = request.fieldInt("recording[broadcast_id]", -1);
        if (broadcastId < 0) {
            throw ApiError.invalid("Welche Sendung soll aufgenommen werden? recording[broadcast_id] fehlt.");
        }
        boolean archive = request.fieldBool("recording[archive]", false);
        Accounts.Recording r = accounts.record(user, broadcastId, archive);
        if (r == null) {
            return ok("recording", accounts.recordingJson(user.recordings.get(broadcastId)));
        }
        return created("recording", accounts.recordingJson(r));
    }

    private Reply searchRecordings(Request request, String[] groups) throws ApiError {
        Accounts.User user = accounts.require(request.token);
        List<Accounts.Recording> list;
        if (request.query("recording_collection_id") != null) {
            list = accounts.inCollection(user, accounts.collection(user, request.queryInt("recording_collection_id", 0)));
        } else {
            list = accounts.sorted(user.recordings.values());
        }
        String title = request.query("title");
        String q = title == null ? "" : title.trim();
        list.removeIf(r -> q.isEmpty() || !titleMatches(catalog.broadcasts.get(r.broadcastId).programme.title, q));
        return ok("broadcasts", recordingList(list, request.queryInt("per_page", 0)));
    }

    private Reply recording(Request request, String[] groups) throws ApiError {
        Accounts.User user = accounts.require(request.token);
        return ok("recording", accounts.recordingJson(accounts.recording(user, id(groups))));
    }

    private Reply updateRecording(Request request, String[] groups) throws ApiError {
        Accounts.User user = accounts.require(request.token);
        Accounts.Recording r = accounts.recording(user, id(groups));
        boolean resume = request.field("recording[resume_time]") != null;
        boolean archive = request.field("recording[archive]") != null;
        if (!resume && !archive) {
            throw ApiError.invalid("Es fehlt recording[resume_time] oder recording[archive].");
        }
        if (resume) {
            int seconds = request.fieldInt("recording[resume_time]", 0);
            if (seconds < 0) {
                throw ApiError.invalid("recording[resume_time] darf nicht negativ sein.");
            }
            r.resumeTime = seconds;
        }
        if (archive) {
            accounts.setArchive(user, r, request.fieldBool("recording[archive]", false));
        }
        return ok("recording", accounts.recordingJson(r));
    }

    private Reply deleteRecording(Request request, String[] groups) throws ApiError {
        Accounts.User user = accounts.require(request.token);
        accounts.recording(user, id(groups));
        user.recordings.remove(id(groups));
        return noContent();
    }

    private Reply similarRecordings(Request request, String[] groups) throws ApiError {
        Accounts.User user = accounts.require(request.token);
        Catalog.Broadcast b = catalog.broadcast(id(groups));
        List<Accounts.Recording> list = accounts.sorted(user.recordings.values());
        list.removeIf(r -> accounts.status(r).equals("queued") || !similar(b, catalog.broadcasts.get(r.broadcastId)));
        return ok("recordings", recordingList(list, request.queryInt("per_page", 0)));
    }

    // ---- assistants and collections ----

    private Reply assistants(Request request, String[] groups) throws ApiError {
        Accounts.User user = accounts.require(request.token);
        boolean compact = "true".equals(request.query("compact"));
        JsonArray list = new JsonArray();
        for (Accounts.Assistant a : user.assistants.values()) {
            list.add(accounts.assistantJson(user, a, compact));
        }
        return ok("recording_assistants", list);
    }

    private Reply assistantRoot(int status, Accounts.User user, Accounts.Assistant a, String message) {
        JsonObject root = new JsonObject();
        root.add("recording_assistant", accounts.assistantJson(user, a, false));
        JsonObject meta = new JsonObject();
        meta.addProperty("message", message);
        root.add("meta", meta);
        return json(status, root);
    }

    private Reply assistant(Request request, String[] groups) throws ApiError {
        Accounts.User user = accounts.require(request.token);
        Accounts.Assistant a = accounts.assistant(user, id(groups));
        return assistantRoot(200, user, a, accounts.describe(a));
    }

    private Reply createAssistant(Request request, String[] groups) throws ApiError {
        Accounts.User user = accounts.require(request.token);
        String type = null;
        String target = null;
        for (String candidate : ASSISTANT_TARGETS) {
            String value = request.field("recording_assistant[" + candidate + "_id]");
            if (value != null && !value.trim().isEmpty()) {
                if (type != null) {
                    throw ApiError.invalid("Ein Aufnahme-Assistent hat genau ein Ziel.");
                }
                type = candidate;
                target = value.trim();
            }
        }
        if (type == null) {
            throw ApiError.invalid("Bitte wähle aus, was der Aufnahme-Assistent aufnehmen soll.");
        }
        int[] result = new int[2];
        Accounts.Assistant a = accounts.createAssistant(user, type, target, System.currentTimeMillis(), result);
        String message = "Der Aufnahme-Assistent für „" + catalog.targetTitle(a.type, a.uid) + "“ ist angelegt. "
                + result[0] + (result[0] == 1 ? " Sendung wird" : " Sendungen werden") + " aufgenommen."
                + (result[1] > 0 ? " " + result[1] + " passen nicht mehr in dein Kontingent." : "");
        return assistantRoot(201, user, a, message);
    }

    private Reply updateAssistant(Request request, String[] groups) throws ApiError {
        Accounts.User user = accounts.require(request.token);
        Accounts.Assistant a = accounts.assistant(user, id(groups));
        String p = "recording_assistant[";
        boolean enabled = request.fieldBool(p + "enabled]", a.enabled);
        boolean notifications = request.fieldBool(p + "notifications_enabled]", a.notifications);
        boolean archive = request.fieldBool(p + "archive]", a.archive);
        boolean reruns = request.fieldBool(p + "reruns]", a.reruns);
        int fromHour = request.fieldInt(p + "from_hour]", a.fromHour);
        int toHour = request.fieldInt(p + "to_hour]", a.toHour);
        List<String> channelIds = new ArrayList<>(a.channelIds);
        if (request.form.containsKey(p + "channel_ids][]")) {
            channelIds.clear();
            for (String channelId : request.fieldAll(p + "channel_ids][]")) {
                try {
                    catalog.channel(Integer.parseInt(channelId.trim()));
                } catch (NumberFormatException | ApiError e) {
                    throw ApiError.invalid("Unbekannter Sender: " + channelId);
                }
                if (!channelIds.contains(channelId.trim())) {
                    channelIds.add(channelId.trim());
                }
            }
        }
        if (fromHour < 0 || fromHour > 23 || toHour < 1 || toHour > 24 || fromHour >= toHour) {
            throw ApiError.invalid("Die Uhrzeiten müssen zwischen 0 und 24 Uhr liegen, der Beginn vor dem Ende.");
        }
        a.enabled = enabled;
        a.notifications = notifications;
        a.archive = archive;
        a.reruns = reruns;
        a.fromHour = fromHour;
        a.toHour = toHour;
        a.channelIds = channelIds;
        int[] result = accounts.sync(user, a, System.currentTimeMillis());
        String message = accounts.describe(a) + (result[0] == 0 ? ""
                : result[0] == 1 ? " 1 weitere Sendung wird aufgenommen."
                : " " + result[0] + " weitere Sendungen werden aufgenommen.");
        return assistantRoot(200, user, a, message);
    }

    private Reply deleteAssistant(Request request, String[] groups) throws ApiError {
        Accounts.User user = accounts.require(request.token);
        accounts.deleteAssistant(user, accounts.assistant(user, id(groups)));
        return noContent();
    }

    private Reply collections(Request request, String[] groups) throws ApiError {
        Accounts.User user = accounts.require(request.token);
        JsonArray list = new JsonArray();
        for (Accounts.Collection c : user.collections.values()) {
            list.add(accounts.collectionJson(user, c));
        }
        return ok("recording_collections", list);
    }
}
