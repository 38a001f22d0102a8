/*
 * Tests the proxy settings, which are edited in the proxy window and kept in Registry, and the
 * RestTemplate that RestConfiguration builds from them. The first two tests open the window from
 * the sign-in screen and check what Done writes. stored() reads back all five proxy keys so that
 * one list comparison covers them. The REST tests build a new RestConfiguration for each client,
 * so every build reads Registry as it stands at that moment; turning the proxy off between two
 * builds therefore changes the factory type.
 */
package net.ixrito.ixrito_pro_desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.test.util.ReflectionTestUtils.getField;
import static org.springframework.test.util.ReflectionTestUtils.setField;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javafx.scene.control.CheckBox;

import net.ixrito.ixrito_pro_desktop.config.RestConfiguration;
import net.ixrito.ixrito_pro_desktop.repository.Registry;
import net.ixrito.ixrito_pro_desktop.utils.RequestResponseLoggingInterceptor;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.junit.jupiter.api.Test;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

/**
 * Job 16: the proxy settings, kept in the preferences and taken by the REST client at the next start.
 */
class ProxyTest extends DesktopTest {

    /**
     * String.valueOf turns a missing key into the text "null", so absent values still compare in
     * the list; the order is enable, host, port, login, password.
     */
    private List<String> stored() {
        return List.of(String.valueOf(Registry.get(Registry.PROXY_ENABLE)), String.valueOf(Registry.get(Registry.PROXY_HOST)),
                String.valueOf(Registry.get(Registry.PROXY_PORT)), String.valueOf(Registry.get(Registry.PROXY_LOGIN)),
                String.valueOf(Registry.get(Registry.PROXY_PASSWORD)));
    }

    @Test
    void theProxyWindowSavesWhatChangedAndShowsTheRestartNotice() {
        // With a stored phone number and no token, start opens on the sign-in window, which holds
        // the proxy menu.
        Registry.put("phone_number", "+77011234567");
        // A pre-stored host shows that the window fills its fields from Registry when it opens.
        Registry.put(Registry.PROXY_HOST, "proxy.old");
        start(null);
        menu("Authentication1View", "proxyMenu");
        assertTrue(shows("ProxyView"));
        assertEquals("proxy.old", text("ProxyView", "hostField"));
        fx(() -> ((CheckBox) node("ProxyView", "enableCheckBox")).setSelected(true));
        type("ProxyView", "hostField", "proxy.local");
        type("ProxyView", "portField", "3128");
        // "31a" has a letter and "312800" has six digits, so both are refused and the field keeps
        // "3128", as the stored list shows.
        type("ProxyView", "portField", "31a");
        type("ProxyView", "portField", "312800");
        type("ProxyView", "loginField", "clerk");
        type("ProxyView", "passwordField", "secret");
        click("ProxyView", "doneButton");

        // Done saves, closes the window and shows the restart notice, because the REST client
        // reads the settings only when it is built.
        assertEquals(msg("proxy.restart_information"), answer());
        assertFalse(shows("ProxyView"));
        // The checked box is stored as "1".
        assertEquals(List.of("1", "proxy.local", "3128", "clerk", "secret"), stored());

        // Reopening shows the saved port, and Done with nothing changed still closes the window.
        menu("Authentication1View", "proxyMenu");
        assertEquals("3128", text("ProxyView", "portField"));
        click("ProxyView", "doneButton");
        assertFalse(shows("ProxyView"));
    }

    @Test
    void untouchedEmptyFieldsCreateNoKeyWhileTheCheckBoxIsWrittenOnFirstUse() {
        Registry.put("phone_number", "+77011234567");
        start(null);
        menu("Authentication1View", "proxyMenu");
        click("ProxyView", "doneButton");
        assertEquals(msg("proxy.restart_information"), answer());
        // The check box is written as "0" even when it was never touched, while the empty host
        // field leaves its key absent.
        assertEquals("0", Registry.get(Registry.PROXY_ENABLE));
        assertNull(Registry.get(Registry.PROXY_HOST));
    }

