/*
 * Checks the verification session of the main window. Scanned codes and manual serial numbers are
 * posted to /checks/subless, and each answer becomes a row of the table, while error statuses
 * stop, restart or end the session. Each test starts at the main window with a reset mock server
 * whose standing answer is the complete store, then adds the check answers it expects. Rows are
 * read as snapshots taken on the FX thread, and quiet() gives a fixed pause before asserting that
 * nothing was added.
 */
package net.ixrito.ixrito_pro_desktop;

import static org.hamcrest.Matchers.matchesPattern;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withRawStatus;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import net.ixrito.ixrito_pro_desktop.dto.observe.CheckObserveDTO;
import net.ixrito.ixrito_pro_desktop.repository.Registry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Jobs 7 and 8: the verification session of the main window and the manual check.
 */
class MainSessionTest extends DesktopTest {

    /**
     * One valid check answer. Its created_at of 10:00:00 must show as 15:00:00 under the +05:00
     * default zone set below, a shift of five hours.
     */
    private static final String VALID = "{\"id\":1,\"created_at\":\"2026-12-12 10:00:00\",\"item\":{\"id\":7,\"status\":\"valid\","
            + "\"product_code\":\"4870001000024\",\"product\":{\"name\":\"Cigarettes\",\"organization\":\"Steppe JSC\"}}}";

    @BeforeAll
    static void localTime() {
        // Fixes the default zone for the whole class, so the expected 15:00:00 from the answer's
        // 10:00:00 does not depend on the machine running the tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
    }

    @BeforeEach
    void atMain() {
        startAtMain();
        // The reset drops whatever expectations startAtMain left, so each test declares every
        // request it allows.
        api.reset();
        // A complete store lets a session start; the empty store of the test below leads to the
        // fill-store dialog instead.
        expectAll(GET, "/store").andRespond(json(COMPLETE_STORE));
    }

    private void startSession() {
        click("MainView", "startSessionButton");
        // The session counts as started only once the information dialog with this text has
        // appeared.
        assertEquals(msg("session-inf.content"), answer());
    }

    private List<CheckObserveDTO> rows() {
        // Copies the items on the FX thread, so the caller holds a stable snapshot while the table
        // may still change.
        return fxGet(() -> List.copyOf(((TableView<CheckObserveDTO>) node("MainView", "verificationTable")).getItems()));
    }

    private void quiet() {
        // A fixed 300 ms wait followed by draining FX events. It is used before asserting that
        // something did not happen, since an absence cannot be waited for.
        WaitForAsyncUtils.sleep(300, TimeUnit.MILLISECONDS);
        WaitForAsyncUtils.waitForFxEvents();
    }

    @Test
    void aSessionPostsEachScannedCodeAndShowsItsRowUntilItStops() {
        // The request must carry the bearer token, an api-key matching the pattern, and the
        // scanned code as type bf_excise_code with a space after its first eleven characters:
        // KZ123456789ABCDEF is sent as KZ123456789 ABCDEF.
        expect(POST, "/checks/subless").andExpect(header("Authorization", "Bearer token"))
                .andExpect(header("api-key", matchesPattern("[0-9a-f]{32}c747b617")))
                .andExpect(jsonPath("$.type").value("bf_excise_code")).andExpect(jsonPath("$.code").value("KZ123456789 ABCDEF"))
                .andRespond(json(VALID));
        startSession();
        assertTrue(fxGet(() -> node("MainView", "stopSessionButton").isVisible()));
        assertFalse(fxGet(() -> node("MainView", "checkButton").isDisabled()));

        burst(stage.getScene(), "KZ123456789ABCDEF");
        waitUntil(() -> rows().size() == 1);
        CheckObserveDTO row = rows().get(0);
        // Row fields in order: localized status, product name, organization, product code, local
        // date and item id. The status is the message for valid, not the raw word.
        assertEquals(List.of(msg("verification.verificationTable.status.valid"), "Cigarettes", "Steppe JSC", "4870001000024",
                "2026-12-12 15:00:00", 7), List.of(row.getStatus(), row.getProductName(), row.getOrganizationName(),
                row.getProductCode(), row.getDate(), row.getItemId()));

        // An eight-digit burst has no matching expectation. After quiet, the final count of one
        // shows that it added no row.
        burst(stage.getScene(), "12345678");
        quiet();
        click("MainView", "stopSessionButton");
        // Stopping disables the check button, and a scan after the stop must add nothing either.
        assertTrue(fxGet(() -> node("MainView", "checkButton").isDisabled()));
        burst(stage.getScene(), "U01234567890123456789");
        quiet();
        assertEquals(1, rows().size());
        // verify confirms that the single expected POST was made.
        api.verify();
    }

