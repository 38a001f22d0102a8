/*
 * Checks the menus of the main window: the feedback and certificate forms with their field filters
 * and error answers, the About and Offer texts, and switching the language on every screen. Each
 * test starts at the main window and declares on the mock server the requests it allows. A
 * language change sends PUT /user and reloads the user, the store and the store types. A 401 signs
 * out to the first sign-in view, and signInAgain returns to the main window so the same menu can
 * open again.
 */
package net.ixrito.ixrito_pro_desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 11 to 15: feedback, certificate by email, About, Offer and the language of every screen.
 */
class MenusTest extends DesktopTest {

    /**
     * The fifteen views whose texts must all be filled after each language change.
     */
    private static final String[] VIEWS = {"PreAuthenticationView", "CloseView", "Authentication1View", "Authentication2View",
        "AttachScannerView", "AgreementView", "MainView", "ProfileView", "VerificationView", "FeedbackView", "OfferView",
        "PdfExportView", "AboutView", "ReportView", "ProxyView"};

    @BeforeEach
    void atMain() {
        startAtMain();
    }

    /** A language change reloads the user and the profile's lists. */
    private void languageRequests() {
        expectAll(GET, "/user").andRespond(json(USER));
        expectAll(GET, "/store").andRespond(json(COMPLETE_STORE));
        expectAll(GET, "/store-types").andRespond(json("[]"));
    }

    @Test
    void feedbackIsPrefilledFilteredAndSent() {
        // The send must carry the bearer token and the four fields as finally typed.
        expect(POST, "/feedback").andExpect(header("Authorization", "Bearer token"))
                .andExpect(jsonPath("$.phone_number").value("+77011234567")).andExpect(jsonPath("$.email").value("a@shop.kz"))
                .andExpect(jsonPath("$.name").value("Aigerim")).andExpect(jsonPath("$.message").value("Hello"))
                .andRespond(json("{}"));
        expectAll(GET, "/user").andRespond(json(USER));
        menu("MainView", "feedbackMenu");
        assertTrue(shows("FeedbackView"));
        // The form is prefilled from GET /user, and the message starts empty.
        assertEquals(List.of("+77011234567", "a@shop.kz", "Aigerim", ""), List.of(text("FeedbackView", "phoneNumberField"),
                text("FeedbackView", "emailField"), text("FeedbackView", "nameField"), text("FeedbackView", "messageText")));
        // Each of these four entries breaks a filter: a thirteenth character in the phone, a space
        // in the email, an email of 181 characters and a message of 1001. The check below shows
        // that each field kept its previous text.
        type("FeedbackView", "phoneNumberField", "+770112345678");
        type("FeedbackView", "emailField", "a b@shop.kz");
        type("FeedbackView", "emailField", "a".repeat(181));
        type("FeedbackView", "messageText", "x".repeat(1001));
        assertEquals(List.of("+77011234567", "a@shop.kz", ""), List.of(text("FeedbackView", "phoneNumberField"),
                text("FeedbackView", "emailField"), text("FeedbackView", "messageText")));
        // The number can be typed afresh, from its plus sign.
        type("FeedbackView", "phoneNumberField", "+");
        assertEquals("+", text("FeedbackView", "phoneNumberField"));
        type("FeedbackView", "phoneNumberField", "+77011234567");
        type("FeedbackView", "messageText", "Hello");
        click("FeedbackView", "sendButton");

        // Success shows its message and closes the form.
        assertEquals(msg("feedback.success"), answer());
        assertFalse(shows("FeedbackView"));
        api.verify();
    }

    @Test
    void rejectedFeedbackListsPhoneAndEmailAndAFailureKeepsWhatWasTypedAndAnExpiredTokenSignsOut() {
        // Three sends meet three answers: a 422 naming phone_number and email, then a 500, then a
        // 401.
        expect(POST, "/feedback").andRespond(json(422, "{\"phone_number\":[\"x\"],\"email\":[\"x\"]}"));
        expect(POST, "/feedback").andRespond(json(500, "{}"));
        expect(POST, "/feedback").andRespond(json(401, "{}"));
        expectAll(GET, "/user").andRespond(json(USER));
        menu("MainView", "feedbackMenu");
        type("FeedbackView", "messageText", "Hello");
        click("FeedbackView", "sendButton");
        // A 422 is shown as the general validation line followed by one line for each rejected
        // field, here the phone and then the email.
        assertEquals(String.join("\n", msg("warning.validation"), msg("warning.validation.phone_number"),
                msg("warning.validation.email")), answer());
        click("FeedbackView", "sendButton");
        // A server error keeps the form open with the message as typed.
        assertEquals(msg("error.system-error"), answer());
        assertTrue(shows("FeedbackView"));
        assertEquals("Hello", text("FeedbackView", "messageText"));

        click("FeedbackView", "sendButton");
        // A 401 signs out: the first sign-in view shows and the form is closed.
        assertEquals(msg("unauthorized.message"), answer());
        assertTrue(showing("Authentication1View"));
        assertFalse(shows("FeedbackView"));
        // After signing in again, the window opens.
        api.reset();
        // The spent expectations were dropped by the reset; /user is needed again because opening
        // the form prefills it.
        expectAll(GET, "/user").andRespond(json(USER));
        signInAgain();
        menu("MainView", "feedbackMenu");
        assertTrue(shows("FeedbackView"));
    }

