/*
 * Tests the two sign-in steps against a mocked API. POST /auth with the phone number asks for an
 * SMS code, and a second POST /auth with the code returns a token and has_device, which choose
 * between the main window and the scanner screen. Error answers are also covered: validation,
 * pending, server error, and a 404 or refused connection, which moves UrlSwitcher to the next of
 * three API URLs; the index is kept in Registry under API_URL_NUM. toSmsStep() brings a test to
 * the code step with the mock verified and reset.
 */
package net.ixrito.ixrito_pro_desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withException;

import java.net.ConnectException;

import javafx.scene.control.DialogPane;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import net.ixrito.ixrito_pro_desktop.repository.Cache;
import net.ixrito.ixrito_pro_desktop.repository.Registry;
import net.ixrito.ixrito_pro_desktop.utils.UrlSwitcher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 2 and 3: the phone step asks for an SMS code, the code step signs the user in.
 */
class SignInTest extends DesktopTest {

    @BeforeEach
    void phoneStored() {
        // A stored phone number with no token starts on the sign-in window, with no dialog over it.
        Registry.put("phone_number", "+77010000000");
        start(null);
    }

    private void toSmsStep() {
        type("Authentication1View", "phoneNumberField", "+77011234567");
        // The phone field's text is sent as phone_number.
        expect(POST, "/auth").andExpect(jsonPath("$.phone_number").value("+77011234567")).andRespond(json("{}"));
        click("Authentication1View", "loginButton");
        assertTrue(showing("Authentication2View"));
        api.verify();
        api.reset();
    }

    @Test
    void signsInWithPhoneAndSmsCode() {
        toSmsStep();
        // The code request repeats the phone number and adds the code and the application type.
        expect(POST, "/auth").andExpect(jsonPath("$.phone_number").value("+77011234567"))
                .andExpect(jsonPath("$.auth_code").value("123456")).andExpect(jsonPath("$.application_type").value("desktop"))
                .andRespond(json("{\"api_token\":\"new\",\"has_device\":true,\"device_code\":\"sc2024000001\"}"));
        // The token from the code answer is used as the bearer at once.
        expect(GET, "/user").andExpect(header("Authorization", "Bearer new")).andRespond(json(USER));
        expect(PUT, "/user").andExpect(jsonPath("$.name").value("Aigerim")).andRespond(json("{}"));
        // A complete store sends the user to the main window.
        expect(GET, "/store").andRespond(json(COMPLETE_STORE));
        type("Authentication2View", "smsCodeField", "123456");
        click("Authentication2View", "verifyButton");

        assertTrue(showing("MainView"));
        api.verify();
        assertEquals("new", Registry.get("api_token"));
        assertEquals("sc2024000001", Registry.get(Registry.DEVICE_CODE));
        // The number typed in the field replaces the one stored in setup.
        assertEquals("+77011234567", Registry.get("phone_number"));
    }

    @Test
    void phoneFieldKeepsPlusSevenAndDigitsUpToTwelveAndWarnsOfAShortNumber() {
        // A letter is refused and the field keeps "+7"; the same happens to 13 characters and to a
        // number not starting with "+7". Twelve characters such as "+77011234567" fit.
        type("Authentication1View", "phoneNumberField", "+7701a");
        assertEquals("+7", text("Authentication1View", "phoneNumberField"));
        type("Authentication1View", "phoneNumberField", "+770112345678");
        assertEquals("+7", text("Authentication1View", "phoneNumberField"));
        type("Authentication1View", "phoneNumberField", "87011234567");
        assertEquals("+7", text("Authentication1View", "phoneNumberField"));
        // Eleven characters are accepted by the field but are too short to send.
        type("Authentication1View", "phoneNumberField", "+7701123456");

        // No /auth expectation is set, so the warning has to come before any request.
        click("Authentication1View", "loginButton");

        assertEquals(msg("error.phone-validation"), answer());
        assertTrue(showing("Authentication1View"));
    }

    @Test
    void eachAnswerToTheSmsRequestHasItsMessage() {
        type("Authentication1View", "phoneNumberField", "+77011234567");
        // The three answers are served in order: 422 with phone_number errors, 400 with message
        // "pending", then 500.
        expect(POST, "/auth").andRespond(json(422, "{\"phone_number\":[\"wrong\"]}"));
        expect(POST, "/auth").andRespond(json(400, "{\"message\":\"pending\"}"));
        expect(POST, "/auth").andRespond(json(500, "{}"));
        click("Authentication1View", "loginButton");
        assertEquals(msg("error.phone-validation"), answer());
        click("Authentication1View", "loginButton");
        assertEquals(msg("error.pending"), answer());
        click("Authentication1View", "loginButton");
        assertEquals(msg("error.system-error"), answer());
        // None of these answers changes the API URL index.
        assertEquals("0", Registry.get(Registry.API_URL_NUM));
        api.verify();
    }

