/*
 * Checks the products page as shown text. The logged-in case opens it from the home page, compares
 * the whole product block with the current subscription, and then clicks a product and the profile
 * button. The logged-out case opens ProductsActivity on its own. Both read the screen through
 * Screens.texts as one newline-separated string, so the order of products, prices and feature
 * lines matters.
 */
package com.draberix.youtv.ui;

import static com.draberix.youtv.Screens.click;
import static com.draberix.youtv.Screens.openHomePage;
import static com.draberix.youtv.Screens.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.draberix.youtv.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The products page: the server's products that can be had in the app, the current subscription
 * row when logged in, and the shop's message on a click.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ProductsPageTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void productsHeaderShowsTheProductsAndTheCurrentSubscription() {
        standIn.logIn("anna@example.org");
        Activity main = openHomePage(4, "Downloads");

        // anna's "Pro" is active; "Business" has no identifier and isn't free, so it is left out
        String shown = texts(main);
        // One exact substring, so any change of order, wording or price format fails it.
        assertTrue(shown, shown.contains("Pakete\nBasis\n0,00 €\n• 10 Aufnahmen\n• 1 Tag rückwirkend\n• Standardqualität\nStandard\n"
                + "Plus\nEmpfohlen\n4,99 € / Monat\n• 100 Aufnahmen\n• 7 Tage rückwirkend\n• HD-Qualität\n• Aufnahme-Assistenten\nBuchen\n"
                + "Pro\n49,99 € / Jahr\n• 200 Aufnahmen\n• 7 Tage rückwirkend\n• HD-Qualität\n• 20 Archivplätze\n• Downloads\nAktiv\n"
                + "Aktuelles Abo\nProfil\n"));
        assertFalse(shown.contains("Business"));

        // The number of requests before the click; every request after it is checked below.
        int requests = standIn.server().requests().size();
        click(main, "Plus");
        // A product click only shows a toast and starts no activity.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Der TVBox Shop ist derzeit in dieser App noch nicht aktiv."));
        assertNull(shadowOf(main).getNextStartedActivity());
        StandIn.idleUntil(() -> true);
        // the screen's own reloads may still come in; nothing else goes out
        for (String request : standIn.server().requests().subList(requests, standIn.server().requests().size())) {
            // Only GET requests may follow the click, so the click sends nothing to the server.
            assertTrue(request, request.startsWith("GET "));
        }

        click(main, "Profil");
        // The profile button opens ProfileActivity.
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void productsActivityShowsNoSubscriptionRowWhenLoggedOut() {
        Activity products = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        // Waits until the last product's feature line has been drawn.
        StandIn.idleUntil(() -> texts(products).contains("Downloads"));

        String shown = texts(products);
        // Logged out, the text ends with the last product's button, so no subscription row follows
        // it.
        assertTrue(shown, shown.contains("\nBuchen\nPro\n") && shown.endsWith("• Downloads\nBuchen\n"));
        assertFalse(shown.contains("Aktiv\n") || shown.contains("Aktuelles Abo") || shown.contains("Business"));
    }
}
