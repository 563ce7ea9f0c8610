/*
 * Part of the stand-in for the recording service's REST API (a test and development replacement,
 * not the real service): the accounts and what belongs to each, namely sessions, subscription,
 * recordings, recording assistants and followed compilations.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The users and their data. Not thread-safe: the server runs every API request under one lock.
 */
final class Accounts {
    /**
     * A user's plan as plan() reads it. quota limits the non-archived recordings and archiveQuota
     * the archived ones (see usedQuota and usedArchive). historyDays bounds how far back record()
     * accepts a broadcast.
     */
    static final class Subscription {
        String name;
        int packId;
        int quota;
        int archiveQuota;
        int historyDays;
        /**
         * Epoch milliseconds, fixed when plan() builds the subscription, so it counts from seeding
         * or sign-up.
         */
        long validTo;
        boolean recurring;
        String status;
        boolean trial;
    }

    /**
     * At most one per broadcast, since User.recordings is keyed by broadcast id. archive decides
     * which quota it uses and whether recordingJson gives 365 or 30 viewable days.
     */
    static final class Recording {
        int broadcastId;
        boolean archive;
        int resumeTime;
        /** The collection whose assistant or compilation made it, 0 for one made by hand. */
        int origin;
    }

    /**
     * A recording rule that sync() applies: catalog.targetMatches with type and uid, then
     * channelIds, then the start hour within the window fromHour <= hour < toHour.
     */
    static final class Assistant {
        int id;
        String type;
        String uid;
        boolean enabled = true;
        boolean notifications = true;
        boolean archive;
        boolean reruns;
        /**
         * With 0 and 24 every start hour from 0 to 23 passes the window test in sync().
         */
        int fromHour = 0;
        int toHour = 24;
        /**
         * Channel ids as strings. createAssistant sets just the channel itself for a channel
         * assistant and every catalog channel otherwise.
         */
        List<String> channelIds = new ArrayList<>();
        /**
         * The Collection made with it; every recording this assistant adds carries this id as its
         * origin.
         */
        int collectionId;
    }

    /** A collection: an assistant's ("assistant") or a followed compilation's ("compilation"). */
    static final class Collection {
        int id;
        String type;
        /**
         * The assistant id for type "assistant", the compilation id for "compilation".
         */
        int typeId;
    }

    /**
     * Stored in Accounts.users under key(email). The linked maps keep insertion order, so unsorted
     * listings follow the order of creation.
     */
    static final class User {
        String email;
        String password;
        String firstName;
        String lastName;
        String referrer;
        boolean tutorialSeen;
        boolean verified;
        /**
         * Only resendVerification increments it.
         */
        int resends;
        Subscription subscription;
        /**
         * Keyed by broadcast id, so record() and addAll() can test for an existing recording with
         * one lookup.
         */
        final Map<Integer, Recording> recordings = new LinkedHashMap<>();
        final Map<Integer, Assistant> assistants = new LinkedHashMap<>();
        final Map<Integer, Collection> collections = new LinkedHashMap<>();
    }

    private static final int MIN_PASSWORD = 6;

    private final Catalog catalog;
    private final JsonObject signupPlan;
    /**
     * Keyed by key(email); update() moves the entry when the e-mail changes.
     */
    final Map<String, User> users = new LinkedHashMap<>();
    /**
     * Each token from issueToken to its user; one user may hold several, and endSession drops one.
     */
    private final Map<String, User> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * Both counters only ever grow and are shared by all users, so assistant and collection ids
     * are unique within a run and never 0, the origin of hand-made recordings.
     */
    private int nextAssistantId = 301;
    private int nextCollectionId = 501;

