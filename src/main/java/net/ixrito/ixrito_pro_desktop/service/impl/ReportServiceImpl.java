/*
 * Files a report about an item by posting its id, the causer and optional photo data to /reports
 * under the cached base URL. The caller gets the HTTP status back. A 422 or 401 becomes an
 * exception, and any other failure is wrapped in ApiRequestException.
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
import net.ixrito.ixrito_pro_desktop.service.ReportService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service("net.ixrito.ixrito_pro_desktop.service.impl.ReportService")
public class ReportServiceImpl implements ReportService {

    @Autowired
    @Qualifier("RestTemplate")
    private RestTemplate restTemplate;

    @Autowired
    @Qualifier("Log")
    protected Logger logger;

    private final String methodPostReport = "/reports";

    @Override
    public int postReport(String apiToken, int itemId, String causer, String labelPhoto, String stickerPhoto) throws ApiRequestException, UnauthorizedException {
        // The map has Object values so that the int item_id can sit beside the string fields.
        Map<String, Object> params = new HashMap<>();
        params.put("item_id", itemId);
        params.put("causer", causer);

        // Each photo key is added only when its value is non-null, so a missing photo is absent
        // from the body rather than sent as null. item_id and causer are always present, causer
        // even when it is null.
        if (stickerPhoto != null) {
            params.put("sticker_photo", stickerPhoto);
        }

        if (labelPhoto != null) {
            params.put("label_photo", labelPhoto);
        }

        HttpHeaders headers = new HttpHeaders();
        headers.add("Accept", "application/json");
        headers.add("Authorization", "Bearer " + apiToken);

        try {
            ResponseEntity<String> response = restTemplate.postForEntity(
                    new URI(Cache.get(Cache.API_URL) + methodPostReport), new HttpEntity(params, headers), String.class);
            // Only 422 and 401 are turned into exceptions; any other status that reaches this
            // point is returned to the caller as a number. A 422 carries the server's body, keyed
            // by the rejected fields, as its message.
            if (response.getStatusCodeValue() == 422) {
                throw new ApiRequestValidationException(response.getBody());
            } else if (response.getStatusCodeValue() == 401){
                throw new UnauthorizedException();
            }
            return response.getStatusCodeValue();
        } catch (UnauthorizedException u) {
            // Both mapped exceptions are logged and rethrown as they are, so the generic catch
            // below does not wrap them a second time.
            logger.info(u.getMessage());
            throw u;
        } catch (ApiRequestValidationException p) {
            logger.info(p.getMessage());
            throw p;
        } catch (Exception e){
            logger.info(e.getMessage());
            throw new ApiRequestException(e);
        }
    }
}
