/*
 * Reads and updates the signed-in user's profile and asks the API to send a certificate by email.
 * Each call authenticates with a bearer token against the base URL stored in Cache under API_URL.
 * Every method maps status codes to the exception types its callers handle and logs each exception
 * before it leaves. putUser also reports this desktop device and the configured application
 * version. On a 404, postCertificate moves the shared UrlSwitcher to the next API URL, so later
 * requests from any service go to that server.
 */
package net.ixrito.ixrito_pro_desktop.service.impl;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.ixrito.ixrito_pro_desktop.dto.UserDTO;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestNotFoundException;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestValidationException;
import net.ixrito.ixrito_pro_desktop.exception.UnauthorizedException;
import net.ixrito.ixrito_pro_desktop.repository.Cache;
import net.ixrito.ixrito_pro_desktop.service.UserService;
import net.ixrito.ixrito_pro_desktop.utils.UrlSwitcher;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service("net.ixrito.ixrito_pro_desktop.service.impl.UserService")
public class UserServiceImpl implements UserService {

    /**
     * Filled from the application.version property and sent as app_version by putUser.
     */
    @Value("${application.version}")
    private String appVersion;

    @Autowired
    @Qualifier("RestTemplate")
    private RestTemplate restTemplate;

    @Autowired
    @Qualifier("net.ixrito.ixrito_pro_desktop.utils.UrlSwitcher")
    private UrlSwitcher urlSwitcher;

    @Autowired
    @Qualifier("Log")
    protected Logger logger;

    /**
     * GET and PUT use the same /user path and differ only in HTTP method.
     */
    private final String methodGetUser = "/user";
    private final String methodPutUser = "/user";
    private final String methodPostCertificate = "/user/certificate";

    @Override
    public UserDTO getUser(String apiToken) throws ApiRequestException, UnauthorizedException {

        // headers
        HttpHeaders headers = new HttpHeaders();
        headers.add("Accept", "application/json");
        headers.add("Authorization", "Bearer " + apiToken);

        try {
            ResponseEntity<UserDTO> response = this.restTemplate.exchange(
                    new URI(Cache.get(Cache.API_URL) + this.methodGetUser),
                    HttpMethod.GET,
                    new HttpEntity<>(new HashMap<>(), headers),
                    UserDTO.class
            );

            if (response.getStatusCodeValue() == 200) {
                return response.getBody();

            } else if (response.getStatusCodeValue() == 401) {
                throw new UnauthorizedException();

            } else {
                // Any status other than 200 and 401 returns null, not an exception, so callers
                // must check the result.
                return null;
            }

        } catch (UnauthorizedException e) {
            // Rethrown unchanged so the generic catch does not wrap it in ApiRequestException.
            this.logger.info(e.getMessage());
            throw e;

        } catch (Exception e) {
            this.logger.info(e.getMessage());
            throw new ApiRequestException(e);
        }
    }

    @Override
    public String putUser(UserDTO user, String apiToken)
            throws ApiRequestException, UnauthorizedException {

        // request body
        Map<String, Object> params = new HashMap<>();
        Map<String, String> device = new HashMap<>();
        // push_token is always sent as null. model carries the operating system name from the
        // os.name system property.
        device.put("push_token", null);
        device.put("platform", "desktop");
        device.put("model", System.getProperty("os.name"));
        params.put("device", device);
        params.put("phone_number", user.getPhoneNumber());
        params.put("name", user.getName());
        params.put("email", user.getEmail());
        params.put("work_phone_number", user.getWorkPhoneNumber());
        params.put("app_language", user.getAppLanguage());
        params.put("app_version", this.appVersion);

        // headers
        HttpHeaders headers = new HttpHeaders();
        headers.add("Accept", "application/json");
        headers.add("Authorization", "Bearer " + apiToken);

        try {
            ResponseEntity<String> response = this.restTemplate.exchange(
                    new URI(Cache.get(Cache.API_URL) + this.methodPutUser),
                    HttpMethod.PUT,
                    new HttpEntity<>(params, headers),
                    String.class
            );

            // 401 and 422 each get their own exception type. Any other status except 200 falls
            // through to a plain ApiRequestException.
            if (response.getStatusCodeValue() == 401) {
                throw new UnauthorizedException();

            } else if (response.getStatusCodeValue() == 422) {
                throw new ApiRequestValidationException(response.getBody());

            } else if (response.getStatusCodeValue() != 200) {
                // The message is the status followed directly by the body, so status 500 with body
                // "error" gives "500error".
                throw new ApiRequestException(response.getStatusCodeValue() + response.getBody());
            }

            // On 200 the raw response body text is returned.
            return response.getBody();

        } catch (UnauthorizedException e) {
            // The three catches before the generic one let UnauthorizedException,
            // ApiRequestValidationException and ApiRequestException through unchanged after
            // logging. Only other exceptions get wrapped.
            this.logger.info(e.getMessage());
            throw e;

        } catch (ApiRequestValidationException e) {
            this.logger.info(e.getMessage());
            throw e;

        } catch (ApiRequestException e) {
            this.logger.info(e.getMessage());
            throw e;

        } catch (Exception e) {
            this.logger.info(e.getMessage());
            throw new ApiRequestException(e);
        }
    }

    @Override
    public void postCertificate(String apiToken, String email)
            throws ApiRequestException, UnauthorizedException {

        // params
        Map<String, String> params = new HashMap<>();
        params.put("email", email);

        // headers
        HttpHeaders headers = new HttpHeaders();
        headers.add("Accept", "application/json");
        headers.add("Authorization", "Bearer " + apiToken);

        try {
            ResponseEntity<String> response = this.restTemplate.postForEntity(
                    new URI(Cache.get(Cache.API_URL) + this.methodPostCertificate),
                    new HttpEntity<>(params, headers),
                    String.class
            );

            // Any status other than 401, 422 and 404 counts as success, and the method returns
            // without reading the body.
            if (response.getStatusCodeValue() == 401) {
                throw new UnauthorizedException();

            } else if (response.getStatusCodeValue() == 422) {
                // Unlike in putUser, this validation exception carries no response body.
                throw new ApiRequestValidationException();

            } else if (response.getStatusCodeValue() == 404) {
                throw new ApiRequestNotFoundException();
            }

        } catch (UnauthorizedException e) {
            this.logger.info(e.getMessage());
            throw e;

        } catch (ApiRequestValidationException e) {
            this.logger.info(e.getMessage());
            throw e;

        } catch (ApiRequestNotFoundException e) {
            this.logger.info(e.getMessage());

            // Advances the stored API URL index and replaces the base URL in Cache before
            // rethrowing, so the caller's next attempt goes to the next configured server.
            urlSwitcher.nextApplicationUrl();

            throw e;

        } catch (Exception e) {
            this.logger.info(e.getMessage());
            throw new ApiRequestException(e);
        }
    }
}