    /**
     * apiLog is set by reflection because the test has no other way to set it; "0" builds a client
     * without logging and "1" adds the logging interceptor.
     */
    private RestTemplate restTemplate(String apiLog) {
        RestConfiguration configuration = new RestConfiguration();
        setField(configuration, "apiLog", apiLog);
        return configuration.restTemplate();
    }

    @Test
    void theRestClientGoesThroughTheEnabledProxyWithItsCredentials() {
        // With no proxy enabled, the client uses the JDK-based SimpleClientHttpRequestFactory.
        assertInstanceOf(SimpleClientHttpRequestFactory.class, restTemplate("0").getRequestFactory());

        Registry.put(Registry.PROXY_ENABLE, "1");
        Registry.put(Registry.PROXY_HOST, "proxy.local");
        Registry.put(Registry.PROXY_PORT, "3128");
        Registry.put(Registry.PROXY_LOGIN, "clerk");
        Registry.put(Registry.PROXY_PASSWORD, "secret");
        // An enabled proxy switches the client to the Apache HttpComponents factory.
        HttpComponentsClientHttpRequestFactory factory = (HttpComponentsClientHttpRequestFactory) restTemplate("0").getRequestFactory();
        Object client = factory.getHttpClient();
        // The proxy is read from the HttpClient's private fields by reflection, so this check
        // depends on those field names.
        assertEquals(new HttpHost("proxy.local", 3128), getField(getField(client, "routePlanner"), "proxy"));
        // The credentials are scoped to the proxy's host and port, so a lookup under that
        // AuthScope finds them.
        Credentials credentials = ((CredentialsProvider) getField(client, "credentialsProvider"))
                .getCredentials(new AuthScope("proxy.local", 3128));
        assertEquals("clerk", credentials.getUserPrincipal().getName());
        assertEquals("secret", credentials.getPassword());

        Registry.put(Registry.PROXY_ENABLE, "0");
        assertInstanceOf(SimpleClientHttpRequestFactory.class, restTemplate("0").getRequestFactory());
    }

    @Test
    void withApiLogEveryRequestAndResponseIsWrittenToTheLog() throws Exception {
        // The log file is deleted first, so its contents afterwards come only from the two
        // requests below.
        Files.deleteIfExists(Path.of("api_requests.log"));
        // A proxy with no port or login saved, as the proxy window leaves it, still builds.
        Registry.put(Registry.PROXY_ENABLE, "1");
        Registry.put(Registry.PROXY_HOST, "proxy.local");
        RestTemplate logging = restTemplate("1");
        // With an interceptor present, getRequestFactory() returns Spring's intercepting wrapper,
        // so the field is read to reach the configured factory.
        Object buffered = getField(logging, "requestFactory");
        // The buffering factory lets a response body be read twice, once by the logging
        // interceptor and once by the caller.
        assertInstanceOf(BufferingClientHttpRequestFactory.class, buffered);
        assertInstanceOf(HttpComponentsClientHttpRequestFactory.class, getField(buffered, "requestFactory"));
        assertEquals(1, logging.getInterceptors().size());
        assertInstanceOf(RequestResponseLoggingInterceptor.class, logging.getInterceptors().get(0));

        // bindTo swaps in a mock request factory, so no proxy is contacted, while the interceptor
        // still sees every request and response.
        MockRestServiceServer server = MockRestServiceServer.bindTo(logging).build();
        expect(server, GET, "/logged").andRespond(json("{\"answer\":\"logged body\"}"));
        expect(server, POST, "/auth").andRespond(json("{\"api_token\":\"t0ken-of-the-clerk\",\"has_device\":true}"));
        logging.getForObject(API + "/logged", String.class);
        logging.postForObject(API + "/auth", Map.of("phone_number", "+77011234567", "auth_code", "135790"), String.class);
        String log = Files.readString(Path.of("api_requests.log"));
        // The URL, the response body and the phone number in the request body appear in plain
        // text.
        assertTrue(log.contains(API + "/logged") && log.contains("logged body") && log.contains("+77011234567"), log);
        // The SMS code and the token are masked.
        assertFalse(log.contains("135790") || log.contains("t0ken-of-the-clerk"), log);
    }
}
