/*
 * Registers a device code by posting it, together with the configured application type, to
 * /devices under the cached base URL, and returns the raw HTTP status to the caller.
 */
package net.ixrito.ixrito_pro_desktop.service.impl;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.repository.Cache;
import net.ixrito.ixrito_pro_desktop.service.DeviceService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service("net.ixrito.ixrito_pro_desktop.service.impl.DeviceService")
public class DeviceServiceImpl implements DeviceService {

    /**
     * Filled from the application.type property; this field, not postDevice's parameter of the
     * same name, is what gets sent.
     */
    @Value("${application.type}")
    private String applicationType;

    @Autowired
    @Qualifier("RestTemplate")
    private RestTemplate restTemplate;

    @Autowired
    @Qualifier("Log")
    protected Logger logger;

    private String methodPostDevice = "/devices";

    /**
     * deviceCode is trimmed before sending. A null code fails before the try block, so that
     * NullPointerException is not wrapped. Any status that RestTemplate returns is passed back as
     * a number, and any exception is logged and rethrown as ApiRequestException.
     */
    @Override
    public int postDevice(String deviceCode, String applicationType, String apiToken) throws ApiRequestException {
        Map<String, String> params = new HashMap<>();
        params.put("device_code", deviceCode.trim());
        params.put("application_type", this.applicationType);

        HttpHeaders headers = new HttpHeaders();
        headers.add("Accept", "application/json");
        headers.add("Authorization", "Bearer " + apiToken);
        try {
            ResponseEntity<String> response = restTemplate.postForEntity(
                    new URI(Cache.get(Cache.API_URL) + methodPostDevice), new HttpEntity(params, headers), String.class);
            return response.getStatusCodeValue();
        } catch (Exception e) {
            logger.info(e.getMessage());
            throw new ApiRequestException(e);
        }
    }
}
