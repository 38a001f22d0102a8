/*
 * Checks the store profile window. It covers the lists of DGDs, UGDs and store types, the fields
 * the window locks or filters, and saving through PUT /user and POST /store, both from the main
 * menu and in the first-run flow with the agreement dialog. Each test begins signed in;
 * startAtMain or start(...) then opens the program, and lists() answers the list and user requests
 * any number of times. UGDs are listed only under their chosen DGD, and a DGD with no English name
 * shows its Russian one. The last test calls the store service directly to pin down the POST body
 * and what getStore returns.
 */
package net.ixrito.ixrito_pro_desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.WindowEvent;

import net.ixrito.ixrito_pro_desktop.controller.ProfileController;
import net.ixrito.ixrito_pro_desktop.dto.DgdDTO;
import net.ixrito.ixrito_pro_desktop.dto.StoreDTO;
import net.ixrito.ixrito_pro_desktop.exception.UnauthorizedException;
import net.ixrito.ixrito_pro_desktop.service.StoreService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 6: the store profile, from the main menu and in the first-run flow, with the agreement.
 */
class ProfileTest extends DesktopTest {

    /**
     * Two DGDs; the second has no English name and is used to show the fallback to name_ru.
     */
    private static final String DGDS = "[{\"id\":1,\"name_ru\":\"ДГД Алматы\",\"name_en\":\"Almaty SRD\"},"
            + "{\"id\":2,\"name_ru\":\"ДГД Астана\",\"name_en\":null}]";
    /**
     * UGDs 11 and 12 belong to DGD 1 and 21 to DGD 2. UGD 99 belongs to DGD 9, which is not in
     * DGDS, so it is never offered.
     */
    private static final String UGDS = "[{\"id\":11,\"dgd_id\":1,\"name_ru\":\"УГД 11\"},{\"id\":12,\"dgd_id\":1,\"name_ru\":\"УГД 12\"},"
            + "{\"id\":21,\"dgd_id\":2,\"name_ru\":\"УГД 21\"},{\"id\":99,\"dgd_id\":9,\"name_ru\":\"УГД 99\"}]";
    /**
     * Two store types; choosing index 1 sends id 2.
     */
    private static final String TYPES = "[{\"id\":1,\"name_ru\":\"Магазин\",\"name_en\":\"Shop\"},{\"id\":2,\"name_ru\":\"Киоск\",\"name_en\":\"Kiosk\"}]";

    @BeforeEach
    void stored() {
        signedIn();
    }

    /**
     * Standing answers for the three lists and the user, shared by the tests that open the
     * profile.
     */
    private void lists() {
        expectAll(GET, "/dgds").andRespond(json(DGDS));
        expectAll(GET, "/ugds").andRespond(json(UGDS));
        expectAll(GET, "/store-types").andRespond(json(TYPES));
        expectAll(GET, "/user").andRespond(json(USER));
    }

    private List<String> items(String combo) {
        // The items as their toString texts, read on the FX thread; these are the names shown in
        // the current language.
        return fxGet(() -> ((ComboBox<?>) node("ProfileView", combo)).getItems().stream().map(Object::toString).collect(Collectors.toList()));
    }

    private void choose(String combo, int index) {
        fx(() -> {
            // Sets the value on the FX thread by index into the current items, which throws if the
            // list is shorter than the index.
            ComboBox<Object> box = node("ProfileView", combo);
            box.setValue(box.getItems().get(index));
        });
    }

    private boolean editable(String field) {
        return fxGet(() -> ((TextField) node("ProfileView", field)).isEditable());
    }

    private void fillStore() {
        // Values that each field filter accepts; both BINs have twelve digits.
        String[][] fields = {{"buisnessBinField", "123456789012"}, {"licenseNumberField", "12-34/5"}, {"buisnessStoreAddressField", "Abay 1"},
                {"payerNameField", "Shop LLP"}, {"payerBinField", "123456789012"}, {"payerAddressField", "Abay 1"},
                {"payerPostalAddressField", "050000 Abay 1"}, {"payerEmailField", "pay@shop.kz"}};
        for (String[] field : fields) {
            type("ProfileView", field[0], field[1]);
        }
    }

