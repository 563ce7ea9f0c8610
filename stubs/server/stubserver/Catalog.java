/*
 * Part of the stand-in for the recording service's REST API (a test and development replacement,
 * not the real service): the programme. Channels, genres, series, filters, compilations and
 * products come from seed.json; the broadcasts are generated from each channel's daily schedule
 * for the days around the server's start.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.IntUnaryOperator;

/**
 * The service's programme data, read-only apart from the skips users report.
 */
final class Catalog {
    /** The app's Gson date format. */
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    static final int DAYS_BACK = 14;
    static final int DAYS_AHEAD = 7;
    /** Lists (genre, series, filter, search, ...) leave out broadcasts that started longer ago. */
    static final int LISTING_DAYS_BACK = 7;
    static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static final int[][] WIDE = {{320, 180}, {640, 360}, {1280, 720}};
    private static final int[][] SQUARE = {{100, 100}, {225, 225}, {450, 450}};
    static final String FALLBACK_COLOR = "808080";

    static final class Channel {
        int id;
        String name;
        String color;
    }

    static final class Group {
        int id;
        String name;
        List<Integer> channelIds = new ArrayList<>();
    }

    static final class Genre {
        int id;
        String name;
        int imageId;
        String color;
        int parentId;
        List<Genre> children = new ArrayList<>();
    }

    static final class Series {
        int id;
        String title;
        String color;
    }

    static final class Programme {
        String key;
        String kind;
        String title;
        String subtitle;
        List<String> subtitles = new ArrayList<>();
        String shortText;
        String longText;
        int genreId;
        int seriesId;
        int season;
        Integer fsk;
        Integer productionYear;
        String country;
        float rating;
        int ratingsCount;
        List<String> qualities = new ArrayList<>();
        boolean ad;
        boolean blockbuster;
        boolean premiere;
        String color;
        int gallery;
        List<int[]> skips = new ArrayList<>();
    }

    static final class Broadcast {
        int id;
        Channel channel;
        Programme programme;
        int day;
        String at;
        int episode;
        String subtitle;
        String longText;
        ZonedDateTime startsAt;
        ZonedDateTime endsAt;
        int duration;
        boolean rerun;
        List<int[]> skips = new ArrayList<>();

        long startMs() {
            return startsAt.toInstant().toEpochMilli();
        }

        long endMs() {
            return endsAt.toInstant().toEpochMilli();
        }
    }

    static final class Filter {
        int id;
        String slug;
        String name;
        String color;
        String flag;
        int genreId;
        boolean rankByRecordings;
    }

    static final class Compilation {
        int id;
        String title;
        String author;
        int subscribers;
        String color;
        Set<String> programmeKeys = new HashSet<>();
    }

    final ZoneId zone;
    final LocalDate today;
    private final String base;
    final Map<Integer, Channel> channels = new LinkedHashMap<>();
    final List<Group> groups = new ArrayList<>();
    final Map<Integer, Genre> genres = new LinkedHashMap<>();
    final List<Genre> topGenres = new ArrayList<>();
    final Map<Integer, Series> series = new LinkedHashMap<>();
    final Map<String, Programme> programmes = new LinkedHashMap<>();
    final Map<Integer, Broadcast> broadcasts = new LinkedHashMap<>();
    final List<Broadcast> timeline = new ArrayList<>();
    final Map<Integer, Filter> filters = new LinkedHashMap<>();
    final Map<Integer, Compilation> compilations = new LinkedHashMap<>();
    final List<JsonObject> products = new ArrayList<>();

