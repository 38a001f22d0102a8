/*
 * Sends a user's feedback message to the API and turns the HTTP answer into the program's
 * exceptions. postFeedback puts the four fields into a map that becomes the request body, adds a
 * JSON Accept header and the bearer token, and posts to the base URL cached under API_URL plus
 * /feedback. A 200 returns normally, while 422, 401 and any other status each raise their own
 * ApiRequestException kind. Each exception is logged at info level before it leaves.
 */
package net.ixrito.ixrito_pro_desktop.service.impl;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestValidationException;
import net.ixrito.ixrito_pro_desktop.exception.UnauthorizedException;
import net.ixrito.ixrito_pro_desktop.repository.Cache;
import net.ixrito.ixrito_pro_desktop.service.FeedbackService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service("net.ixrito.ixrito_pro_desktop.service.impl.FeedbackService")
public class FeedbackServiceImpl implements FeedbackService {

    @Autowired
    @Qualifier("RestTemplate")
    private RestTemplate restTemplate;

    @Autowired
    @Qualifier("Log")
    protected Logger logger;

    private final String methodPostFeedback = "/feedback";

    /**
     * A 422 carries the server's body, keyed by the rejected fields, as its message.
     */
    @Override
    public int postFeedback(String apiToken, String phoneNumber, String email, String name, String message) throws ApiRequestException, UnauthorizedException {
        Map<String, String> params = new HashMap<>();
        params.put("phone_number", phoneNumber);
        params.put("email", email);
        params.put("name", name);
        params.put("message", message);

        HttpHeaders headers = new HttpHeaders();
        headers.add("Accept", "application/json");
        headers.add("Authorization", "Bearer " + apiToken);

        try {
            // new URI throws on a malformed cached base URL; the second catch then wraps it.
            ResponseEntity<String> response = restTemplate.postForEntity(
                    new URI(Cache.get(Cache.API_URL) + methodPostFeedback), new HttpEntity(params, headers), String.class);
            if (response.getStatusCodeValue() == 422) {
                throw new ApiRequestValidationException(response.getBody());
            } else if (response.getStatusCodeValue() == 401) {
                throw new UnauthorizedException();
            } else if (response.getStatusCodeValue() != 200) {
                throw new ApiRequestException(response.getStatusCodeValue() + " " + response.getBody());
            }
            // Only a 200 gets this far, so the value returned is always 200.
            return response.getStatusCodeValue();
        } catch (ApiRequestException e) {
            // ApiRequestException and its subtypes, UnauthorizedException among them, are rethrown
            // unchanged, so callers can still tell them apart.
            logger.info(e.getMessage());
            throw e;
        } catch (Exception e) {
            // Any other Exception, from the URI or from the RestTemplate call, is wrapped, so
            // callers only see ApiRequestException kinds.
            logger.info(e.getMessage());
            throw new ApiRequestException(e);
        }
    }
}