    @Test
    void certificateGoesToThePrefilledEmailAndEachRefusalHasItsMessage() {
        expect(POST, "/user/certificate").andExpect(jsonPath("$.email").value("a@shop.kz")).andRespond(json(422, "{}"));
        expect(POST, "/user/certificate").andRespond(json(404, "{}"));
        expect(POST, "/user/certificate").andExpect(jsonPath("$.email").value("b@shop.kz")).andRespond(json("{}"));
        expect(POST, "/user/certificate").andRespond(json(401, "{}"));
        expectAll(GET, "/user").andRespond(json(USER));
        menu("MainView", "pdfExportMenu");
        assertEquals("a@shop.kz", text("PdfExportView", "emailField"));
        click("PdfExportView", "sendButton");
        assertEquals(msg("warning.validation.email"), answer());
        click("PdfExportView", "sendButton");
        assertEquals(msg("error.connection"), answer());
        assertTrue(shows("ProxyView"));
        // The form is still open after the connection error, so the email can be changed.
        type("PdfExportView", "emailField", "b@shop.kz");
        click("PdfExportView", "sendButton");
        assertEquals(msg("pdf-export.successMessage"), answer());
        assertFalse(shows("PdfExportView"));

        // An expired token signs out; after signing in again, the window opens.
        menu("MainView", "pdfExportMenu");
        click("PdfExportView", "sendButton");
        assertEquals(msg("unauthorized.message"), answer());
        assertTrue(showing("Authentication1View"));
        // verify before the reset confirms that all four sends were answered.
        api.verify();
        api.reset();
        expectAll(GET, "/user").andRespond(json(USER));
        signInAgain();
        menu("MainView", "pdfExportMenu");
        assertTrue(shows("PdfExportView"));
    }

    @Test
    void aboutAndOfferShowTheirTextsInTheChosenLanguage() throws Exception {
        menu("MainView", "aboutMenu");
        assertTrue(shows("AboutView"));
        // The About labels hold the message texts of the current language.
        assertEquals(msg("about.description1Label"), fxGet(() -> ((Label) node("AboutView", "description1Label")).getText()));
        assertEquals(msg("about.versionLabel"), fxGet(() -> ((Label) node("AboutView", "versionLabel")).getText()));

        menu("MainView", "offerMenu");
        assertTrue(shows("OfferView"));
        // The offer label holds the file of ru, the starting language.
        assertEquals(offer("ru"), fxGet(() -> ((Label) node("OfferView", "offerText")).getText()));
        languageRequests();
        expect(PUT, "/user").andRespond(json("{}"));
        // The language menu of the Offer window sends PUT /user and reloads the texts; the label
        // then holds the kk file.
        menu("OfferView", "Қазақша");
        assertEquals(offer("kk"), fxGet(() -> ((Label) node("OfferView", "offerText")).getText()));
    }

    private String offer(String lang) throws Exception {
        // Reads offer_<lang>.txt from the test class path as UTF-8. The label's text is expected
        // to begin with a line break and to end without trailing whitespace, so both are applied
        // here. A missing file gives a null stream and so a NullPointerException.
        try (InputStream in = getClass().getResourceAsStream("/offer/offer_" + lang + ".txt")) {
            return "\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8).stripTrailing();
        }
    }

    @Test
    void eachLanguageChangesEveryScreenSavesItToTheUserAndLeavesNoTextEmpty() {
        // About is opened once, and its language menu is used for all three switches.
        menu("MainView", "aboutMenu");
        for (String lang : new String[] {"kk", "en", "ru"}) {
            // Menu items are found by their shown label, which stays in its own language.
            String item = lang.equals("kk") ? "Қазақша" : lang.equals("en") ? "English" : "Русский";
            // Each round resets the mock server, so its PUT must carry that round's app_language;
            // verify checks this right after the switch.
            api.reset();
            languageRequests();
            expect(PUT, "/user").andExpect(jsonPath("$.app_language").value(lang)).andRespond(json("{}"));
            menu("AboutView", item);
            api.verify();
            // msg now resolves in the new language, so matching the title and the label proves the
            // switch.
            assertEquals(msg("main.title"), stage.getTitle());
            assertEquals(msg("about.description1Label"), fxGet(() -> ((Label) node("AboutView", "description1Label")).getText()));
            // Every user-facing text in all fifteen views must be non-empty in each language; a
            // failure names the view and the language.
            for (String view : VIEWS) {
                for (String text : texts(view)) {
                    assertFalse(text == null || text.isEmpty(), view + " in " + lang);
                }
            }
        }
    }

    /** The texts a user reads on a screen: its labels, buttons, menus and table columns. */
    private List<String> texts(String view) {
        // The scan runs on the FX thread and returns a plain list.
        return fxGet(() -> {
            List<String> texts = new ArrayList<>();
            // lookupAll("*") visits the root and all its descendants.
            for (Node node : root(view).lookupAll("*")) {
                // These three labels are skipped and their text is not checked.
                boolean dataLabel = node.getId() != null && List.of("verificationNumberLabel", "monthVerificationLabel", "totalVerificationLabel")
                        .contains(node.getId());
                // Only Labeled nodes that have an id are read; nodes without an id are not read.
                if (node instanceof Labeled && node.getId() != null && !dataLabel) {
                    texts.add(((Labeled) node).getText());
                }
                // Menus and menu items are not nodes, so they are reached through their MenuBar
                // rather than by the lookup.
                if (node instanceof MenuBar) {
                    for (Menu menu : ((MenuBar) node).getMenus()) {
                        texts.add(menu.getText());
                        menu.getItems().stream().map(MenuItem::getText).forEach(texts::add);
                    }
                }
                // Column headers are read from the TableColumn objects, which are not nodes
                // either.
                if (node instanceof TableView) {
                    ((TableView<?>) node).getColumns().stream().map(TableColumn::getText).forEach(texts::add);
                }
            }
            return texts;
        });
    }
}