    @Test
    void noStoreLeadsThroughTheFillStoreDialogToTheProfile() {
        api.reset();
        // An empty store object makes a session start lead to the fill-store dialog. The profile
        // then opens and loads its lists, hence the answers for user, DGDs, UGDs and store types.
        expectAll(GET, "/store").andRespond(json("{}"));
        expectAll(GET, "/user").andRespond(json(USER));
        expectAll(GET, "/dgds").andRespond(json("[]"));
        expectAll(GET, "/ugds").andRespond(json("[]"));
        expectAll(GET, "/store-types").andRespond(json("[]"));
        click("MainView", "startSessionButton");
        assertEquals(msg("fill-store.content"), answer());
        assertTrue(shows("ProfileView"));
        // No session started, so the check button stays disabled.
        assertTrue(fxGet(() -> node("MainView", "checkButton").isDisabled()));
    }

    @Test
    void manualCheckSendsTheSeriesWithTheDigitsAndWarnsWithNoSeries() {
        // Manual checks. series1Radio with nine digits is sent as serial_number AA123456789.
        // datamatrixSeries1Radio with 000000001 is sent as bf_serial_number KZA000000001, and that
        // second answer has its status replaced by fake.
        expect(POST, "/checks/subless").andExpect(jsonPath("$.type").value("serial_number"))
                .andExpect(jsonPath("$.code").value("AA123456789")).andRespond(json(VALID));
        expect(POST, "/checks/subless").andExpect(jsonPath("$.type").value("bf_serial_number"))
                .andExpect(jsonPath("$.code").value("KZA000000001")).andRespond(json(VALID.replace("valid", "fake")));
        startSession();
        // Ten digits are refused by the field filter, which leaves the field empty, while nine are
        // taken.
        type("MainView", "serialNumberField", "1234567890");
        assertEquals("", text("MainView", "serialNumberField"));
        type("MainView", "serialNumberField", "123456789");
        click("MainView", "checkButton");
        // With digits but no series chosen, the check shows this warning instead of sending
        // anything.
        assertEquals("Необходимо выбрать серию.", answer());

        // A series is chosen by selecting its radio button directly on the FX thread.
        fx(() -> ((RadioButton) node("MainView", "series1Radio")).setSelected(true));
        click("MainView", "checkButton");
        fx(() -> ((RadioButton) node("MainView", "datamatrixSeries1Radio")).setSelected(true));
        type("MainView", "serialNumberField", "000000001");
        // Enter in the field triggers the same check as the button.
        act(() -> node("MainView", "serialNumberField").fireEvent(
                new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false)));

        // One row per answered request; the newer row is at index 1.
        waitUntil(() -> rows().size() == 2);
        assertEquals(msg("verification.verificationTable.status.fake"), rows().get(1).getStatus());
        // A successful check clears the field for the next number.
        assertEquals("", text("MainView", "serialNumberField"));
        api.verify();
        click("MainView", "stopSessionButton");
    }

    @Test
    void taxServiceErrorsStopOrRestartTheSessionAndNoServerOffersTheProxy() {
        // Three scans, three statuses. 424 stops the session, 421 shows its message and then
        // restarts it, and 404 ends in the connection error with the proxy window.
        expect(POST, "/checks/subless").andExpect(jsonPath("$.code").value("U01000000000000000001"))
                .andRespond(json(424, "{}"));
        expect(POST, "/checks/subless").andExpect(jsonPath("$.code").value("U01000000000000000002"))
                .andRespond(withRawStatus(421).contentType(MediaType.APPLICATION_JSON).body("{}"));
        expect(POST, "/checks/subless").andExpect(jsonPath("$.code").value("U01000000000000000003"))
                .andRespond(json(404, "{}"));
        startSession();
        burst(stage.getScene(), "U01000000000000000001");
        assertEquals(msg("KGD.unabailable"), answer());
        // The start button is enabled again, so the 424 stopped the session.
        assertFalse(fxGet(() -> ((Button) node("MainView", "startSessionButton")).isDisabled()));

        // A new session is needed before the next scan.
        startSession();
        burst(stage.getScene(), "U01000000000000000002");
        assertEquals(msg("KGD.misdirected-request"), answer());
        // OK restarts the session without the information dialog.
        waitUntil(() -> node("MainView", "stopSessionButton").isVisible());

        // This scan is sent while the restarted session runs, without calling startSession.
        burst(stage.getScene(), "U01000000000000000003");
        quiet();
        assertEquals(msg("error.connection"), answer());
        assertTrue(shows("ProxyView"));
        // The code was sent once, so no other answer came: the session goes on.
        assertTrue(showing("MainView"));
        // The stored API URL number is still 1 after the connection error.
        assertEquals("1", Registry.get(Registry.API_URL_NUM));
        api.verify();
        click("MainView", "stopSessionButton");
    }

    @Test
    void aWrongKeyDropsTheScannerAndGoesBackToSignIn() {
        // A 400 to a check is shown as a wrong api key. The program then goes back to the first
        // sign-in view and removes the stored device code.
        expect(POST, "/checks/subless").andRespond(json(400, "{}"));
        startSession();
        burst(stage.getScene(), "U01234567890123456789");
        assertEquals(msg("wrong_api_key.message"), answer());
        assertTrue(showing("Authentication1View"));
        assertFalse(Registry.containsKey(Registry.DEVICE_CODE));
    }
}