    @Test
    void noServerShowsTheConnectionErrorWhoseButtonOpensTheProxyWindowAndMovesToTheNextUrl() {
        type("Authentication1View", "phoneNumberField", "+77011234567");
        // A 404, a refused connection and another 404 are each treated as a missing server; the
        // first two move the index 0 to 1 to 2.
        expect(POST, "/auth").andRespond(json(404, "{}"));
        expect(POST, "/auth").andRespond(withException(new ConnectException("Connection refused")));
        expect(POST, "/auth").andRespond(json(404, "{}"));
        click("Authentication1View", "loginButton");
        assertEquals(msg("error.connection"), answer());
        // Answering the connection dialog through its button opens the proxy window.
        assertTrue(shows("ProxyView"));
        assertEquals("1", Registry.get(Registry.API_URL_NUM));
        // The proxy window is hidden so that the next click reaches the sign-in window.
        fx(() -> windowOf("ProxyView").hide());

        click("Authentication1View", "loginButton");
        assertEquals(msg("error.connection"), answer());
        assertEquals("2", Registry.get(Registry.API_URL_NUM));
        assertTrue(showing("Authentication1View"));

        // Closed without its button, the dialog opens nothing.
        fx(() -> windowOf("ProxyView").hide());
        click("Authentication1View", "loginButton");
        DialogPane pane = dialog();
        Window dialog = fxGet(() -> pane.getScene().getWindow());
        // A close request dismisses the dialog without pressing its button.
        act(() -> dialog.fireEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertFalse(shows("ProxyView"));
        assertTrue(showing("Authentication1View"));
    }

    @Test
    void aWrongCodeKeepsTheScreenAndDropsTheTokenAndNoServerMovesToTheNextUrl() {
        toSmsStep();
        // A stored token shows that a wrong code removes it.
        Registry.put("api_token", "old");
        expect(POST, "/auth").andRespond(json(422, "{\"auth_code\":[\"wrong\"]}"));
        // Seven digits are refused and leave the field empty; six are accepted.
        type("Authentication2View", "smsCodeField", "1234567");
        assertEquals("", text("Authentication2View", "smsCodeField"));
        type("Authentication2View", "smsCodeField", "000000");
        click("Authentication2View", "verifyButton");

        assertTrue(showing("Authentication2View"));
        assertNull(Registry.get("api_token"));
        api.verify();

        // No server behind the code step moves to the next API URL as well.
        api.reset();
        // A 404 on the code step also moves the index from 0 to 1 and keeps the code screen.
        expect(POST, "/auth").andRespond(json(404, "{}"));
        click("Authentication2View", "verifyButton");
        assertTrue(showing("Authentication2View"));
        assertEquals("1", Registry.get(Registry.API_URL_NUM));
    }

    @Test
    void noBoundScannerOpensTheScannerScreenAndSmsNotReceivedGoesBack() {
        toSmsStep();
        // Going back needs a new phone request, so toSmsStep runs again with its own expectation.
        click("Authentication2View", "smsNotReceivedButton");
        assertTrue(showing("Authentication1View"));
        toSmsStep();
        // has_device false with a null device_code opens the scanner screen, with no token stored
        // yet and no device key.
        expect(POST, "/auth").andRespond(json("{\"api_token\":\"new\",\"has_device\":false,\"device_code\":null}"));
        expect(GET, "/user").andRespond(json(USER));
        expect(PUT, "/user").andRespond(json("{}"));
        type("Authentication2View", "smsCodeField", "123456");
        click("Authentication2View", "verifyButton");

        assertTrue(showing("AttachScannerView"));
        assertNull(Registry.get("api_token"));
        assertFalse(Registry.containsKey(Registry.DEVICE_CODE));
        api.verify();
    }

    @Test
    void urlSwitcherTurnsThroughTheThreeUrlsAndResetsABadIndex() {
        // The bean is looked up by its full class name.
        UrlSwitcher switcher = bean("net.ixrito.ixrito_pro_desktop.utils.UrlSwitcher");
        // An index of 7 is out of range and "x" is not a number; both reset to "0" and set the
        // cached URL to the first one.
        Registry.put(Registry.API_URL_NUM, "7");
        switcher.setApplicationUrl();
        assertEquals("0", Registry.get(Registry.API_URL_NUM));
        assertEquals(API, Cache.get(Cache.API_URL));
        Registry.put(Registry.API_URL_NUM, "x");
        switcher.setApplicationUrl();
        assertEquals("0", Registry.get(Registry.API_URL_NUM));
        // Two steps go 0 to 1 to 2, and a third wraps back to 0.
        switcher.nextApplicationUrl();
        switcher.nextApplicationUrl();
        assertEquals("2", Registry.get(Registry.API_URL_NUM));
        switcher.nextApplicationUrl();
        assertEquals("0", Registry.get(Registry.API_URL_NUM));
    }
}
