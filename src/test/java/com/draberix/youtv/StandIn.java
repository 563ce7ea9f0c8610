/*
 * Test helper around the stand-in for the recording service's REST API (stubs/server, not the
 * real service): it runs that server for one test and points the app at it.
 */
package com.draberix.youtv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.animation.AnimationUtils;

import com.draberix.youtv.cache.CompactRecordingCache;
import com.draberix.youtv.cache.DownloadStore;
import com.draberix.youtv.cache.RecordingAssistantCache;
import com.draberix.youtv.helpers.BackgroundImageTarget;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubserver.StandInServer;

/**
 * A JUnit rule: before each test it drops the app's process-wide caches, starts a fresh stand-in
 * server and stores its URL as the app's base URL and as the genre pictures' host (App builds
 * its Retrofit client lazily, on first use); after the test it ends the screens opened through
 * {@link #open}, retires Picasso's instance of the test and stops the server.
 *
 * <pre>
 * &#64;Rule public StandIn standIn = new StandIn();
 * ...
 * standIn.logIn("anna@example.org");
 * StandIn.idleUntil(() -&gt; adapter.size() &gt; 0);
 * </pre>
 */
public class StandIn extends ExternalResource {
    /** How long the waits of the tests wait at most, in real time. */
    public static final long TIMEOUT_MS = 20_000;

    /** The screens that the test opened through {@link #open}. */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    private StandInServer server;
    private String token;

    @Override
    protected void before() {
        // singletons that would keep the App and the preferences of the test that made them;
        // each test gets fresh ones bound to its own App
        CompactRecordingCache.clearInstance();
        ReflectionHelpers.setStaticField(RecordingAssistantCache.class, "instance", null);
        ReflectionHelpers.setStaticField(DownloadStore.class, "instance", null);
        retirePicasso();
        ReflectionHelpers.<Set<?>>getStaticField(BackgroundImageTarget.class, "loading").clear();
        // Robolectric sets the clock back for each test, but not the main thread's animation
        // clock, which still remembers the last test's time: an animation that a frame starts
        // would begin then, and the frames would run the clock on until that time
        ReflectionHelpers.<ThreadLocal<?>>getStaticField(AnimationUtils.class, "sAnimationState").remove();
        server = new StandInServer().start();
        PreferenceManager.getDefaultSharedPreferences(Screens.app()).edit()
                .putString(App.PREF_BASE_URL, server.url())
                .putString(App.PREF_IMAGE_BASE_URL, server.url())
                .commit();
    }

    @Override
    protected void after() {
        // a screen left open keeps its timers (the background timer of a selected card), which
        // would post to the main looper while Robolectric sets up the next test
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).close();
        }
        screens.clear();
        retirePicasso();
        if (server != null) {
            server.stop();
            server = null;
        }
        token = null;
    }

    /**
     * Shuts Picasso's default instance (Picasso.with) down and forgets it, so that the next use
     * makes a new one. It is process-wide and outlives the test, bound to the App of the test
     * that made it, while Robolectric drops the messages waiting on every looper between tests,
     * those of Picasso's own threads too: a load still under way went on in the next test with
     * some of its messages lost. Its statistics thread then died of "/ by zero"
     * (Stats.performBitmapTransformed divides by the count of decoded pictures, still 0 when the
     * message of the first one was dropped), and every later Picasso call failed with "Looper
     * thread has died".
     */
    private static void retirePicasso() {
        Picasso picasso = ReflectionHelpers.getStaticField(Picasso.class, "singleton");
        if (picasso == null) {
            return;
        }
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        // shutdown() unregisters Picasso's network receiver later, on the main looper, maybe with
        // the App of another test, which doesn't know that receiver
        Object dispatcher = ReflectionHelpers.getField(picasso, "dispatcher");
        Context context = ReflectionHelpers.getField(dispatcher, "context");
        ReflectionHelpers.setField(dispatcher, "context", new ContextWrapper(context) {
            @Override
            public void unregisterReceiver(BroadcastReceiver receiver) {
                try {
                    super.unregisterReceiver(receiver);
                } catch (RuntimeException notRegistered) {
                    // gone with its App
                }
            }
        });
        // ends its threads; loads under way are dropped
        picasso.shutdown();
    }

    /**
     * Builds and sets up a screen, as Robolectric.buildActivity(screen, intent).setup() does;
     * after the test the rule ends it (pause, stop, destroy), unless the test has done so.
     *
     * @param intent the intent that starts it, or null for a plain one
     * @return its controller
     */
    public static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller;
    }

    /**
     * The running server, for its state queries (recordingIds, assistants, broadcastId, ...).
     *
     * @return the server of the current test
     */
    public StandInServer server() {
        return server;
    }

    /**
     * Runs the steps while the server answers nothing; the requests they send are answered once
     * they are done.
     *
     * @param steps what the user does meanwhile
     */
    public void withoutAnswers(Runnable steps) {
        synchronized (ReflectionHelpers.getField(server, "lock")) {
            steps.run();
        }
    }

    /**
     * The server's base URL.
     *
     * @return "http://127.0.0.1:PORT/"
     */
    public String url() {
        return server.url();
    }

    /**
     * Logs the app in as a seeded account, as a successful log-in would: the server opens a
     * session and the app stores its token.
     *
     * @param email the account, e.g. "anna@example.org"
     */
    public void logIn(String email) {
        token = server.issueToken(email);
        Screens.app().setAuthToken(token);
    }

    /**
     * The session token of the last {@link #logIn}, or null.
     *
     * @return the token
     */
    public String token() {
        return token;
    }

    /**
     * GETs a path of the server with the logged-in session, as the app would.
     *
     * @param path e.g. "api/v2/recordings.json?compact=true" (a leading "/" is fine)
     * @return the body of a 2xx answer
     * @throws AssertionError on another status or an I/O error
     */
    public String get(String path) {
        String relative = path.startsWith("/") ? path.substring(1) : path;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + relative).openConnection();
            if (token != null) {
                connection.setRequestProperty("Authorization", "Token " + token);
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : read(in);
            connection.disconnect();
            if (status < 200 || status > 299) {
                throw new AssertionError("GET " + path + " answered " + status + ": " + body);
            }
            return body;
        } catch (IOException e) {
            throw new AssertionError("GET " + path + " failed", e);
        }
    }

    /**
     * GETs a path as {@link #get} does and parses the answer.
     *
     * @param path e.g. "api/v2/filters.json"
     * @return the answer's JSON object
     */
    public JsonObject json(String path) {
        return new JsonParser().parse(get(path)).getAsJsonObject();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Runs the main looper until the condition holds. Retrofit answers arrive on OkHttp's
     * threads and are delivered through the paused main looper, so this idles it, sleeps a few
     * milliseconds and checks again, for up to {@link #TIMEOUT_MS} of real time.
     *
     * @param condition checked on the main (test) thread after each idle
     * @throws AssertionError when it doesn't hold within that time
     */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("The condition did not hold within " + TIMEOUT_MS / 1000 + " s");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("Interrupted while waiting");
            }
        }
    }
}
