/*
 * Fetches the UGD list from the API for a bearer token, optionally filtered by a dgd id. The
 * one-argument form passes null to the two-argument form, which builds the request against the
 * base URL held in Cache under API_URL, so that entry must be set first. Status 200 yields the
 * body as a list, 401 becomes UnauthorizedException, any other status gives an empty list, and any
 * other failure is logged and wrapped in ApiRequestException.
 */
package net.ixrito.ixrito_pro_desktop.service.impl;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import net.ixrito.ixrito_pro_desktop.dto.UgdDTO;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.exception.UnauthorizedException;
import net.ixrito.ixrito_pro_desktop.repository.Cache;
import net.ixrito.ixrito_pro_desktop.service.UgdService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service("net.ixrito.ixrito_pro_desktop.service.impl.UgdService")
public class UgdServiceImpl implements UgdService {

    @Autowired
    @Qualifier("RestTemplate")
    private RestTemplate restTemplate;

    @Autowired
    @Qualifier("Log")
    protected Logger logger;

    /**
     * Path appended to the base URL, with the query string, if any, after it.
     */
    private final String methodGetUgds = "/ugds";

    @Override
    public List<UgdDTO> getUgds(String apiToken) throws ApiRequestException, UnauthorizedException {

        // Delegates with a null dgd id, which sends the request without a query.
        return this.getUgds(apiToken, null);
    }

    @Override
    public List<UgdDTO> getUgds(String apiToken, String dgdId) throws ApiRequestException, UnauthorizedException {

        // headers
        HttpHeaders headers = new HttpHeaders();
        headers.add("Accept", "application/json");
        headers.add("Authorization", "Bearer " + apiToken);

        // params: a GET request carries no body, so dgd_id goes in the query string; without a
        // dgd id there is none.
        String query = "";
        if (dgdId != null) {
            // URLEncoder applies form encoding, so a dgd id of "a b" becomes "?dgd_id=a+b".
            query = "?dgd_id=" + URLEncoder.encode(dgdId, StandardCharsets.UTF_8);
        }

        try {
            ResponseEntity<UgdDTO[]> response = this.restTemplate.exchange(
                    new URI(Cache.get(Cache.API_URL) + this.methodGetUgds + query),
                    HttpMethod.GET,
                    new HttpEntity<>(headers),
                    UgdDTO[].class
            );

            if (response.getStatusCodeValue() == 200) {
                // Arrays.asList returns a fixed-size list backed by the response array. A null
                // body makes it throw, and the generic catch wraps that as ApiRequestException.
                return Arrays.asList(response.getBody());

            } else if (response.getStatusCodeValue() == 401) {
                throw new UnauthorizedException();

            } else {
                return new ArrayList<>();
            }

        } catch (UnauthorizedException e) {
            // Caught separately so the caller gets the UnauthorizedException as it is, not wrapped
            // by the generic catch below.
            this.logger.info(e.getMessage());
            throw e;

        } catch (Exception e) {
            // Also catches a malformed base URL from new URI and transport errors raised by
            // RestTemplate.
            this.logger.info(e.getMessage());
            throw new ApiRequestException(e);
        }
    }
}
