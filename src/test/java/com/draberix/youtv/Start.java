/*
 * Runs the app's first launch end to end under Robolectric against the server that the StandIn
 * rule starts, and writes each screen it reaches under target/ as a PNG and as the texts it shows.
 * The test follows the launcher intent to MainActivity, runs the intro video that MainActivity
 * asked to start, and skips it. It then waits for the home screen's row title and lets the
 * pictures settle. Last it moves to the genres page and waits for a selected card's background.
 * save draws the window's decor view, so a screen must already be laid out at a non-zero size when
 * it is saved.
 */
package com.draberix.youtv;

import static com.draberix.youtv.Screens.idleFor;
import static com.draberix.youtv.Screens.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.draberix.youtv.ui.IntroVideoActivity;
import com.draberix.youtv.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The app's start, as Android starts it, under Robolectric (its host here): the stand-in server
 * and TV provider, then MainActivity from the launcher. On this first launch MainActivity starts
 * the intro video, which is skipped once its skip button shows; then the home screen loads, and
 * then its genres page. Each screen is written to target/ as a PNG and as the texts it shows.
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class Start {
    /**
     * The rule's before() runs ahead of the test method, so the app's base URL already points at
     * the server when MainActivity starts.
     */
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void start() throws IOException, InterruptedException {
        // Set up before MainActivity is built, in the order the class comment gives: TV provider
        // first, then the screen.
        Screens.tvProvider();
        // Built directly, not through StandIn.open, so the rule's after() does not close this
        // screen or the intro.
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)).setup().get();

        // getNextStartedActivity returns the intent that MainActivity passed to startActivity, or
        // null; with null or another screen the intro part is skipped and the test goes on to the
        // home screen.
        Intent started = shadowOf(main).getNextStartedActivity();
        if (started != null && IntroVideoActivity.class.getName().equals(started.getComponent().getClassName())) {
            Activity intro = Robolectric.buildActivity(IntroVideoActivity.class, started).setup().get();
            idleFor(6000);
            save(intro, "start-intro");
            intro.findViewById(R.id.button_skip).performClick();
            // The skip button's click is expected to finish the intro; this waits on isFinishing
            // rather than on a fixed time.
            StandIn.idleUntil(intro::isFinishing);
        }

        View root = main.getWindow().getDecorView();
        // The home screen counts as loaded once this row title is among the window's texts; that
        // text comes from the server's answers.
        StandIn.idleUntil(() -> texts(root).contains(main.getString(R.string.most_viewed_series)));
        // lets the pictures load
        idleFor(2000);
        // A condition that is already true makes idleUntil idle the main looper exactly once,
        // delivering what the picture loads posted during the wait above.
        StandIn.idleUntil(() -> true);
        save(main, "start");

        // the genres page, with the first genre card selected as the remote's arrows would
        Screens.homeFragment(main).setSelectedPosition(3);
        // Confirms that the selection reached the genres page before the test selects a card
        // there.
        StandIn.idleUntil(() -> texts(root).contains(main.getString(R.string.genres_all)));
        Screens.selectFirstCardAndAwaitBackground(main);
        idleFor(2000);
        save(main, "start-genres");
    }

    /**
     * Writes target/NAME.png, the activity's window as drawn, and target/NAME.txt, its texts.
     */
    private static void save(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws for a width or height of 0, so the decor view must have been laid
        // out by now.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target");
        // The result is ignored: an existing target directory is fine, and a failure shows up when
        // the files below are opened.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless; the quality argument of 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(new File(dir, name + ".txt"), "UTF-8")) {
            out.print(texts(root));
        }
    }
}
