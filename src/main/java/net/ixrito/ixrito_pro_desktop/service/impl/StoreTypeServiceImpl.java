/*
 * Fetches the list of store types with an authenticated GET to /store-types under the cached base
 * URL.
 */
package net.ixrito.ixrito_pro_desktop.service.impl;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import net.ixrito.ixrito_pro_desktop.dto.StoreTypeDTO;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.repository.Cache;
import net.ixrito.ixrito_pro_desktop.service.StoreTypeService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service("net.ixrito.ixrito_pro_desktop.service.impl.StoreTypeService")
public class StoreTypeServiceImpl implements StoreTypeService {

    @Autowired
    @Qualifier("RestTemplate")
    private RestTemplate restTemplate;

    @Autowired
    @Qualifier("Log")
    protected Logger logger;

    private String methodGetStoreTypes = "/store-types";

    /**
     * A 200 returns the body array as a fixed-size list from Arrays.asList. Any other status that
     * RestTemplate returns leads to an empty ArrayList. A 401 has no mapping of its own here:
     * every exception, including the one Arrays.asList throws on a null body, is logged and
     * rethrown as ApiRequestException.
     */
    @Override
    public List<StoreTypeDTO> getStoreTypes(String apiToken) throws ApiRequestException {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Accept", "application/json");
        headers.add("Authorization", "Bearer " + apiToken);
        try {
            ResponseEntity<StoreTypeDTO[]> response = restTemplate.exchange(
                    new URI(Cache.get(Cache.API_URL)+ methodGetStoreTypes), HttpMethod.GET, new HttpEntity(null, headers), StoreTypeDTO[].class);
            if (response.getStatusCodeValue() == 200) {
                return Arrays.asList(response.getBody());
            }
        } catch (Exception e) {
            logger.info(e.getMessage());
            throw new ApiRequestException(e);
        }
        return new ArrayList<>();
    }
}