    /**
     * A seed recording whose channel, day and time match no broadcast fails with
     * IllegalStateException rather than ApiError.
     */
    Accounts(JsonObject seed, Catalog catalog) throws ApiError {
        this.catalog = catalog;
        this.signupPlan = seed.getAsJsonObject("signup_subscription");
        // "since_days" count from the start of today, so the seed gives the same recordings at any time of day
        long today = catalog.today.atStartOfDay(catalog.zone).toInstant().toEpochMilli();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.email = o.get("email").getAsString();
            u.password = str(o, "password");
            u.firstName = str(o, "first_name");
            u.lastName = str(o, "last_name");
            u.referrer = str(o, "referrer");
            u.verified = o.get("verified").getAsBoolean();
            u.tutorialSeen = o.get("tutorial_seen").getAsBoolean();
            // A user without a plan of their own gets the sign-up plan, as register() would give.
            u.subscription = plan(o.has("subscription") ? o.getAsJsonObject("subscription") : signupPlan);
            users.put(key(u.email), u);
            // Seeded recordings go in before assistants and follows, so pick() treats them as held
            // showings and addAll() counts them against the quota.
            for (JsonElement r : o.getAsJsonArray("recordings")) {
                JsonObject ro = r.getAsJsonObject();
                Catalog.Broadcast b = catalog.broadcastAt(ro.get("channel").getAsInt(), ro.get("day").getAsInt(),
                        ro.get("at").getAsString());
                if (b == null) {
                    throw new IllegalStateException("seed: no broadcast for " + ro);
                }
                Recording rec = new Recording();
                rec.broadcastId = b.id;
                // archive and resume_time may be left out of the seed; they then default to false
                // and 0.
                rec.archive = ro.has("archive") && ro.get("archive").getAsBoolean();
                rec.resumeTime = ro.has("resume_time") ? ro.get("resume_time").getAsInt() : 0;
                u.recordings.put(b.id, rec);
            }
            for (JsonElement a : o.getAsJsonArray("assistants")) {
                JsonObject ao = a.getAsJsonObject();
                // Example: since_days 3 gives a since of the start of today minus three days, so
                // matching broadcasts from that moment on are recorded.
                createAssistant(u, ao.get("type").getAsString(), ao.get("uid").getAsString(),
                        today - ao.get("since_days").getAsInt() * Catalog.DAY_MS);
            }
            for (JsonElement f : o.getAsJsonArray("follows")) {
                JsonObject fo = f.getAsJsonObject();
                follow(u, catalog.compilation(fo.get("compilation").getAsInt()),
                        today - fo.get("since_days").getAsInt() * Catalog.DAY_MS);
            }
        }
    }

    /**
     * Each call builds a new Subscription, so users never share one. A missing field makes o.get
     * return null and the call fail.
     */
    private Subscription plan(JsonObject o) {
        Subscription s = new Subscription();
        s.name = o.get("name").getAsString();
        s.packId = o.get("product_pack_id").getAsInt();
        s.quota = o.get("quota").getAsInt();
        s.archiveQuota = o.get("longterm_archive_quota").getAsInt();
        s.historyDays = o.get("history_days").getAsInt();
        s.validTo = System.currentTimeMillis() + o.get("valid_days").getAsInt() * Catalog.DAY_MS;
        s.recurring = o.get("recurring").getAsBoolean();
        s.status = o.get("status").getAsString();
        s.trial = o.get("trial").getAsBoolean();
        return s;
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    // ---- sessions ----

    User find(String email) {
        // A null e-mail gives null instead of failing in key().
        return email == null ? null : users.get(key(email));
    }

    /** The user of a session token, or null. */
    User userFor(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** The user of a session token; 401 without a valid one. */
    User require(String token) throws ApiError {
        User u = userFor(token);
        if (u == null) {
            throw ApiError.unauthorized();
        }
        return u;
    }

    /**
     * Twenty random bytes become a 40-character hex token. "%02x" prints each byte as two digits,
     * negative ones too (-1 gives "ff").
     */
    String issueToken(User u) {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), u);
        return token.toString();
    }

    void endSession(String token) {
        tokens.remove(token);
    }

    /** Log-in with e-mail and password. */
    User logIn(String email, String password) throws ApiError {
        User u = find(email);
        if (u == null || u.password == null || !u.password.equals(password)) {
            throw new ApiError(401, "E-Mail-Adresse oder Passwort ist falsch.");
        }
        if (!u.verified) {
            throw ApiError.invalid("Bitte bestätige zuerst deine E-Mail-Adresse. Wir haben dir dazu eine E-Mail geschickt.");
        }
        return u;
    }

    /** Creates an unverified account from {first_name,last_name,email,password,referrer}. */
    User register(JsonObject fields) throws ApiError {
        List<String> errors = new ArrayList<>();
        String first = str(fields, "first_name");
        String last = str(fields, "last_name");
        String email = str(fields, "email");
        String password = str(fields, "password");
        if (blank(first)) {
            errors.add("Vorname muss ausgefüllt werden");
        }
        if (blank(last)) {
            errors.add("Nachname muss ausgefüllt werden");
        }
        checkEmail(email, null, errors);
        checkPassword(password, errors);
        if (!errors.isEmpty()) {
            throw new ApiError(422, errors);
        }
        User u = new User();
        // The stored e-mail keeps the case it was typed in; only the map key is lower-cased.
        u.email = email.trim();
        u.firstName = first.trim();
        u.lastName = last.trim();
        // The password is stored as given, without trimming.
        u.password = password;
        u.referrer = str(fields, "referrer");
        u.subscription = plan(signupPlan);
        users.put(key(u.email), u);
        return u;
    }

    /** A Google sign-in; the stand-in's id token is the account's e-mail. Null user: created. */
    User googleUser(String idToken, String referrer, boolean[] created) throws ApiError {
        if (blank(idToken) || !idToken.contains("@")) {
            throw new ApiError(401, "Die Anmeldung mit Google ist fehlgeschlagen.");
        }
        User u = find(idToken);
        created[0] = u == null;
        if (u == null) {
            u = new User();
            u.email = idToken.trim();
            u.firstName = "";
            u.lastName = "";
            u.referrer = referrer;
            u.subscription = plan(signupPlan);
            users.put(key(u.email), u);
        }
        u.verified = true;
        return u;
    }

    /**
     * Changes the fields present (and not null) in the request. tutorial_seen is left to
     * switch.json: the app's User always sends it, as false unless read from the server.
     */
    void update(User u, JsonObject fields) throws ApiError {
        // Every given field is checked before any is changed, so a 422 leaves the user as it was.
        List<String> errors = new ArrayList<>();
        String first = str(fields, "first_name");
        String last = str(fields, "last_name");
        String email = str(fields, "email");
        String password = str(fields, "password");
        // The profile sends its password field as it is: empty keeps the password.
        if (password != null && password.isEmpty()) {
            password = null;
        }
        String referrer = str(fields, "referrer");
        // Null means the field was not sent and is kept; a sent but blank value is an error.
        if (first != null && blank(first)) {
            errors.add("Vorname muss ausgefüllt werden");
        }
        if (last != null && blank(last)) {
            errors.add("Nachname muss ausgefüllt werden");
        }
        if (email != null) {
            // Passing u as self lets the user keep their own address, or change only its case,
            // without the "already taken" error.
            checkEmail(email, u, errors);
        }
        if (password != null) {
            checkPassword(password, errors);
        }
        if (!errors.isEmpty()) {
            throw new ApiError(422, errors);
        }
        if (first != null) {
            u.firstName = first.trim();
        }
        if (last != null) {
            u.lastName = last.trim();
        }
        if (referrer != null) {
            u.referrer = referrer;
        }
        if (password != null) {
            u.password = password;
        }
        if (email != null) {
            // The old key is removed before the new one is stored; if both are the same, the put
            // stores the entry again.
            users.remove(key(u.email));
            u.email = email.trim();
            users.put(key(u.email), u);
        }
    }

    /**
     * An unknown e-mail gives notFound and an already verified one invalid; otherwise only the
     * resends counter changes.
     */
    void resendVerification(String email) throws ApiError {
        User u = find(email);
        if (u == null) {
            throw ApiError.notFound("Zu dieser E-Mail-Adresse gibt es kein Konto.");
        }
        if (u.verified) {
            throw ApiError.invalid("Diese E-Mail-Adresse ist bereits bestätigt.");
        }
        u.resends++;
    }

    private void checkEmail(String email, User self, List<String> errors) {
        if (blank(email)) {
            errors.add("E-Mail muss ausgefüllt werden");
        } else if (!email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.add("E-Mail ist nicht gültig");
        } else {
            // find() compares by key(), so an address differing only in case or spaces counts as
            // taken.
            User other = find(email);
            if (other != null && other != self) {
                errors.add("E-Mail ist bereits vergeben");
            }
        }
    }

    /**
     * Six spaces count as blank; otherwise the raw length counts, so "abc12" (5) is too short and
     * "abc123" passes.
     */
    private static void checkPassword(String password, List<String> errors) {
        if (blank(password)) {
            errors.add("Passwort muss ausgefüllt werden");
        } else if (password.length() < MIN_PASSWORD) {
            errors.add("Passwort ist zu kurz (mindestens " + MIN_PASSWORD + " Zeichen)");
        }
    }

    // ---- recordings ----

    /** How many users recorded a broadcast. */
    int recordCount(int broadcastId) {
        // Counts over all users; sync() and inCollection() pass it to catalog.targetMatches as the
        // count function.
        int count = 0;
        for (User u : users.values()) {
            if (u.recordings.containsKey(broadcastId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * "queued" holds until the broadcast has ended, so a running broadcast is still queued; after
     * that the archive flag decides.
     */
    String status(Recording r) {
        Catalog.Broadcast b = catalog.broadcasts.get(r.broadcastId);
        if (b.endMs() > System.currentTimeMillis()) {
            return "queued";
        }
        return r.archive ? "archived" : "recorded";
    }

    boolean isFinished(User u, int broadcastId) {
        // False for a null user, for a broadcast the user has no recording of, and for one that
        // has not ended.
        Recording r = u == null ? null : u.recordings.get(broadcastId);
        return r != null && !"queued".equals(status(r));
    }

    /**
     * Every non-archived recording takes a place, queued ones included, so future recordings
     * already use up the quota.
     */
    int usedQuota(User u) {
        int used = 0;
        for (Recording r : u.recordings.values()) {
            if (!r.archive) {
                used++;
            }
        }
        return used;
    }

    /**
     * The archived ones: all recordings minus the non-archived.
     */
    int usedArchive(User u) {
        return u.recordings.size() - usedQuota(u);
    }

    Recording recording(User u, int broadcastId) throws ApiError {
        Recording r = u.recordings.get(broadcastId);
        if (r == null) {
            throw ApiError.notFound("Diese Sendung hast du nicht aufgenommen.");
        }
        return r;
    }

    /**
     * Records a broadcast for the user, or returns the existing recording (null result) after
     * applying archive=true to it. Checks the history days and both quotas.
     */
    Recording record(User u, int broadcastId, boolean archive) throws ApiError {
        // Checks run in order: an existing recording first (it can only be moved into the archive,
        // never out), then the history limit, then the quota the new recording would use.
        Catalog.Broadcast b = catalog.broadcast(broadcastId);
        Recording existing = u.recordings.get(broadcastId);
        if (existing != null) {
            if (archive && !existing.archive) {
                setArchive(u, existing, true);
            }
            return null;
        }
        long now = System.currentTimeMillis();
        Subscription s = u.subscription;
        if (b.startMs() < now - s.historyDays * Catalog.DAY_MS) {
            // Example: historyDays 7 and a start 8.2 days ago fail the test above; required is
            // ceil(8.2) = 9, which the message shows and upgrade() gets. A future broadcast always
            // passes.
            int required = (int) Math.ceil((now - b.startMs()) / (double) Catalog.DAY_MS);
            throw new ApiError(422, "Diese Sendung liegt " + days(required) + " zurück. Dein Paket „" + s.name
                    + "“ nimmt nur Sendungen auf, die höchstens " + days(s.historyDays) + " zurückliegen.")
                    .upgrade(required);
        }
        // An archive recording is tested only against the archive quota, a normal one only against
        // the normal quota.
        if (archive) {
            checkArchiveQuota(u);
        } else if (usedQuota(u) >= s.quota) {
            throw new ApiError(422, "Deine " + s.quota + " Aufnahmeplätze sind belegt. Lösche Aufnahmen oder wähle ein größeres Paket.")
                    .upgrade(0);
        }
        Recording r = new Recording();
        r.broadcastId = broadcastId;
        r.archive = archive;
        u.recordings.put(broadcastId, r);
        return r;
    }

    /**
     * 1 gives "1 Tag"; any other number, 0 included, gives "n Tage".
     */
    private static String days(int n) {
        return n == 1 ? "1 Tag" : n + " Tage";
    }

    /**
     * Only a move into the archive is checked; a move out is not checked against the normal quota.
     */
    void setArchive(User u, Recording r, boolean archive) throws ApiError {
        if (archive && !r.archive) {
            checkArchiveQuota(u);
        }
        r.archive = archive;
    }

    /**
     * Example: archiveQuota 10 with 10 archived recordings throws. A plan with archiveQuota 0 gets
     * the no-archive message instead of the "all places taken" one.
     */
    private void checkArchiveQuota(User u) throws ApiError {
        Subscription s = u.subscription;
        if (usedArchive(u) >= s.archiveQuota) {
            throw new ApiError(422, s.archiveQuota == 0
                    ? "Dein Paket „" + s.name + "“ hat kein Langzeitarchiv."
                    : "Alle " + s.archiveQuota + " Plätze im Langzeitarchiv sind belegt.").upgrade(0);
        }
    }

    /** The user's recordings, latest end first. */
    List<Recording> sorted(java.util.Collection<Recording> recordings) {
        List<Recording> list = new ArrayList<>(recordings);
        // Negating the end time sorts the latest end first; List.sort is stable, so equal ends
        // keep their input order.
        list.sort(Comparator.comparingLong((Recording r) -> -catalog.broadcasts.get(r.broadcastId).endMs()));
        return list;
    }

    // ---- assistants and collections ----

    Assistant assistant(User u, int id) throws ApiError {
        // Only the user's own assistants are searched, so another user's id gives the same
        // notFound as an unknown one.
        Assistant a = u.assistants.get(id);
        if (a == null) {
            throw ApiError.notFound("Der Aufnahme-Assistent wurde nicht gefunden.");
        }
        return a;
    }

    Collection collection(User u, int id) throws ApiError {
        Collection c = u.collections.get(id);
        if (c == null) {
            throw ApiError.notFound("Die Sammlung wurde nicht gefunden.");
        }
        return c;
    }

    /**
     * Creates an assistant for a target with its collection, and records the matching broadcasts
     * that start from since on. Gives the number of recordings made in result[0] and the number
     * left out for lack of quota in result[1].
     */
    Assistant createAssistant(User u, String type, String id, long since, int[] result) throws ApiError {
        // The duplicate check compares the uid from catalog.targetUid, not the id as passed.
        String uid = catalog.targetUid(type, id);
        for (Assistant other : u.assistants.values()) {
            if (other.type.equals(type) && other.uid.equals(uid)) {
                throw ApiError.invalid("Für „" + catalog.targetTitle(type, uid) + "“ gibt es schon einen Aufnahme-Assistenten.");
            }
        }
        Assistant a = new Assistant();
        a.id = nextAssistantId++;
        a.type = type;
        a.uid = uid;
        // A channel assistant is limited to its own channel; every other type starts with all
        // catalog channels allowed.
        if ("channel".equals(type)) {
            a.channelIds.add(uid);
        } else {
            for (int channelId : catalog.channels.keySet()) {
                a.channelIds.add(String.valueOf(channelId));
            }
        }
        Collection c = new Collection();
        c.id = nextCollectionId++;
        c.type = "assistant";
        c.typeId = a.id;
        a.collectionId = c.id;
        u.assistants.put(a.id, a);
        u.collections.put(c.id, c);
        // sync runs once the assistant and its collection are stored. The recordings it adds carry
        // a.collectionId as origin.
        int[] counts = sync(u, a, since);
        // result may be null, as in seeding, and the counts are then dropped.
        if (result != null) {
            result[0] = counts[0];
            result[1] = counts[1];
        }
        return a;
    }

    /**
     * Used while seeding, where the counts are not needed.
     */
    private void createAssistant(User u, String type, String uid, long since) throws ApiError {
        createAssistant(u, type, uid, since, null);
    }

    /**
     * Brings an assistant's recordings in line with its settings: it records every matching
     * broadcast starting from since on (while the quota lasts), and drops its own still-future
     * recordings that no longer match. Without reruns it skips a film or episode the user already
     * has a recording of. Gives {added, left out}.
     */
    int[] sync(User u, Assistant a, long since) {
        long now = System.currentTimeMillis();
        List<Catalog.Broadcast> wanted = new ArrayList<>();
        // A disabled assistant wants nothing, so the removal below drops all its future recordings
        // and addAll adds none.
        if (a.enabled) {
            wanted = pick(u, a.collectionId, since, a.reruns, b -> {
                // Example: fromHour 20 and toHour 23 take broadcasts starting 20:00 to 22:59; a
                // start at 23:00 fails hour < toHour.
                int hour = b.startsAt.getHour();
                return catalog.targetMatches(a.type, a.uid, b, this::recordCount)
                        && a.channelIds.contains(String.valueOf(b.channel.id))
                        && hour >= a.fromHour && hour < a.toHour;
            });
        }
        Set<Integer> keep = new HashSet<>();
        for (Catalog.Broadcast b : wanted) {
            keep.add(b.id);
        }
        // Only this assistant's own recordings that start after now and are no longer wanted go.
        // Running or past ones stay, and other origins are never touched.
        u.recordings.values().removeIf(r -> r.origin == a.collectionId
                && catalog.broadcasts.get(r.broadcastId).startMs() > now
                && !keep.contains(r.broadcastId));
        // addAll skips broadcasts already recorded, so a second sync with the same settings adds
        // nothing.
        return addAll(u, wanted, a.collectionId, a.archive);
    }

    /**
     * The broadcasts from since on that match; without reruns each film or episode only once,
     * and none the user has a recording of (apart from the collection's own future ones, which
     * are being re-chosen).
     */
    private List<Catalog.Broadcast> pick(User u, int collectionId, long since, boolean reruns,
            Predicate<Catalog.Broadcast> match) {
        long now = System.currentTimeMillis();
        // Showings the user already holds, which rules out repeats. This collection's future
        // recordings are left out because pick() chooses them again.
        Set<String> have = new HashSet<>();
        for (Recording r : u.recordings.values()) {
            Catalog.Broadcast b = catalog.broadcasts.get(r.broadcastId);
            if (r.origin != collectionId || b.startMs() <= now) {
                have.add(showing(b));
            }
        }
        List<Catalog.Broadcast> wanted = new ArrayList<>();
        // When a showing appears more than once, the first match in catalog.timeline is kept.
        for (Catalog.Broadcast b : catalog.timeline) {
            // With reruns on, have is not touched. Otherwise daily programmes pass every time, and
            // have.add returns false for a showing already held or already chosen, which drops the
            // repeat.
            if (b.startMs() >= since && match.test(b)
                    && (reruns || "daily".equals(b.programme.kind) || have.add(showing(b)))) {
                wanted.add(b);
            }
        }
        return wanted;
    }

    /**
     * Fullness is checked before each addition, so once the quota is reached the rest count as
     * left out. A broadcast already recorded is neither added nor counted. Example: quota 5, 3
     * used, 4 new wanted gives {2, 2}.
     */
    private int[] addAll(User u, List<Catalog.Broadcast> wanted, int origin, boolean archive) {
        int added = 0;
        int leftOut = 0;
        for (Catalog.Broadcast b : wanted) {
            if (u.recordings.containsKey(b.id)) {
                continue;
            }
            boolean full = archive ? usedArchive(u) >= u.subscription.archiveQuota
                    : usedQuota(u) >= u.subscription.quota;
            if (full) {
                leftOut++;
                continue;
            }
            Recording r = new Recording();
            r.broadcastId = b.id;
            r.archive = archive;
            r.origin = origin;
            u.recordings.put(b.id, r);
            added++;
        }
        return new int[] {added, leftOut};
    }

    /**
     * Removes an assistant, its collection and its recordings that haven't started yet; the
     * other assistants may then take up what it gave up.
     */
    void deleteAssistant(User u, Assistant a) {
        // The assistant goes first so that resync syncs only the others; dropCollection then frees
        // its future places for them.
        u.assistants.remove(a.id);
        dropCollection(u, a.collectionId);
        resync(u);
    }

    /**
     * since is now, so the remaining assistants only take broadcasts that have not started yet.
     */
    private void resync(User u) {
        for (Assistant other : u.assistants.values()) {
            sync(u, other, System.currentTimeMillis());
        }
    }

    /**
     * Future recordings of the collection are deleted. Running or past ones stay and get origin 0,
     * which no collection id equals, so later syncs leave them alone.
     */
    private void dropCollection(User u, int collectionId) {
        long now = System.currentTimeMillis();
        u.collections.remove(collectionId);
        u.recordings.values().removeIf(r -> r.origin == collectionId
                && catalog.broadcasts.get(r.broadcastId).startMs() > now);
        for (Recording r : u.recordings.values()) {
            if (r.origin == collectionId) {
                r.origin = 0;
            }
        }
    }

    /**
     * Follows a public compilation: a collection that records its broadcasts from since on, each
     * film or episode once.
     */
    void follow(User u, Catalog.Compilation comp, long since) {
        // Repeats are always left out (reruns false) and recordings go to the normal quota.
        // addAll's counts of added and left-out recordings are not used here.
        Collection c = new Collection();
        c.id = nextCollectionId++;
        c.type = "compilation";
        c.typeId = comp.id;
        u.collections.put(c.id, c);
        List<Catalog.Broadcast> wanted = pick(u, c.id, since, false,
                b -> comp.programmeKeys.contains(b.programme.key));
        addAll(u, wanted, c.id, false);
    }

    /** What makes two broadcasts the same showing: the film, or the series episode. */
    private static String showing(Catalog.Broadcast b) {
        // Two broadcasts with the same programme key and episode give the same string, so pick()
        // treats them as one showing.
        return b.programme.key + "#" + b.episode;
    }

    /** Stops following a compilation; 404 when the user doesn't follow it. */
    void unfollow(User u, int compilationId) throws ApiError {
        // Only the first matching collection is dropped; resync then lets the assistants use the
        // freed places.
        for (Collection c : u.collections.values()) {
            if (c.type.equals("compilation") && c.typeId == compilationId) {
                dropCollection(u, c.id);
                resync(u);
                return;
            }
        }
        throw ApiError.notFound("Dieser Sammlung folgst du nicht.");
    }

    /**
     * Counts matching collections over all users, not distinct users.
     */
    int followers(int compilationId) {
        int count = 0;
        for (User u : users.values()) {
            for (Collection c : u.collections.values()) {
                if (c.type.equals("compilation") && c.typeId == compilationId) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The target (type, uid) of a collection. */
    String[] target(User u, Collection c) {
        // Relies on the assistant still being in u.assistants; deleteAssistant removes it and its
        // collection together.
        if (c.type.equals("assistant")) {
            Assistant a = u.assistants.get(c.typeId);
            return new String[] {a.type, a.uid};
        }
        return new String[] {"compilation", String.valueOf(c.typeId)};
    }

    /** The user's recordings whose broadcast belongs to the collection's target, latest first. */
    List<Recording> inCollection(User u, Collection c) {
        // Recordings are matched by target, not by origin, so hand-made ones and ones from other
        // collections that fit the target are listed too.
        String[] target = target(u, c);
        List<Recording> list = new ArrayList<>();
        for (Recording r : u.recordings.values()) {
            if (catalog.targetMatches(target[0], target[1], catalog.broadcasts.get(r.broadcastId), this::recordCount)) {
                list.add(r);
            }
        }
        return sorted(list);
    }

    // ---- JSON ----

    JsonObject userJson(User u) {
        // Password, verification state and subscription are not part of this object.
        JsonObject o = new JsonObject();
        o.addProperty("first_name", u.firstName);
        o.addProperty("last_name", u.lastName);
        o.addProperty("email", u.email);
        o.addProperty("referrer", u.referrer);
        o.addProperty("tutorial_seen", u.tutorialSeen);
        return o;
    }

    JsonObject subscriptionJson(User u) {
        Subscription s = u.subscription;
        JsonObject o = new JsonObject();
        o.addProperty("quota", s.quota);
        // Both used counts are worked out from the recordings at call time.
        o.addProperty("used_quota", usedQuota(u));
        o.addProperty("longterm_archive_quota", s.archiveQuota);
        o.addProperty("longterm_archive_used_quota", usedArchive(u));
        o.addProperty("valid_to", catalog.date(s.validTo));
        o.addProperty("name", s.name);
        o.addProperty("history_days", s.historyDays);
        o.addProperty("recurring", s.recurring);
        o.addProperty("status", s.status);
        o.addProperty("product_pack_id", s.packId);
        o.addProperty("trial", s.trial);
        return o;
    }

    JsonObject recordingJson(Recording r) {
        Catalog.Broadcast b = catalog.broadcasts.get(r.broadcastId);
        String status = status(r);
        boolean finished = !status.equals("queued");
        JsonObject o = catalog.broadcastJson(b, finished);
        o.addProperty("status", status);
        o.addProperty("archive", r.archive);
        // Example: a normal recording stays viewable 30 days after the broadcast ends, an archived
        // one 365.
        o.addProperty("viewable_to", catalog.date(b.endMs() + (r.archive ? 365 : 30) * Catalog.DAY_MS));
        JsonArray files = new JsonArray();
        // Files are listed only after the broadcast has ended, one per quality of its programme.
        if (finished) {
            for (String quality : b.programme.qualities) {
                JsonObject file = new JsonObject();
                file.addProperty("file", catalog.mediaUrl(b.id, quality));
                file.addProperty("resolution", resolution(quality));
                file.addProperty("quality", quality);
                files.add(file);
            }
        }
        o.add("files", files);
        o.add("file_errors", new JsonArray());
        o.addProperty("resume_time", r.resumeTime);
        o.addProperty("start_time", 0);
        return o;
    }

    /**
     * hd gives 1080, hq 720, and any other quality name 432.
     */
    private static int resolution(String quality) {
        switch (quality) {
            case "hd":
                return 1080;
            case "hq":
                return 720;
            default:
                return 432;
        }
    }

    JsonObject assistantJson(User u, Assistant a, boolean compact) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("uid", a.uid);
        o.addProperty("type", a.type);
        o.addProperty("reruns", a.reruns);
        o.addProperty("enabled", a.enabled);
        o.addProperty("notifications_enabled", a.notifications);
        o.addProperty("archive", a.archive);
        o.addProperty("from_hour", a.fromHour);
        o.addProperty("to_hour", a.toHour);
        JsonArray channels = new JsonArray();
        for (String id : a.channelIds) {
            channels.add(id);
        }
        o.add("channel_ids", channels);
        // compact leaves out title and recording_collection_id.
        if (!compact) {
            o.addProperty("title", catalog.targetTitle(a.type, a.uid));
            o.addProperty("recording_collection_id", a.collectionId);
        }
        return o;
    }

    /** A sentence about what the assistant does, for meta.message. */
    String describe(Assistant a) {
        String title = catalog.targetTitle(a.type, a.uid);
        String what;
        switch (a.type) {
            case "genre":
                what = "alle Sendungen im Genre „" + title + "“";
                break;
            case "series":
                what = "alle Folgen von „" + title + "“";
                break;
            case "filter":
                what = "alle Sendungen aus „" + title + "“";
                break;
            case "channel":
                what = "alle Sendungen auf " + title;
                break;
            default:
                what = "alle Sendungen der Sammlung „" + title + "“";
                break;
        }
        // A disabled assistant gets the switched-off sentence instead, even though what was built
        // above.
        if (!a.enabled) {
            return "Der Aufnahme-Assistent für „" + title + "“ ist ausgeschaltet.";
        }
        // Example: from 6 to 22 with reruns ends the sentence in "von 6 bis 22 Uhr, auch
        // Wiederholungen."
        return "Der Aufnahme-Assistent nimmt " + what + " auf, von " + a.fromHour + " bis " + a.toHour + " Uhr"
                + (a.reruns ? ", auch Wiederholungen." : ", ohne Wiederholungen.");
    }

    JsonObject collectionJson(User u, Collection c) {
        String[] target = target(u, c);
        // The count comes from inCollection, so it covers every recording that fits the target,
        // whatever its origin.
        int count = inCollection(u, c).size();
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("title", catalog.targetTitle(target[0], target[1]));
        if (c.type.equals("assistant")) {
            o.addProperty("subtitle", "Aufnahme-Assistent · " + recordings(count));
        } else {
            o.addProperty("subtitle", "Sammlung von " + catalog.compilations.get(c.typeId).author + " · " + recordings(count));
        }
        o.addProperty("type", c.type);
        o.addProperty("type_id", c.typeId);
        o.add("image", catalog.targetImages(target[0], target[1]));
        return o;
    }

    /**
     * 1 gives "1 Aufnahme"; any other number, 0 included, gives "n Aufnahmen".
     */
    private static String recordings(int n) {
        return n == 1 ? "1 Aufnahme" : n + " Aufnahmen";
    }

    private static boolean blank(String s) {
        // True for null and for strings of whitespace only.
        return s == null || s.trim().isEmpty();
    }

    private static String str(JsonObject o, String key) {
        // A missing key and JSON null both give null, which callers treat as not sent. getAsString
        // also turns numbers and booleans into text.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