    @Test
    void savesTheUserThenTheStoreFromTheMainMenuWithSavedFieldsLocked() {
        startAtMain();
        lists();
        // The store has a DGD and no UGD: the UGDs of that DGD are asked for in the query.
        expectAll(GET, "/ugds?dgd_id=1").andRespond(json(UGDS));
        // The stored store names a DGD and both names, so only that DGD is offered and the two
        // name fields are locked.
        expectAll(GET, "/store").andRespond(json("{\"dgd\":{\"id\":1,\"name_ru\":\"ДГД Алматы\"},"
                + "\"buisness_store_name\":\"Shop\",\"buisness_full_legal_name\":\"Shop LLP\"}"));
        menu("MainView", "profileMenu");

        assertTrue(shows("ProfileView"));
        assertEquals("+77011234567", text("ProfileView", "mobilePhoneField"));
        assertEquals("Aigerim", text("ProfileView", "nameField"));
        // Fields with a saved value are read-only, while the empty BIN stays editable.
        assertFalse(editable("buisnessStoreNameField"));
        assertFalse(editable("buisnessFullLegalNameField"));
        assertTrue(editable("buisnessBinField"));
        // Only the store's own DGD is listed, though DGDS has two.
        assertEquals(List.of("ДГД Алматы"), items("dgdCombo"));
        assertEquals(List.of("УГД 11", "УГД 12"), items("ugdCombo"));
        assertEquals(List.of("Магазин", "Киоск"), items("storeTypeCombo"));

        // UGD index 1 is 12 and store type index 1 has id 2; both ids appear in the POST below.
        choose("ugdCombo", 1);
        choose("storeTypeCombo", 1);
        fillStore();
        type("ProfileView", "nameField", "Aigerim K");
        // The reset replaces the opening answers with those the save needs: the user, one UGD
        // query and the store, then one PUT /user and one POST /store.
        api.reset();
        expectAll(GET, "/user").andRespond(json(USER));
        expect(GET, "/ugds?dgd_id=1").andRespond(json(UGDS));
        expectAll(GET, "/store").andRespond(json("{\"dgd\":{\"id\":1,\"name_ru\":\"ДГД Алматы\"},"
                + "\"buisness_store_name\":\"Shop\",\"buisness_full_legal_name\":\"Shop LLP\"}"));
        // The PUT carries the changed name and the current language ru.
        expect(PUT, "/user").andExpect(jsonPath("$.name").value("Aigerim K")).andExpect(jsonPath("$.app_language").value("ru"))
                .andRespond(json("{}"));
        // The DGD and UGD ids go as strings and the store type id as a number. The locked store
        // name is sent from its stored value.
        expect(POST, "/store").andExpect(jsonPath("$.buisness_dgd_id").value("1")).andExpect(jsonPath("$.buisness_ugd_id").value("12"))
                .andExpect(jsonPath("$.buisness_store_type_id").value(2)).andExpect(jsonPath("$.buisness_store_name").value("Shop"))
                .andExpect(jsonPath("$.payer_email").value("pay@shop.kz")).andRespond(json("{}"));
        click("ProfileView", "doneButton");

        // A save started from the menu closes the profile and leaves the main window showing.
        assertFalse(shows("ProfileView"));
        assertTrue(showing("MainView"));
        api.verify();
    }