    /**
     * @param seed  the parsed seed.json
     * @param base  the server's URL, ending in "/", for the picture and media URLs
     * @param zone  the zone of the schedule's times and of the dates in ?date=
     * @param today day 0 of the schedule
     */
    Catalog(JsonObject seed, String base, ZoneId zone, LocalDate today) {
        this.base = base;
        this.zone = zone;
        this.today = today;
        for (JsonElement e : seed.getAsJsonArray("genres")) {
            Genre genre = readGenre(e.getAsJsonObject(), 0);
            topGenres.add(genre);
        }
        for (JsonElement e : seed.getAsJsonArray("series")) {
            JsonObject o = e.getAsJsonObject();
            Series s = new Series();
            s.id = o.get("id").getAsInt();
            s.title = o.get("title").getAsString();
            s.color = str(o, "color");
            series.put(s.id, s);
        }
        for (JsonElement e : seed.getAsJsonArray("programmes")) {
            Programme p = readProgramme(e.getAsJsonObject());
            programmes.put(p.key, p);
        }
        for (JsonElement e : seed.getAsJsonArray("channels")) {
            JsonObject o = e.getAsJsonObject();
            Channel c = new Channel();
            c.id = o.get("id").getAsInt();
            c.name = o.get("name").getAsString();
            c.color = str(o, "color");
            channels.put(c.id, c);
        }
        for (JsonElement e : seed.getAsJsonArray("channel_groups")) {
            JsonObject o = e.getAsJsonObject();
            Group g = new Group();
            g.id = o.get("id").getAsInt();
            g.name = o.get("name").getAsString();
            for (JsonElement id : o.getAsJsonArray("channel_ids")) {
                g.channelIds.add(id.getAsInt());
            }
            groups.add(g);
        }
        for (JsonElement e : seed.getAsJsonArray("filters")) {
            JsonObject o = e.getAsJsonObject();
            Filter f = new Filter();
            f.id = o.get("id").getAsInt();
            f.slug = o.get("slug").getAsString();
            f.name = o.get("name").getAsString();
            f.color = str(o, "color");
            JsonObject rule = o.getAsJsonObject("rule");
            f.flag = str(rule, "flag");
            f.genreId = rule.has("genre") ? rule.get("genre").getAsInt() : 0;
            f.rankByRecordings = "recordings".equals(str(rule, "rank"));
            filters.put(f.id, f);
        }
        for (JsonElement e : seed.getAsJsonArray("compilations")) {
            JsonObject o = e.getAsJsonObject();
            Compilation c = new Compilation();
            c.id = o.get("id").getAsInt();
            c.title = o.get("title").getAsString();
            c.author = o.get("author").getAsString();
            c.subscribers = o.get("subscribers").getAsInt();
            c.color = str(o, "color");
            for (JsonElement key : o.getAsJsonArray("programmes")) {
                c.programmeKeys.add(key.getAsString());
            }
            compilations.put(c.id, c);
        }
        for (JsonElement e : seed.getAsJsonArray("products")) {
            products.add(e.getAsJsonObject());
        }
        generate(seed.getAsJsonArray("channels"));
    }

    private Genre readGenre(JsonObject o, int parentId) {
        Genre g = new Genre();
        g.id = o.get("id").getAsInt();
        g.name = o.get("name").getAsString();
        g.imageId = o.get("image_id").getAsInt();
        g.color = str(o, "color");
        g.parentId = parentId;
        genres.put(g.id, g);
        if (o.has("genres")) {
            for (JsonElement e : o.getAsJsonArray("genres")) {
                g.children.add(readGenre(e.getAsJsonObject(), g.id));
            }
        }
        return g;
    }

    private static Programme readProgramme(JsonObject o) {
        Programme p = new Programme();
        p.key = o.get("key").getAsString();
        p.kind = o.get("kind").getAsString();
        p.title = o.get("title").getAsString();
        p.subtitle = str(o, "subtitle");
        if (o.has("subtitles")) {
            for (JsonElement e : o.getAsJsonArray("subtitles")) {
                p.subtitles.add(e.getAsString());
            }
        }
        p.shortText = str(o, "short_text");
        p.longText = str(o, "long_text");
        p.genreId = o.get("genre_id").getAsInt();
        p.seriesId = o.has("series_id") ? o.get("series_id").getAsInt() : 0;
        p.season = o.has("season") ? o.get("season").getAsInt() : 0;
        p.fsk = o.has("fsk") ? o.get("fsk").getAsInt() : null;
        p.productionYear = o.has("production_year") ? o.get("production_year").getAsInt() : null;
        p.country = str(o, "country");
        p.rating = o.has("rating") ? o.get("rating").getAsFloat() : 0;
        p.ratingsCount = o.has("ratings_count") ? o.get("ratings_count").getAsInt() : 0;
        for (JsonElement e : o.getAsJsonArray("qualities")) {
            p.qualities.add(e.getAsString());
        }
        p.ad = o.has("ad") && o.get("ad").getAsBoolean();
        p.blockbuster = o.has("blockbuster") && o.get("blockbuster").getAsBoolean();
        p.premiere = o.has("premiere") && o.get("premiere").getAsBoolean();
        p.color = str(o, "color");
        p.gallery = o.has("gallery") ? o.get("gallery").getAsInt() : 0;
        if (o.has("skips")) {
            for (JsonElement e : o.getAsJsonArray("skips")) {
                JsonArray range = e.getAsJsonArray();
                p.skips.add(new int[] {range.get(0).getAsInt(), range.get(1).getAsInt()});
            }
        }
        return p;
    }

