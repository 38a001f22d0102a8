/*
 * Tests where a returning user lands at startup. signedIn() runs before each test and stores the
 * phone, token and scanner. The store record the server returns then picks the window: a complete
 * store opens the main window, and a store with one empty field opens the profile. The last test
 * calls start(null) and ends on the sign-in window.
 */
package net.ixrito.ixrito_pro_desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.PUT;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 5: with phone, token and scanner stored, the program opens the main window or the profile.
 */
class ReturningUserTest extends DesktopTest {

    @BeforeEach
    void stored() {
        signedIn();
    }

    @Test
    void aCompleteStoreOpensTheMainWindow() {
        startAtMain();
        assertTrue(showing("MainView"));
        assertEquals(msg("main.title"), stage.getTitle());
    }

    @Test
    void aStoreWithOneEmptyFieldOpensTheProfile() {
        // Only payer_email is emptied, which shows that a single empty field is enough to route to
        // the profile.
        String store = COMPLETE_STORE.replace("\"payer_email\":\"pay@shop.kz\"", "\"payer_email\":\"\"");
        // The expectations are registered inside launch; expectAll lets the same request match
        // however many times it is made.
        launch(server -> {
            expectAll(server, GET, "/user").andRespond(json(USER));
            expect(server, PUT, "/user").andRespond(json("{}"));
            expectAll(server, GET, "/store").andRespond(json(store));
        });
        // The first-run profile asks for the store information.
        String info = answer();
        assertEquals(msg("profile.fillStoreInfoLabel"), info);
        // The stage may not be showing yet when the notice is answered, so the test waits for it
        // before checking the view.
        waitUntil(() -> stage.isShowing());
        assertTrue(showing("ProfileView"));
        // This profile opens without the agreement, unlike the profile that follows scanner
        // binding.
        assertFalse(shows("AgreementView"));
    }

    @Test
    void anExpiredTokenFallsBackToSignIn() {
        start(null);
        assertTrue(showing("Authentication1View"));
        assertEquals(msg("authentication.title"), stage.getTitle());
    }
}
