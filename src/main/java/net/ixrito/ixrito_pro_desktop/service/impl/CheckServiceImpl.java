/*
 * Calls the check endpoints of the remote API: it lists checks page by page, reads check
 * statistics and submits a single code for checking. Each request reads its base URL from
 * Cache.API_URL at call time and carries the caller's bearer token. Known HTTP statuses become the
 * application's exceptions, and other failures are logged and wrapped as ApiRequestException. A
 * submission also carries an api-key header computed by Digest. On submission, a 404 response or a
 * refused connection calls UrlSwitcher.nextApplicationUrl before the exception propagates.
 */
package net.ixrito.ixrito_pro_desktop.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.ixrito.ixrito_pro_desktop.dto.CheckDTO;
import net.ixrito.ixrito_pro_desktop.dto.CheckStatsDTO;
import net.ixrito.ixrito_pro_desktop.dto.paginate.CheckPageDTO;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestNotFoundException;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestValidationException;
import net.ixrito.ixrito_pro_desktop.exception.KGDAvailabilityException;
import net.ixrito.ixrito_pro_desktop.exception.MisdirectedRequestException;
import net.ixrito.ixrito_pro_desktop.exception.UnauthorizedException;
import net.ixrito.ixrito_pro_desktop.exception.WrongApiKeyException;
import net.ixrito.ixrito_pro_desktop.repository.Cache;
import net.ixrito.ixrito_pro_desktop.service.CheckService;
import net.ixrito.ixrito_pro_desktop.utils.Digest;
import net.ixrito.ixrito_pro_desktop.utils.UrlSwitcher;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service("net.ixrito.ixrito_pro_desktop.service.impl.CheckService")
public class CheckServiceImpl implements CheckService {

    /**
     * Path that the submission is posted to, appended to the cached base URL.
     */
    private final String methodPostChecks = "/checks/subless";
    /**
     * Only the api-key digest uses this path; it differs from the request path above by the /v1
     * prefix.
     */
    private final String uriPostChecks = "/v1/checks/subless";

    private final String methodGetChecks = "/checks";
    private final String methodGetCheckStats = "/checks/stats";

    @Autowired
    @Qualifier("RestTemplate")
    private RestTemplate restTemplate;

    @Autowired
    @Qualifier("net.ixrito.ixrito_pro_desktop.utils.Digest")
    private Digest digest;


    @Autowired
    @Qualifier("net.ixrito.ixrito_pro_desktop.utils.UrlSwitcher")
    private UrlSwitcher urlSwitcher;

    @Autowired
    @Qualifier("Log")
    protected Logger logger;

    /**
     * Fetches one page of checks from a full URL supplied by the caller. The params map is handed
     * to HttpEntity as the body, not appended to the URL, so any query must already be in url. A
     * returned 401 or 422 becomes its own exception. Any other failure, including a malformed URL,
     * is logged and replaced by an ApiRequestException with the fixed text "message", so the
     * original cause appears only in the log.
     */
    @Override
    public CheckPageDTO getChecks(String url, Map<String, String> params, String apiToken) throws ApiRequestException, ApiRequestValidationException, UnauthorizedException {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Accept", "application/json");
        headers.add("Authorization", "Bearer " + apiToken);

        try {
            ResponseEntity<CheckPageDTO> response = restTemplate.exchange(
                    new URI(url), HttpMethod.GET, new HttpEntity(params, headers), CheckPageDTO.class);
            if (response.getStatusCodeValue() == 422) {
                throw new ApiRequestValidationException();
            }
            if (response.getStatusCodeValue() == 401) {
                throw new UnauthorizedException();
            }
            return response.getBody();
        } catch (UnauthorizedException u) {
            logger.info(u.getMessage());
            throw u;
        } catch (ApiRequestValidationException p) {
            logger.info(p.getMessage());
            throw p;
        } catch (Exception e) {
            logger.info(e.getMessage());
            throw new ApiRequestException("message");
        }
    }

    /**
     * Targets the cached base URL plus /checks and delegates to the method above, so it shares
     * that method's status handling.
     */
    @Override
    public CheckPageDTO getChecks(Map<String, String> params, String apiToken) throws ApiRequestException, ApiRequestValidationException, UnauthorizedException {
        return getChecks(Cache.get(Cache.API_URL) + methodGetChecks, params, apiToken);
    }

