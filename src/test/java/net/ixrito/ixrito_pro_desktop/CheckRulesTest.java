/*
 * Tests the rules of the check service, the API key digest and the check observer in the Spring
 * context of TestApplication, which runs on the main thread with no window. The context is built
 * once for the class, with the default time zone set to GMT+05:00. Before each test the stored
 * preferences are cleared, the language is set to ru, a device code is stored, and the application
 * URL is reset through UrlSwitcher. The shared MockRestServiceServer is also reset, so each test
 * lists only its own expected requests.
 */
package net.ixrito.ixrito_pro_desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withException;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withRawStatus;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.util.List;
import java.util.TimeZone;
import java.util.prefs.Preferences;
import java.util.zip.CRC32;

import net.ixrito.ixrito_pro_desktop.dto.CheckDTO;
import net.ixrito.ixrito_pro_desktop.dto.observe.CheckObserveDTO;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestNotFoundException;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestValidationException;
import net.ixrito.ixrito_pro_desktop.exception.KGDAvailabilityException;
import net.ixrito.ixrito_pro_desktop.exception.MisdirectedRequestException;
import net.ixrito.ixrito_pro_desktop.exception.UnauthorizedException;
import net.ixrito.ixrito_pro_desktop.exception.WrongApiKeyException;
import net.ixrito.ixrito_pro_desktop.mapper.Observer;
import net.ixrito.ixrito_pro_desktop.repository.Registry;
import net.ixrito.ixrito_pro_desktop.service.CheckService;
import net.ixrito.ixrito_pro_desktop.utils.Digest;
import net.ixrito.ixrito_pro_desktop.utils.UrlSwitcher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.client.ResponseCreator;

/**
 * The rules the verification session rests on, in the context of the plain Spring entry point.
 */
class CheckRulesTest {

    private static ConfigurableApplicationContext context;
    private static CheckService checks;
    private MockRestServiceServer api;

    @BeforeAll
    static void context() {
        // Set before the context starts; the observer test expects local times five hours ahead of
        // UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        context = SpringApplication.run(TestApplication.class);
        checks = context.getBean(CheckService.class);
    }

    @AfterAll
    static void close() {
        context.close();
    }

    @BeforeEach
    void setUp() throws Exception {
        // Clearing the node drops state left by an earlier test, such as the API URL number that
        // the failure test checks.
        Preferences.userRoot().node(Registry.APPLICATION_PATH).clear();
        Registry.put("lang", "ru");
        Registry.put(Registry.DEVICE_CODE, "sc2024000001");
        // Runs after the clear, so the URL is chosen from the emptied registry.
        context.getBean(UrlSwitcher.class).setApplicationUrl();
        api = MockApiConfiguration.server;
        api.reset();
    }

    /**
     * Expects one POST to /checks/subless whose JSON body carries this type and code, answered
     * with an empty JSON object.
     */
    private void expectCheck(String type, String code) {
        DesktopTest.expect(api, POST, "/checks/subless").andExpect(jsonPath("$.type").value(type))
                .andExpect(jsonPath("$.code").value(code)).andRespond(DesktopTest.json("{}"));
    }

    @Test
    void postCheckTurnsANonU01ExciseCodeWithDigitsIntoABfExciseCodeWithASpace() throws Exception {
        expectCheck("excise_code", "U01234567890123456789");
        expectCheck("bf_excise_code", "KZ123456789 ABCDEF");
        expectCheck("bf_excise_code", "KZ987654321 XYZ");
        expectCheck("excise_code", "KZ1234A6789ABCDEF");
        expectCheck("serial_number", "AA123456789");
        expectCheck("excise_code", "KZ12345678");
        checks.postCheck("token", "excise_code", "U01234567890123456789");
        checks.postCheck("token", "excise_code", "KZ123456789ABCDEF");
        checks.postCheck("token", "excise_code", "KZ987654321 XYZ");
        checks.postCheck("token", "excise_code", "KZ1234A6789ABCDEF");
        checks.postCheck("token", "serial_number", "AA123456789");
        checks.postCheck("token", "excise_code", "KZ12345678");
        api.verify();
    }

