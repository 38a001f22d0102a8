/*
 * Fetches the list of DGD records with an authenticated GET to /dgds under the cached base URL. A
 * 401 becomes UnauthorizedException and other failures become ApiRequestException. A returned
 * status other than 200 or 401 yields an empty list.
 */
package net.ixrito.ixrito_pro_desktop.service.impl;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import net.ixrito.ixrito_pro_desktop.dto.DgdDTO;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.exception.UnauthorizedException;
import net.ixrito.ixrito_pro_desktop.repository.Cache;
import net.ixrito.ixrito_pro_desktop.service.DgdService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service("net.ixrito.ixrito_pro_desktop.service.impl.DgdService")
public class DgdServiceImpl implements DgdService {

    private final String methodGetDgds = "/dgds";

    @Autowired
    @Qualifier("RestTemplate")
    private RestTemplate restTemplate;

    @Autowired
    @Qualifier("Log")
    protected Logger logger;

    /**
     * On a 200 the body array is wrapped by Arrays.asList, which gives a fixed-size list backed by
     * that array, so callers cannot add or remove entries. A null body makes Arrays.asList throw,
     * and the generic catch turns that into ApiRequestException.
     */
    @Override
    public List<DgdDTO> getDgds(String apiToken) throws ApiRequestException, UnauthorizedException {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Accept", "application/json");
        headers.add("Authorization", "Bearer " + apiToken);
        try {
            ResponseEntity<DgdDTO[]> response = restTemplate.exchange(
                    new URI(Cache.get(Cache.API_URL)+ methodGetDgds), HttpMethod.GET, new HttpEntity(null, headers), DgdDTO[].class);
            if (response.getStatusCodeValue() == 200) {
                return Arrays.asList(response.getBody());
            } else if (response.getStatusCodeValue() == 401){
                throw new UnauthorizedException();
            }
        } catch (UnauthorizedException u) {
            logger.info(u.getMessage());
            throw u;
        } catch(Exception e) {
            logger.info(e.getMessage());
            throw new ApiRequestException(e);
        }
        // Reached only for a returned status other than 200 or 401. Unlike the list returned on a
        // 200, this list can be modified.
        return new ArrayList<>();
    }
}