    /**
     * Returns the parsed result only for a 200. Every other status is raised as an exception, each
     * one logged and then rethrown unchanged.
     */
    @Override
    public CheckDTO postCheck(String apiToken, String type, String code) throws ApiRequestException, KGDAvailabilityException, ApiRequestValidationException, UnauthorizedException, MisdirectedRequestException {


        // Only a code of at least 11 characters is rewritten; a shorter one is sent as it is. A
        // non-null type and code are required.
        if (type.equals("excise_code") && code.length() >= 11 && !code.substring(0, 3).equals("U01") && this.isDigits(code.substring(2, 11))) {
            // Example: type excise_code with code 12345678901ABC. The prefix is 123, not U01, and
            // characters 2 to 10 (345678901) are all digits, so type becomes bf_excise_code and
            // the next step turns the code into 12345678901 ABC. The first two characters are
            // never checked for digits.
            type = "bf_" + type;
            // A code of exactly 11 characters keeps the type change but gets no space, and a code
            // that already has a space at index 11 is left as it is.
            if (code.length() > 11 && code.charAt(11) != ' ') {
                code = code.substring(0, 11) + ' ' + code.substring(11);
            }
        }


        Map<String, String> params = new HashMap<>();
        params.put("type", type);
        params.put("code", code);

        HttpHeaders headers = new HttpHeaders();
        headers.add("Accept", "application/json");
        headers.add("Authorization", "Bearer " + apiToken);

        try {
            // The same params map is serialized here to compute the api-key and then sent by
            // RestTemplate as the body, so it must not change between the two steps. A
            // serialization failure lands in the generic catch.
            headers.add("api-key", digest.assignRequest(uriPostChecks, new ObjectMapper().writeValueAsString(params)));
            ResponseEntity<CheckDTO> response = restTemplate.postForEntity(
                    new URI(Cache.get(Cache.API_URL) + methodPostChecks), new HttpEntity(params, headers), CheckDTO.class);
            if (response.getStatusCodeValue() == 200) {
                return response.getBody();
            } else if (response.getStatusCodeValue() == 400) {
                throw new WrongApiKeyException();
            } else if (response.getStatusCodeValue() == 401) {
                throw new UnauthorizedException();
            } else if (response.getStatusCodeValue() == 422) {
                throw new ApiRequestValidationException();
            } else if (response.getStatusCodeValue() == 424) {
                throw new KGDAvailabilityException();
            } else if (response.getStatusCodeValue() == 404) {
                throw new ApiRequestNotFoundException();
            } else if (response.getStatusCodeValue() == 421) {
                throw new MisdirectedRequestException();
            } else {
                throw new ApiRequestException();
            }
        } catch (WrongApiKeyException w) {
            logger.info(w.getMessage());
            throw w;
        } catch (KGDAvailabilityException k) {
            logger.info(k.getMessage());
            throw k;
        } catch (UnauthorizedException u) {
            logger.info(u.getMessage());
            throw u;
        } catch (ApiRequestValidationException p) {
            logger.info(p.getMessage());
            throw p;
        } catch (ApiRequestNotFoundException np) {
            logger.info(np.getMessage());
            // Unlike the other rethrown statuses, a 404 also calls nextApplicationUrl before
            // propagating, as a refused connection does in the generic catch.
            urlSwitcher.nextApplicationUrl();
            throw np;
        } catch (MisdirectedRequestException ml) {
            logger.info(ml.getMessage());
            throw ml;
        } catch (ApiRequestException a) {
            logger.info(a.getMessage());
            throw a;
        } catch (Exception e) {
            // Exceptions not raised above are classified by their message text. String.valueOf
            // turns a null message into the text null, so the contains checks never fail on null,
            // and such an exception ends as ApiRequestException. Example: a message containing
            // java.net.ConnectException switches the URL and becomes ApiRequestNotFoundException.
            logger.info(e.getMessage());
            if (String.valueOf(e.getMessage()).contains("authentication")) {
                throw new UnauthorizedException(e);
            } else if (String.valueOf(e.getMessage()).contains("java.net.ConnectException")) {
                urlSwitcher.nextApplicationUrl();
                throw new ApiRequestNotFoundException(e);
            } else if (String.valueOf(e.getMessage()).contains("SRC service is unreachable.")) {
                throw new KGDAvailabilityException();
            } else {
                throw new ApiRequestException(e);
            }
        }
    }

    /**
     * Reads the statistics with a GET that has no body. Only a 200 returns data, and a 401 or 422
     * becomes an exception. Any other status that RestTemplate returns without throwing falls
     * through to the null at the end, so callers must handle null.
     */
    @Override
    public CheckStatsDTO getCheckStats(String apiToken) throws ApiRequestException, ApiRequestValidationException, UnauthorizedException {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Accept", "application/json");
        headers.add("Authorization", "Bearer " + apiToken);

        try {
            ResponseEntity<CheckStatsDTO> response = restTemplate.exchange(
                    new URI(Cache.get(Cache.API_URL) + methodGetCheckStats), HttpMethod.GET, new HttpEntity(null, headers), CheckStatsDTO.class);
            if (response.getStatusCodeValue() == 200) {
                return response.getBody();
            } else if (response.getStatusCodeValue() == 401) {
                throw new UnauthorizedException();
            } else if (response.getStatusCodeValue() == 422) {
                throw new ApiRequestValidationException();
            }
        } catch (UnauthorizedException u) {
            logger.info(u.getMessage());
            throw u;
        } catch (ApiRequestValidationException p) {
            logger.info(p.getMessage());
            throw p;
        } catch (Exception e) {
            logger.info(e.getMessage());
            throw new ApiRequestException(e);
        }
        return null;
    }

    /**
     * Accepts only the ASCII characters 0 to 9, so other Unicode digits that Character.isDigit
     * would allow fail here. An empty string returns true, but postCheck always passes exactly
     * nine characters.
     */
    private boolean isDigits(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) != '0' && str.charAt(i) != '1' && str.charAt(i) != '2' && str.charAt(i) != '3' && str.charAt(i) != '4'
                    && str.charAt(i) != '5' && str.charAt(i) != '6' && str.charAt(i) != '7' && str.charAt(i) != '8'
                    && str.charAt(i) != '9') {
                return false;
            }
        }
        return true;
    }

}