    /**
     * Lays each channel's daily schedule over the days from DAYS_BACK before today to DAYS_AHEAD
     * after it. A slot's programme rotates through its "shows" by day; a series shows episode
     * (day index + 1), a "repeat" slot the day before's episode. A broadcast whose film or episode
     * ran before is a rerun. A slot's "on" map names the show of single days (offset from
     * today), instead of the rotation. Ids are channel * 10000 + day index * 100 + slot index.
     */
    private void generate(JsonArray channelSeeds) {
        for (int day = -DAYS_BACK; day <= DAYS_AHEAD; day++) {
            int dayIndex = day + DAYS_BACK;
            LocalDate date = today.plusDays(day);
            for (JsonElement e : channelSeeds) {
                JsonObject o = e.getAsJsonObject();
                Channel channel = channels.get(o.get("id").getAsInt());
                JsonArray schedule = o.getAsJsonArray("schedule");
                for (int slot = 0; slot < schedule.size(); slot++) {
                    JsonObject s = schedule.get(slot).getAsJsonObject();
                    JsonArray shows = s.getAsJsonArray("shows");
                    String key = shows.get(dayIndex % shows.size()).getAsString();
                    if (s.has("on") && s.getAsJsonObject("on").has(String.valueOf(day))) {
                        key = s.getAsJsonObject("on").get(String.valueOf(day)).getAsString();
                    }
                    Programme p = programmes.get(key);
                    boolean repeat = s.has("repeat") && s.get("repeat").getAsBoolean();
                    Broadcast b = new Broadcast();
                    b.id = channel.id * 10000 + dayIndex * 100 + slot;
                    b.channel = channel;
                    b.programme = p;
                    b.day = day;
                    b.at = s.get("at").getAsString();
                    b.duration = s.get("min").getAsInt();
                    b.startsAt = date.atTime(LocalTime.parse(b.at)).atZone(zone);
                    b.endsAt = b.startsAt.plusMinutes(b.duration);
                    if ("series".equals(p.kind)) {
                        b.episode = repeat ? Math.max(1, dayIndex) : dayIndex + 1;
                        b.subtitle = p.subtitles.isEmpty() ? null : p.subtitles.get((b.episode - 1) % p.subtitles.size());
                        b.longText = "Folge " + b.episode + (b.subtitle != null ? ": " + b.subtitle : "") + ". " + p.longText;
                    } else {
                        b.subtitle = p.subtitle;
                        b.longText = p.longText;
                    }
                    for (int[] range : p.skips) {
                        b.skips.add(range.clone());
                    }
                    broadcasts.put(b.id, b);
                    timeline.add(b);
                }
            }
        }
        timeline.sort(Comparator.comparingLong(Broadcast::startMs).thenComparingInt(b -> b.id));
        Set<String> shown = new HashSet<>();
        for (Broadcast b : timeline) {
            if (!"daily".equals(b.programme.kind)) {
                b.rerun = !shown.add(b.programme.key + "#" + b.episode);
            }
        }
    }

    // ---- look-ups ----

    Broadcast broadcast(int id) throws ApiError {
        Broadcast b = broadcasts.get(id);
        if (b == null) {
            throw ApiError.notFound("Die Sendung wurde nicht gefunden.");
        }
        return b;
    }

    /** The broadcast of a channel on a day (offset from today) at a time "HH:mm", or null. */
    Broadcast broadcastAt(int channelId, int day, String at) {
        for (Broadcast b : timeline) {
            if (b.channel.id == channelId && b.day == day && b.at.equals(at)) {
                return b;
            }
        }
        return null;
    }

