/*
 * Tests the check history window, opened from the main window, and the report window opened from
 * it, against a mocked API. check() and page() build JSON in the shape the history reads: a data
 * list plus prev_page_url and next_page_url, with null standing for a missing link. The paging
 * links follow these URLs. Every test starts at the main window, and toHistory() opens a two-row
 * history for the report tests. The report tests check the JSON sent to /reports and the messages
 * for 422 and 401, and after sign-out they check that each view's root is detached from its scene.
 */
package net.ixrito.ixrito_pro_desktop.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.stage.WindowEvent;

import net.ixrito.ixrito_pro_desktop.DesktopTest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 9 and 10: the paged check history and the report on a check.
 */
class HistoryAndReportTest extends DesktopTest {

    /**
     * The item number becomes both the id and the product code, so check(8) has id 8 and
     * product_code "X8".
     */
    private static String check(int item) {
        return "{\"created_at\":\"2026-12-12 10:00:00\",\"item\":{\"id\":" + item + ",\"status\":\"fake\",\"product_code\":\"X" + item + "\"}}";
    }

    /**
     * Builds rows first to first+count-1, so page(7, 2, ...) holds ids 7 and 8; prev and next are
     * raw JSON, either "null" or a quoted URL.
     */
    private static String page(int first, int count, String prev, String next) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // A comma goes before every row except the first.
            rows.append(i > 0 ? "," : "").append(check(first + i));
        }
        return "{\"data\":[" + rows + "],\"prev_page_url\":" + prev + ",\"next_page_url\":" + next + "}";
    }

    @BeforeEach
    void atMain() {
        startAtMain();
    }

    private TableView<?> table(String view) {
        return node(view, "verificationTable");
    }

    private String label(String id) {
        return fxGet(() -> ((Label) node("VerificationView", id)).getText());
    }

    private boolean disabled(String id) {
        return fxGet(() -> node("VerificationView", id).isDisabled());
    }

    @Test
    void historyPagesFollowTheServersLinksAndReopeningLoadsAfresh() {
        // The first page has no previous link and points next to page=2; expectAll covers repeated
        // loads of /checks.
        expectAll(GET, "/checks").andRespond(json(page(1, 10, "null", "\"" + API + "/checks?page=2\"")));
        expect(GET, "/checks?page=2").andRespond(json(page(11, 1, "\"" + API + "/checks?page=1\"", "null")));
        // Going back requests the page=1 link again rather than reusing the first page.
        expect(GET, "/checks?page=1").andRespond(json(page(1, 10, "null", "\"" + API + "/checks?page=2\"")));
        // month_number 12 names the month in the label, for_month 11 is its count, and total 25
        // fills the total label.
        expectAll(GET, "/checks/stats").andRespond(json("{\"month_number\":12,\"for_month\":11,\"total\":25}"));
        click("MainView", "verificationButton");

        assertTrue(shows("VerificationView"));
        // The history window is owned by the main stage.
        assertSame(stage, fxGet(() -> windowOf("VerificationView").getOwner()));
        assertEquals(10, fxGet(() -> table("VerificationView").getItems().size()));
        assertEquals("Проверок за декабрь 11 ", label("monthVerificationLabel"));
        assertEquals("Всего проверок: 25", label("totalVerificationLabel"));
        assertTrue(disabled("previousPageLink"));
        // The next link loads page=2, whose single row and null next link disable "next" and
        // enable "previous".
        act(() -> ((Hyperlink) node("VerificationView", "nextPageLink")).fire());
        assertEquals(1, fxGet(() -> table("VerificationView").getItems().size()));
        assertTrue(disabled("nextPageLink"));
        assertFalse(disabled("previousPageLink"));
        act(() -> ((Hyperlink) node("VerificationView", "previousPageLink")).fire());
        assertEquals(10, fxGet(() -> table("VerificationView").getItems().size()));
        api.verify();

        // After a close request and a reset, reopening the window must load afresh from the new
        // expectations.
        act(() -> windowOf("VerificationView").fireEvent(new WindowEvent(windowOf("VerificationView"), WindowEvent.WINDOW_CLOSE_REQUEST)));
        api.reset();
        expectAll(GET, "/checks").andRespond(json(page(1, 2, "null", "null")));
        expectAll(GET, "/checks/stats").andRespond(json("{\"month_number\":0,\"for_month\":2,\"total\":2}"));
        click("MainView", "verificationButton");
        assertEquals(2, fxGet(() -> table("VerificationView").getItems().size()));
        // month_number 0 gives no month name, which leaves two spaces in the label.
        assertEquals("Проверок за  2 ", label("monthVerificationLabel"));
        assertTrue(disabled("nextPageLink"));
    }

    @Test
    void aReportSendsTheSelectedItemWithItsAttachedPhotos(@TempDir Path dir) throws Exception {
        // Both photos are copies of the logo image, so their bytes match.
        Path photo = Files.write(dir.resolve("label.png"), getClass().getResourceAsStream("/images/logo.png").readAllBytes());
        Path other = Files.write(dir.resolve("sticker.png"), Files.readAllBytes(photo));
        // item_id 8 is the second row of page(7, 2), selected at index 1. causer joins retailer,
        // BIN and address with ". ". The label photo is sent as Base64 of the file bytes, and the
        // sticker photo is absent because it is detached before sending.
        expect(POST, "/reports").andExpect(jsonPath("$.item_id").value(8))
                .andExpect(jsonPath("$.causer").value("Shop. 123456789012. Abay 1"))
                .andExpect(jsonPath("$.label_photo").value(Base64.getEncoder().encodeToString(Files.readAllBytes(photo))))
                .andExpect(jsonPath("$.sticker_photo").doesNotExist()).andRespond(json("{}"));
        toHistory();
        // With no row selected, the report button opens nothing.
        click("VerificationView", "reportButton");
        assertFalse(shows("ReportView"));
        fx(() -> table("VerificationView").getSelectionModel().select(1));
        click("VerificationView", "reportButton");
        assertTrue(shows("ReportView"));

        ReportController report = bean("ReportController");
        type("ReportView", "labelPhotoField", photo.toString());
        // The attach methods are called on the controller bean right after each path is typed.
        fx(report::attachLabelPhoto);
        type("ReportView", "stickerPhotoField", other.toString());
        fx(report::attachStickerPhoto);
        assertTrue(fxGet(() -> node("ReportView", "stickerPhotoDetachButton").isVisible()));
        click("ReportView", "stickerPhotoDetachButton");
        assertEquals("", text("ReportView", "stickerPhotoField"));
        type("ReportView", "retailerField", "Shop");
        // A 13-digit BIN is refused, so the 12-digit one is what reaches causer.
        type("ReportView", "binField", "1234567890123");
        type("ReportView", "binField", "123456789012");
        type("ReportView", "addressField", "Abay 1");
        click("ReportView", "sendButton");

        assertEquals(msg("report.success"), answer());
        assertFalse(shows("ReportView"));
        api.verify();

        // A new report starts with no photo left from the earlier one.
        click("VerificationView", "reportButton");
        assertTrue(shows("ReportView"));
        assertEquals("", text("ReportView", "labelPhotoField"));
        assertFalse(fxGet(() -> node("ReportView", "labelPhotoDetachButton").isVisible()));
    }

    @Test
    void aRejectedReportListsThePhotoAndItemLinesAndAnExpiredTokenSignsOut() {
        // Row 0 is item 7, sent with no photo. The 422 answer names sticker_photo and item_id,
        // which adds the photo and item lines under the general warning.
        expect(POST, "/reports").andExpect(jsonPath("$.item_id").value(7)).andExpect(jsonPath("$.label_photo").doesNotExist())
                .andRespond(json(422, "{\"sticker_photo\":[\"x\"],\"item_id\":[\"x\"]}"));
        // The second send gets 401, which signs the user out.
        expect(POST, "/reports").andRespond(json(401, "{}"));
        toHistory();
        fx(() -> table("VerificationView").getSelectionModel().select(0));
        click("VerificationView", "reportButton");
        click("ReportView", "sendButton");
        assertEquals(String.join("\n", msg("warning.validation"), msg("warning.validation.photo"), msg("warning.validation.item")),
                answer());
        assertTrue(shows("ReportView"));

        click("ReportView", "sendButton");
        assertEquals(msg("unauthorized.message"), answer());
        assertTrue(showing("Authentication1View"));
        assertFalse(shows("ReportView"));
        // Its view is free for the window that opens after the next sign-in.
        assertNull(fxGet(() -> root("ReportView").getScene()));
        api.verify();
    }

    @Test
    void anExpiredTokenClosesTheHistoryAndFreesItsView() {
        // Both history requests answer 401, whichever is made first.
        expectAll(GET, "/checks").andRespond(json(401, "{}"));
        expectAll(GET, "/checks/stats").andRespond(json(401, "{}"));
        click("MainView", "verificationButton");
        assertEquals(msg("unauthorized.message"), answer());
        assertTrue(showing("Authentication1View"));
        // The history view's root is detached from its scene, as the report view's is after
        // sign-out.
        assertNull(fxGet(() -> root("VerificationView").getScene()));
    }

    private void toHistory() {
        // page(7, 2, ...) gives two rows with ids 7 and 8 and no links.
        expectAll(GET, "/checks").andRespond(json(page(7, 2, "null", "null")));
        expectAll(GET, "/checks/stats").andRespond(json("{\"month_number\":12,\"for_month\":2,\"total\":2}"));
        click("MainView", "verificationButton");
    }
}
