/*
 * Runs the phone login against the API's /auth endpoint through an injected RestTemplate.
 * requestSmsCode posts the phone number and maps each non-200 status to its own exception.
 * getApiToken posts the phone number, the received code and the application type, and returns the
 * parsed token body. Both build the URL from the base stored in Cache under Cache.API_URL. On a
 * 404, and in requestSmsCode also on any unexpected exception, they call
 * urlSwitcher.nextApplicationUrl() before failing.
 */
package net.ixrito.ixrito_pro_desktop.service.impl;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.ixrito.ixrito_pro_desktop.dto.ApiTokenResponseDTO;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestNotFoundException;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestValidationException;
import net.ixrito.ixrito_pro_desktop.exception.ApiTokenException;
import net.ixrito.ixrito_pro_desktop.exception.SmsCodeException;
import net.ixrito.ixrito_pro_desktop.repository.Cache;
import net.ixrito.ixrito_pro_desktop.repository.Registry;
import net.ixrito.ixrito_pro_desktop.service.AuthService;
import net.ixrito.ixrito_pro_desktop.utils.UrlSwitcher;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service("net.ixrito.ixrito_pro_desktop.service.impl.AuthService")
public class AuthServiceImpl implements AuthService {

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
     * Comes from the application.type property and is sent as application_type, but only in the
     * token request.
     */
    @Value("${application.type}")
    private String applicationType;

    private final String methodAuth = "/auth";

    @Override
    public void requestSmsCode(String phoneNumber) throws SmsCodeException, ApiRequestException {

        try {
            Map<String, String> params = new HashMap<>();
            params.put(Registry.PHONE_NUMBER, phoneNumber);

            HttpHeaders headers = new HttpHeaders();
            headers.add("Accept", MediaType.APPLICATION_JSON_VALUE);

            // The base URL is read from Cache on every call rather than kept here; if no entry
            // exists, the address starts with "null" and the resulting failure lands in the
            // generic catch below.
            ResponseEntity<String> response = restTemplate.postForEntity(new URI(Cache.get(Cache.API_URL) + methodAuth), new HttpEntity<>(params, headers), String.class);

            System.out.println("status code " + response.getStatusCodeValue());

            // Status mapping: 422 gives ApiRequestValidationException, 404 gives
            // ApiRequestNotFoundException, and 400 gives SmsCodeException carrying the body. Any
            // other non-200 status, such as 201, gives ApiRequestException, and 200 returns
            // normally. These checks see only the responses the template returns; anything it
            // throws goes to the generic catch.
            if (response.getStatusCodeValue() == 422) {
                throw new ApiRequestValidationException();
            } else if (response.getStatusCodeValue() == 404) {
                throw new ApiRequestNotFoundException();
            } else if (response.getStatusCodeValue() == 400) {
                throw new SmsCodeException(response.getBody());
            } else if (response.getStatusCodeValue() != 200) {
                throw new ApiRequestException();
            }
        } catch (ApiRequestValidationException e) {
            System.out.println("abrakadabra");
            System.out.println("ApiRequestValidationException");
            System.out.println(e.getMessage());
            logger.info(e.getMessage());
            throw e;
        } catch (ApiRequestNotFoundException e) {
            System.out.println("abrakadabra");
            System.out.println("ApiRequestNotFoundException");
            System.out.println(e.getMessage());
            logger.info(e.getMessage());
            urlSwitcher.nextApplicationUrl();
            throw e;
        } catch (SmsCodeException e) {
            System.out.println("abrakadabra");
            System.out.println("SmsCodeException");
            System.out.println(e.getMessage());
            logger.info(e.getMessage());
            throw e;
        } catch (ApiRequestException e) {
            System.out.println("abrakadabra");
            System.out.println("ApiRequestException");
            System.out.println(e.getMessage());
            logger.info(e.getMessage());
            throw e;
        } catch (Exception e) {
            System.out.println("abrakadabra");
            System.out.println("Exception");
            System.out.println(e.getMessage());
            logger.info(e.getMessage());
            urlSwitcher.nextApplicationUrl();
            throw new ApiRequestNotFoundException();
        }
    }

    @Override
    public ApiTokenResponseDTO getApiToken(String phoneNumber, String authCode) throws ApiTokenException {

        try {
            Map<String, String> params = new HashMap<>();
            params.put(Registry.PHONE_NUMBER, phoneNumber);
            params.put("auth_code", authCode);
            params.put("application_type", applicationType);

            HttpHeaders headers = new HttpHeaders();
            headers.add("Accept", MediaType.APPLICATION_JSON_VALUE);

            ResponseEntity<ApiTokenResponseDTO> response = restTemplate.postForEntity(new URI(Cache.get(Cache.API_URL) + methodAuth), new HttpEntity<>(params, headers), ApiTokenResponseDTO.class);

            // Any non-200 status becomes an ApiTokenException whose message is the status, a space
            // and the body, so a 401 gives a message starting "401 "; a 404 also switches the URL
            // first.
            if (response.getStatusCodeValue() != 200) {
                if (response.getStatusCodeValue() == 404) {
                    urlSwitcher.nextApplicationUrl();
                }
                throw new ApiTokenException(Integer.toString(response.getStatusCodeValue()) + " " + response.getBody());
            }

            return response.getBody();
        } catch (ApiTokenException e) {
            logger.info(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.info(e.getMessage());
            throw new ApiTokenException(e);
        }
    }
}