    Channel channel(int id) throws ApiError {
        Channel c = channels.get(id);
        if (c == null) {
            throw ApiError.notFound("Der Sender wurde nicht gefunden.");
        }
        return c;
    }

    Genre genre(int id) throws ApiError {
        Genre g = genres.get(id);
        if (g == null) {
            throw ApiError.notFound("Das Genre wurde nicht gefunden.");
        }
        return g;
    }

    Series series(int id) throws ApiError {
        Series s = series.get(id);
        if (s == null) {
            throw ApiError.notFound("Die Serie wurde nicht gefunden.");
        }
        return s;
    }

    /** A filter by numeric id or by slug. */
    Filter filter(String idOrSlug) throws ApiError {
        for (Filter f : filters.values()) {
            if (f.slug.equals(idOrSlug) || String.valueOf(f.id).equals(idOrSlug)) {
                return f;
            }
        }
        throw ApiError.notFound("Der Filter wurde nicht gefunden.");
    }

    Compilation compilation(int id) throws ApiError {
        Compilation c = compilations.get(id);
        if (c == null) {
            throw ApiError.notFound("Die Sammlung wurde nicht gefunden.");
        }
        return c;
    }

    // ---- rules ----

    boolean inGenre(Broadcast b, int genreId) {
        Genre g = genres.get(b.programme.genreId);
        return g != null && (g.id == genreId || g.parentId == genreId);
    }

    /**
     * Whether a filter takes the broadcast. A ranking filter takes the broadcasts someone
     * recorded; counts gives the number of users who recorded a broadcast id.
     */
    boolean filterMatches(Filter f, Broadcast b, IntUnaryOperator counts) {
        if (f.rankByRecordings) {
            return counts.applyAsInt(b.id) > 0;
        }
        if ("blockbuster".equals(f.flag)) {
            return b.programme.blockbuster;
        }
        if ("premiere".equals(f.flag)) {
            return b.programme.premiere && !b.rerun;
        }
        return f.genreId != 0 && inGenre(b, f.genreId);
    }

    /**
     * The filter's broadcasts: a ranking filter orders all broadcasts by how many users recorded
     * them (most first, then latest first); the others list the matching broadcasts of the
     * listing window in its order.
     */
    List<Broadcast> filterBroadcasts(Filter f, IntUnaryOperator counts) {
        List<Broadcast> result = new ArrayList<>();
        for (Broadcast b : f.rankByRecordings ? timeline : listing()) {
            if (filterMatches(f, b, counts)) {
                result.add(b);
            }
        }
        if (f.rankByRecordings) {
            result.sort(Comparator.comparingInt((Broadcast b) -> -counts.applyAsInt(b.id))
                    .thenComparing(Comparator.comparingLong(Broadcast::startMs).reversed()));
        }
        return result;
    }