    @Test
    void firstRunShowsTheAgreementAndSavingOpensTheMainWindowInTheSameStage() {
        // The consumer sets up the start-up answers: the user, one PUT /user, an empty store so
        // that the profile opens, and the lists.
        start(server -> {
            expect(server, GET, "/user").andRespond(json(USER));
            expect(server, PUT, "/user").andRespond(json("{}"));
            expectAll(server, GET, "/store").andRespond(json("{}"));
            expectAll(server, GET, "/dgds").andRespond(json(DGDS));
            expectAll(server, GET, "/ugds").andRespond(json(UGDS));
            expectAll(server, GET, "/store-types").andRespond(json(TYPES));
            expectAll(server, GET, "/user").andRespond(json(USER));
        });
        // The profile fills the main stage, and the agreement opens over it.
        assertTrue(showing("ProfileView"));
        assertTrue(shows("AgreementView"));
        click("AgreementView", "acceptButton");
        assertFalse(shows("AgreementView"));

        // DGD index 1 has id 2, whose only UGD is 21.
        choose("dgdCombo", 1);
        assertEquals(List.of("УГД 21"), items("ugdCombo"));
        choose("ugdCombo", 0);
        choose("storeTypeCombo", 0);
        fillStore();
        // On first run the name fields are empty, so they are editable and must be typed.
        type("ProfileView", "buisnessStoreNameField", "Shop");
        type("ProfileView", "buisnessFullLegalNameField", "Shop LLP");
        api.reset();
        expectAll(GET, "/user").andRespond(json(USER));
        // The first store request after the save gets the empty answer, and later ones get the
        // complete store.
        expect(GET, "/store").andRespond(json("{}"));
        expectAll(GET, "/store").andRespond(json(COMPLETE_STORE));
        expect(PUT, "/user").andRespond(json("{}"));
        expect(POST, "/store").andExpect(jsonPath("$.buisness_dgd_id").value("2")).andExpect(jsonPath("$.buisness_ugd_id").value("21"))
                .andRespond(json("{}"));
        click("ProfileView", "doneButton");

        // Saving swaps the profile for the main window in the same stage, under the main title.
        assertTrue(showing("MainView"));
        assertTrue(stage.isShowing());
        assertEquals(msg("main.title"), stage.getTitle());
    }

    private void startWithNoStore() {
        // An empty store on start leads to the profile and its agreement. No lists are answered
        // because these tests end at the agreement.
        start(server -> {
            expect(server, GET, "/user").andRespond(json(USER));
            expect(server, PUT, "/user").andRespond(json("{}"));
            expectAll(server, GET, "/store").andRespond(json("{}"));
            expectAll(server, GET, "/user").andRespond(json(USER));
        });
    }

    @Test
    void cancellingTheAgreementClosesTheProfile() {
        startWithNoStore();
        // Cancel closes the whole stage, not only the dialog.
        click("AgreementView", "cancelButton");
        assertFalse(stage.isShowing());
    }

