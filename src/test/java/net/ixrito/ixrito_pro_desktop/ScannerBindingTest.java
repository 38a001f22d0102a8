/*
 * Tests the scanner-binding screen, which is reached when the code step answers has_device false.
 * The @BeforeEach drives both sign-in steps to AttachScannerView, then verifies and resets the
 * mock, so each test registers only its own expectations. Scanned codes are typed into the scene
 * as key bursts. A full code is sent as POST /devices with the new token, and the server's answer
 * leads to the profile with the agreement, a message for each refusal, or sign-out on 401.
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

import java.util.concurrent.TimeUnit;

import net.ixrito.ixrito_pro_desktop.repository.Registry;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Job 4: after the SMS code, a user with no scanner binds one by scanning its code.
 */
class ScannerBindingTest extends DesktopTest {

    @BeforeEach
    void toScannerScreen() {
        Registry.put("phone_number", "+77011234567");
        start(null);
        type("Authentication1View", "phoneNumberField", "+77011234567");
        // The first /auth answers the phone step; the second answers the code step with token
        // "new" and no device.
        expect(POST, "/auth").andRespond(json("{}"));
        expect(POST, "/auth").andRespond(json("{\"api_token\":\"new\",\"has_device\":false}"));
        expect(GET, "/user").andRespond(json(USER));
        expect(PUT, "/user").andRespond(json("{}"));
        click("Authentication1View", "loginButton");
        type("Authentication2View", "smsCodeField", "123456");
        click("Authentication2View", "verifyButton");
        assertTrue(showing("AttachScannerView"));
        // verify confirms that sign-in used every expectation; reset clears them for the test's
        // own.
        api.verify();
        api.reset();
    }

    @Test
    void aScannedCodeBindsTheScannerAndOpensTheProfileWithTheAgreement() {
        // The binding request must carry the token from the code step as a bearer, the scanned
        // code and the application type.
        expect(POST, "/devices").andExpect(header("Authorization", "Bearer new"))
                .andExpect(jsonPath("$.device_code").value("sc2024000001")).andExpect(jsonPath("$.application_type").value("desktop"))
                .andRespond(json("{}"));
        // expectAll is used because the profile may load these several times; empty bodies are
        // enough to open it.
        expectAll(GET, "/store").andRespond(json("{}"));
        expectAll(GET, "/dgds").andRespond(json("[]"));
        expectAll(GET, "/ugds").andRespond(json("[]"));
        expectAll(GET, "/store-types").andRespond(json("[]"));
        expectAll(GET, "/user").andRespond(json(USER));
        burst(stage.getScene(), "sc2024000001");

        waitUntil(() -> showing("ProfileView"));
        assertTrue(shows("AgreementView"));
        // The token, which is not stored while the scanner screen waits, is stored together with
        // the device code once binding succeeds.
        assertEquals("new", Registry.get("api_token"));
        assertEquals("sc2024000001", Registry.get(Registry.DEVICE_CODE));
        api.verify();
    }

    @Test
    void tenKeysAreNoCodeYetAndEachRefusalHasItsMessage() {
        // Ten characters are not a complete code, so nothing is sent; the pause gives any request
        // time to go out, and verify with no expectations proves none did.
        burst(stage.getScene(), "sc20240099");
        WaitForAsyncUtils.sleep(700, TimeUnit.MILLISECONDS);
        api.verify();

        // The two keys sent next complete the earlier ten: "sc20240099" plus "99" gives
        // "sc2024009999", so partial input survives the pause.
        expect(POST, "/devices").andExpect(jsonPath("$.device_code").value("sc2024009999")).andRespond(json(404, "{}"));
        expect(POST, "/devices").andExpect(jsonPath("$.device_code").value("sc2024000002")).andRespond(json(422, "{}"));
        expect(POST, "/devices").andExpect(jsonPath("$.device_code").value("sc2024000003")).andRespond(json(401, "{}"));
        // This /auth is for the sign-in click made after the 401 signs the user out.
        expect(POST, "/auth").andRespond(json("{}"));
        burst(stage.getScene(), "99");
        // 404 gives the not-found message, 422 the foreign-scanner message, and 401 signs out.
        assertEquals(msg("attach-scanner.notFoundMessage"), answer());
        burst(stage.getScene(), "sc2024000002");
        assertEquals(msg("attach-scanner.strangeScannerMessage"), answer());
        burst(stage.getScene(), "sc2024000003");
        assertEquals(msg("unauthorized.message"), answer());

        assertTrue(showing("Authentication1View"));
        // Sign-out leaves no token and removes the device code key entirely.
        assertNull(Registry.get("api_token"));
        assertFalse(Registry.containsKey(Registry.DEVICE_CODE));

        // Signing in again reaches the SMS code step.
        click("Authentication1View", "loginButton");
        assertTrue(showing("Authentication2View"));
        api.verify();
    }
}