    /** The series of a filter's broadcasts, in the order of their first broadcast there. */
    List<Series> filterSeries(Filter f, IntUnaryOperator counts) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (Broadcast b : filterBroadcasts(f, counts)) {
            if (b.programme.seriesId != 0) {
                ids.add(b.programme.seriesId);
            }
        }
        List<Series> result = new ArrayList<>();
        for (int id : ids) {
            result.add(series.get(id));
        }
        return result;
    }

    /**
     * The broadcasts that started at most LISTING_DAYS_BACK days ago: first those that haven't
     * ended, by start, then the ended ones, latest first.
     */
    List<Broadcast> listing() {
        long now = System.currentTimeMillis();
        long since = now - LISTING_DAYS_BACK * DAY_MS;
        List<Broadcast> result = new ArrayList<>();
        List<Broadcast> past = new ArrayList<>();
        for (Broadcast b : timeline) {
            if (b.endMs() > now) {
                result.add(b);
            } else if (b.startMs() >= since) {
                past.add(0, b);
            }
        }
        result.addAll(past);
        return result;
    }

    /**
     * Whether the target of an assistant or collection takes the broadcast. Types: "genre",
     * "series", "filter", "channel", "compilation"; uid is the target's id as a string.
     */
    boolean targetMatches(String type, String uid, Broadcast b, IntUnaryOperator counts) {
        int id;
        try {
            id = Integer.parseInt(uid);
        } catch (NumberFormatException e) {
            return false;
        }
        switch (type) {
            case "genre":
                return inGenre(b, id);
            case "series":
                return b.programme.seriesId == id;
            case "filter":
                Filter f = filters.get(id);
                return f != null && filterMatches(f, b, counts);
            case "channel":
                return b.channel.id == id;
            case "compilation":
                Compilation c = compilations.get(id);
                return c != null && c.programmeKeys.contains(b.programme.key);
            default:
                return false;
        }
    }

    /** Checks that a target exists and gives its uid (a filter slug becomes its numeric id). */
    String targetUid(String type, String id) throws ApiError {
        if ("filter".equals(type)) {
            return String.valueOf(filter(id).id);
        }
        int n;
        try {
            n = Integer.parseInt(id.trim());
        } catch (NumberFormatException e) {
            throw ApiError.notFound("Unbekannte Auswahl: " + id);
        }
        switch (type) {
            case "genre":
                genre(n);
                break;
            case "series":
                series(n);
                break;
            case "channel":
                channel(n);
                break;
            case "compilation":
                compilation(n);
                break;
            default:
                throw ApiError.invalid("Unbekannte Art: " + type);
        }
        return String.valueOf(n);
    }

    /** The display name of a target. */
    String targetTitle(String type, String uid) {
        int id = Integer.parseInt(uid);
        switch (type) {
            case "genre":
                return genres.get(id).name;
            case "series":
                return series.get(id).title;
            case "filter":
                return filters.get(id).name;
            case "channel":
                return channels.get(id).name;
            default:
                return compilations.get(id).title;
        }
    }

    /** The picture of a target, for its collection. */
    JsonArray targetImages(String type, String uid) {
        int id = Integer.parseInt(uid);
        switch (type) {
            case "genre":
                return images(genres.get(id).color, WIDE);
            case "series":
                return images(series.get(id).color, WIDE);
            case "filter":
                return images(filters.get(id).color, WIDE);
            case "channel":
                return images(channels.get(id).color, WIDE);
            default:
                return images(compilations.get(id).color, WIDE);
        }
    }

    // ---- JSON ----

    String date(ZonedDateTime time) {
        return DATE_TIME.format(time);
    }

    String date(long epochMs) {
        return DATE_TIME.format(java.time.Instant.ofEpochMilli(epochMs).atZone(zone));
    }

    /** Pictures of one colour in the given sizes; no colour gives the grey fallback picture. */
    JsonArray images(String color, int[][] sizes) {
        boolean fallback = color == null;
        JsonArray list = new JsonArray();
        for (int[] size : sizes) {
            JsonObject image = new JsonObject();
            image.addProperty("url", imageUrl(size[0], size[1], fallback ? FALLBACK_COLOR : color));
            image.addProperty("width", size[0]);
            image.addProperty("height", size[1]);
            image.addProperty("fallback", fallback);
            list.add(image);
        }
        return list;
    }

    String imageUrl(int width, int height, String color) {
        return base + "images/" + width + "/" + height + "/" + color + ".png";
    }

    String mediaUrl(int broadcastId, String quality) {
        return base + "media/" + broadcastId + "/" + quality + ".mp4";
    }

    /** The colour of the n-th gallery picture of a broadcast: its colour lightened step by step. */
    private static String shade(String color, int n) {
        int rgb = Integer.parseInt(color, 16);
        int[] parts = {(rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff};
        StringBuilder out = new StringBuilder();
        for (int part : parts) {
            int value = part + (255 - part) * n / 6;
            out.append(String.format("%02X", value));
        }
        return out.toString();
    }

    JsonObject channelJson(Channel c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", c.name);
        o.add("logo_inverted", images(c.color, SQUARE));
        return o;
    }

    JsonObject groupJson(Group g) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        o.addProperty("name", g.name);
        JsonArray list = new JsonArray();
        for (int id : g.channelIds) {
            list.add(channelJson(channels.get(id)));
        }
        o.add("channels", list);
        return o;
    }

    JsonObject genreJson(Genre g, boolean withChildren) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        o.addProperty("name", g.name);
        o.addProperty("image_id", g.imageId);
        if (withChildren) {
            JsonArray children = new JsonArray();
            for (Genre child : g.children) {
                children.add(genreJson(child, true));
            }
            o.add("genres", children);
        }
        return o;
    }

    JsonObject seriesJson(Series s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("title", s.title);
        o.add("image", images(s.color, WIDE));
        return o;
    }

    JsonObject filterJson(Filter f) {
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id);
        o.addProperty("slug", f.slug);
        o.addProperty("name", f.name);
        o.add("image", images(f.color, WIDE));
        return o;
    }

    JsonObject compilationJson(Compilation c, int followers) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("author", c.author);
        o.addProperty("subscribers_count", String.valueOf(c.subscribers + followers));
        o.addProperty("title", c.title);
        o.add("image", images(c.color, WIDE));
        return o;
    }

    /** A product; it is active when it is the pack of the asking user's subscription. */
    JsonObject productJson(JsonObject seed, int activePackId) {
        JsonObject o = new JsonObject();
        o.add("name", seed.get("name"));
        o.addProperty("active", seed.get("pack_id").getAsInt() == activePackId);
        o.add("free", seed.get("free"));
        o.add("identifier", seed.get("identifier"));
        o.add("recommended", seed.get("recommended"));
        o.add("formatted_price", seed.get("formatted_price"));
        o.add("duration", seed.get("duration"));
        o.add("features", seed.get("features"));
        return o;
    }

    /** The gallery of a broadcast: id, description and the picture in three sizes. */
    JsonArray galleryJson(Broadcast b) {
        JsonArray list = new JsonArray();
        Programme p = b.programme;
        for (int i = 1; i <= p.gallery; i++) {
            JsonObject o = new JsonObject();
            o.addProperty("id", b.id * 10 + i);
            o.addProperty("description", "Bild " + i + " von " + p.gallery + ": " + p.title);
            o.add("versions", images(shade(p.color != null ? p.color : FALLBACK_COLOR, i), WIDE));
            list.add(o);
        }
        return list;
    }

    JsonObject skipsJson(Broadcast b) {
        List<int[]> ranges = new ArrayList<>(b.skips);
        ranges.sort(Comparator.comparingInt(r -> r[0]));
        JsonArray list = new JsonArray();
        for (int[] range : ranges) {
            JsonObject o = new JsonObject();
            o.addProperty("from", range[0]);
            o.addProperty("to", range[1]);
            list.add(o);
        }
        JsonObject root = new JsonObject();
        root.add("skips", list);
        return root;
    }

    /** A broadcast; recorded tells whether the asking user has a finished recording of it. */
    JsonObject broadcastJson(Broadcast b, boolean recorded) {
        Programme p = b.programme;
        JsonObject o = new JsonObject();
        o.addProperty("id", b.id);
        o.addProperty("title", p.title);
        o.addProperty("subtitle", b.subtitle);
        o.addProperty("long_text", b.longText);
        o.addProperty("short_text", p.shortText);
        o.add("image", images(p.color, WIDE));
        o.addProperty("channel_id", b.channel.id);
        o.addProperty("channel_name", b.channel.name);
        o.addProperty("starts_at", date(b.startsAt));
        o.addProperty("ends_at", date(b.endsAt));
        o.addProperty("series_season", b.episode > 0 ? p.season : 0);
        o.addProperty("series_number", b.episode);
        o.addProperty("recorded", recorded);
        o.addProperty("rating", p.rating);
        o.addProperty("ratings_count", p.ratingsCount);
        o.add("genre", genreJson(genres.get(p.genreId), false));
        o.addProperty("genre_id", p.genreId);
        o.addProperty("ad", p.ad);
        o.add("fsk", p.fsk == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(p.fsk));
        o.add("production_year", p.productionYear == null ? JsonNull.INSTANCE
                : new com.google.gson.JsonPrimitive(p.productionYear));
        o.addProperty("series_id", p.seriesId);
        o.addProperty("duration", b.duration);
        o.addProperty("country", p.country);
        JsonArray qualities = new JsonArray();
        for (String q : p.qualities) {
            qualities.add(q);
        }
        o.add("qualities", qualities);
        JsonArray gallery = new JsonArray();
        for (JsonElement picture : galleryJson(b)) {
            gallery.add(picture.getAsJsonObject().get("versions"));
        }
        o.add("images", gallery);
        o.addProperty("rerun", b.rerun);
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