    @Test
    void apiKeyIsAPaddedMd5FollowedByTheCrc32OfTheDeviceCode() throws Exception {
        Digest digest = context.getBean(Digest.class);
        CRC32 crc = new CRC32();
        crc.update("sc2024000001".getBytes("UTF-8"));
        String key = digest.assignRequest("/v1/checks/subless", "{\"code\":\"1\"}");
        assertTrue(key.matches("[0-9a-f]{32}" + Long.toString(crc.getValue(), 16)), key);
        assertNotEquals(key.substring(0, 32), digest.assignRequest("/v1/checks/subless", "{\"code\":\"2\"}").substring(0, 32));
        Registry.remove(Registry.DEVICE_CODE);
        assertTrue(digest.assignRequest("/v1/checks/subless", "{}").matches("[0-9a-f]{32}0"));
    }

    @Test
    void eachAnswerAndFailureOfPostCheckMapsToItsException() {
        List<Object[]> cases = List.of(
                new Object[] {DesktopTest.json(400, "{}"), WrongApiKeyException.class},
                new Object[] {DesktopTest.json(401, "{}"), UnauthorizedException.class},
                new Object[] {DesktopTest.json(422, "{}"), ApiRequestValidationException.class},
                new Object[] {DesktopTest.json(424, "{}"), KGDAvailabilityException.class},
                new Object[] {withRawStatus(421).contentType(MediaType.APPLICATION_JSON).body("{}"), MisdirectedRequestException.class},
                new Object[] {DesktopTest.json(500, "{}"), ApiRequestException.class},
                new Object[] {withException(new HttpRetryException("cannot retry due to server authentication, in streaming mode", 401)),
                        UnauthorizedException.class},
                new Object[] {withException(new IOException("SRC service is unreachable.")), KGDAvailabilityException.class},
                new Object[] {DesktopTest.json(404, "{}"), ApiRequestNotFoundException.class},
                new Object[] {withException(new ConnectException("Connection refused")), ApiRequestNotFoundException.class});
        for (Object[] c : cases) {
            // Reset per case, so each call meets exactly one expectation and no leftover one can
            // answer it.
            api.reset();
            DesktopTest.expect(api, POST, "/checks/subless").andRespond((ResponseCreator) c[0]);
            Exception e = assertThrows(Exception.class, () -> checks.postCheck("token", "serial_number", "AA123456789"));
            assertEquals(c[1], e.getClass());
        }
        // Only a missing server moves to the next API URL: the 404 and the refused connection.
        assertEquals("2", Registry.get(Registry.API_URL_NUM));
    }

    @Test
    void observerShowsLocalTimeAndTheStatusInTheChosenLanguage() throws Exception {
        Observer observer = context.getBean(Observer.class);
        ObjectMapper json = new ObjectMapper();
        CheckObserveDTO valid = observer.observeCheck(json.readValue("{\"created_at\":\"2026-12-31 22:30:00\","
                + "\"item\":{\"id\":3,\"status\":\"valid\",\"product_code\":null}}", CheckDTO.class));
        assertEquals("2027-01-01 03:30:00", valid.getDate());
        assertEquals("Подлинный", valid.getStatus());
        assertEquals("", valid.getProductCode());
        // Changed between calls: the observer reads the language on each call.
        Registry.put("lang", "en");
        CheckObserveDTO fake = observer.observeCheck(json.readValue("{\"created_at\":\"yesterday\","
                + "\"item\":{\"id\":4,\"status\":\"blocked\"}}", CheckDTO.class));
        assertEquals("yesterday", fake.getDate());
        assertEquals("Fake", fake.getStatus());
        assertNull(observer.observeCheck(json.readValue("{\"item\":{\"id\":5}}", CheckDTO.class)).getStatus());
    }
}