    @Test
    void closingTheAgreementWindowClosesTheProfile() {
        startWithNoStore();
        // A close request on the agreement's own window has the same effect as cancel.
        act(() -> windowOf("AgreementView").fireEvent(new WindowEvent(windowOf("AgreementView"), WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertFalse(stage.isShowing());
    }

    @Test
    void fieldFiltersKeepTheirPatterns() {
        startAtMain();
        lists();
        expectAll(GET, "/store").andRespond(json("{}"));
        menu("MainView", "profileMenu");
        // The store is empty, so the agreement appears and must be accepted first.
        click("AgreementView", "acceptButton");
        // Each row holds a field, an entry its filter accepts and one it refuses; after the
        // refused entry the accepted text must remain. A BIN takes 12 digits but not 13, the payer
        // BIN refuses a letter, a licence takes digits, dashes and slashes up to 20 characters,
        // and a work phone must start with a plus sign.
        String[][] tries = {{"buisnessBinField", "123456789012", "1234567890123"}, {"payerBinField", "12", "12a"},
                {"licenseNumberField", "12-34/5", "12A"}, {"licenseNumberField", "12345678901234567890", "123456789012345678901"},
                {"workPhoneField", "+7727", "7727"}};
        for (String[] t : tries) {
            type("ProfileView", t[0], t[1]);
            type("ProfileView", t[0], t[2]);
            assertEquals(t[1], text("ProfileView", t[0]));
        }
    }

    @Test
    void aRejectedProfileListsEachRejectedFieldAndAnExpiredTokenSignsOut() {
        startAtMain();
        lists();
        expectAll(GET, "/store").andRespond(json("{}"));
        menu("MainView", "profileMenu");
        click("AgreementView", "acceptButton");
        api.reset();
        expectAll(GET, "/user").andRespond(json(USER));
        expectAll(GET, "/store").andRespond(json("{}"));
        expect(PUT, "/user").andRespond(json("{}"));
        // The 422 names three fields. store_type_id is reported with the key
        // warning.validation.store_type, while the other two keep their field names.
        expect(POST, "/store").andRespond(json(422, "{\"store_type_id\":[\"x\"],\"buisness_bin\":[\"x\"],\"payer_email\":[\"x\"]}"));
        click("ProfileView", "doneButton");

        assertEquals(String.join("\n", msg("warning.validation"), msg("warning.validation.store_type"),
                msg("warning.validation.buisness_bin"), msg("warning.validation.payer_email")), answer());
        // A rejected save keeps the profile open.
        assertTrue(shows("ProfileView"));
        api.verify();

        api.reset();
        // This time the user request gets a 401 during the save, which signs out and closes the
        // profile.
        expectAll(GET, "/user").andRespond(json(401, "{}"));
        click("ProfileView", "doneButton");
        assertEquals(msg("unauthorized.message"), answer());
        assertTrue(showing("Authentication1View"));
        assertFalse(shows("ProfileView"));
        // After signing in again, the profile opens.
        api.reset();
        // After signing in again, the profile opens with the complete store.
        lists();
        expectAll(GET, "/store").andRespond(json(COMPLETE_STORE));
        signInAgain();
        menu("MainView", "profileMenu");
        assertTrue(shows("ProfileView"));
    }

    @Test
    void updateListsJoinsUgdsToTheirDgdAndChoosesAgainById() {
        startAtMain();
        lists();
        expectAll(GET, "/store").andRespond(json("{}"));
        // Takes the controller bean by name and calls updateLists directly on the FX thread; with
        // an empty store, both DGDs are listed.
        ProfileController profile = bean("ProfileController");
        fx(profile::updateLists);
        assertEquals(List.of("ДГД Алматы", "ДГД Астана"), items("dgdCombo"));
        choose("dgdCombo", 0);
        assertEquals(List.of("УГД 11", "УГД 12"), items("ugdCombo"));
        choose("ugdCombo", 1);
        // The language switch reloads the lists, and its PUT /user must carry en.
        api.reset();
        lists();
        expectAll(GET, "/store").andRespond(json("{}"));
        expect(PUT, "/user").andExpect(jsonPath("$.app_language").value("en")).andRespond(json("{}"));

        menu("MainView", "English");

        // In English, DGD 1 shows name_en and DGD 2 falls back to its Russian name. The chosen DGD
        // and UGD stay selected across the reload.
        assertEquals(List.of("Almaty SRD", "ДГД Астана"), items("dgdCombo"));
        assertEquals("Almaty SRD", fxGet(() -> String.valueOf(((ComboBox<?>) node("ProfileView", "dgdCombo")).getValue())));
        assertEquals("УГД 12", fxGet(() -> String.valueOf(((ComboBox<?>) node("ProfileView", "ugdCombo")).getValue())));
    }

    @Test
    void storeBodyLeavesOutUnsetFieldsAndSendsEmptyNamesAsNull() throws Exception {
        startAtMain();
        // The service bean is looked up by its full class name.
        StoreService stores = bean("net.ixrito.ixrito_pro_desktop.service.impl.StoreService");
        StoreDTO store = new StoreDTO();
        store.setDgd(new DgdDTO("1"));
        store.setBuisnessBin(" 123456789012 ");
        store.setBuisnessStoreName("   ");
        store.setBuisnessFullLegalName("");
        store.setPayerAddress("  ");
        store.setPayerEmail("");
        // A blank store name reads back as null from the DTO.
        assertNull(store.getBuisnessStoreName());
        // The JSON comparison is strict, so any key not listed must be absent. The unset fields
        // and the null store name are left out and the BIN is trimmed. The empty full legal name
        // goes as null, while the blank payer address and the empty payer email go unchanged.
        expect(POST, "/store").andExpect(content().json("{\"buisness_dgd_id\":\"1\",\"buisness_bin\":\"123456789012\","
                + "\"buisness_full_legal_name\":null,\"payer_address\":\"  \",\"payer_email\":\"\"}", true)).andRespond(json("{}"));
        stores.postStore(store, "token");
        api.verify();

        api.reset();
        // Three answers for three calls. The one with a DGD and a store name makes getStore return
        // null, the one with a licence number is returned, and the 401 throws
        // UnauthorizedException.
        expect(GET, "/store").andRespond(json("{\"dgd\":{\"id\":1},\"buisness_store_name\":\"Shop\"}"));
        expect(GET, "/store").andRespond(json("{\"license_number\":\"12\"}"));
        expect(GET, "/store").andRespond(json(401, "{}"));
        assertNull(stores.getStore("token"));
        assertEquals("12", stores.getStore("token").getLicenseNumber());
        assertThrows(UnauthorizedException.class, () -> stores.getStore("token"));
    }
}
