/*
 * Reads and saves the store profile through /store under the cached base URL. getStore returns the
 * profile only when it holds at least one identifying field, and null otherwise. postStore
 * flattens a StoreDTO into a request map of its non-null fields and returns the status on success.
 * Both methods send the bearer token, turn a 401 into UnauthorizedException and wrap unexpected
 * failures in ApiRequestException. postStore also raises ApiRequestValidationException, carrying
 * the server's body, on a 422.
 */
package net.ixrito.ixrito_pro_desktop.service.impl;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.ixrito.ixrito_pro_desktop.dto.StoreDTO;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestValidationException;
import net.ixrito.ixrito_pro_desktop.exception.UnauthorizedException;
import net.ixrito.ixrito_pro_desktop.repository.Cache;
import net.ixrito.ixrito_pro_desktop.service.StoreService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service("net.ixrito.ixrito_pro_desktop.service.impl.StoreService")
public class StoreServiceImpl implements StoreService {

    @Autowired
    @Qualifier("RestTemplate")
    private RestTemplate restTemplate;

    @Autowired
    @Qualifier("Log")
    protected Logger logger;

    /**
     * The GET and the POST use the same path.
     */
    private final String methodGetStore = "/store";
    private final String methodPostStore = "/store";
    @Override
    public StoreDTO getStore(String apiToken) throws ApiRequestException, UnauthorizedException {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Accept", "application/json");
        headers.add("Authorization", "Bearer " + apiToken);
        try {
            ResponseEntity<StoreDTO> response = restTemplate.exchange(
                    new URI(Cache.get(Cache.API_URL)+ methodGetStore),
                    HttpMethod.GET, new HttpEntity(null, headers), StoreDTO.class);
            // A 200 body counts as a store only if the full legal name, license number or BIN is
            // non-null. A body with all three null leads to the null at the end, as does any
            // status other than 200 or 401. A null body fails on the first getter call and is
            // rethrown as ApiRequestException.
            if (response.getStatusCodeValue() == 200) {
                StoreDTO store = response.getBody();
                if (store.getBuisnessFullLegalName() != null || store.getLicenseNumber() != null || store.getBuisnessBin() != null){
                    return store;
                }
            }
            else if (response.getStatusCodeValue() == 401) {
                throw new UnauthorizedException();
            }
        } catch (UnauthorizedException u) {
            logger.info(u.getMessage());
            throw u;
        } catch (Exception ex) {
            logger.info(ex.getMessage());
            throw new ApiRequestException(ex);
        }
        return null;
    }

    /**
     * Only non-null fields are put into the map, so an unset field is left out of the body rather
     * than cleared. dgd, ugd and type are sent as their ids. A null store fails before the try
     * block and is not wrapped.
     */
    @Override
    public int postStore(StoreDTO store, String apiToken) throws ApiRequestException, ApiRequestValidationException, UnauthorizedException {
        Map<String, Object> params = new HashMap<>();
        if (store.getDgd() != null) params.put("buisness_dgd_id", store.getDgd().getId());
        if (store.getUgd() != null) params.put("buisness_ugd_id", store.getUgd().getId());
        if (store.getType() != null) params.put("buisness_store_type_id", store.getType().getId());
        // For the store name, legal name and address, an empty string is sent as an explicit null,
        // while a null field is left out entirely. Example: a store name of "" puts
        // buisness_store_name with a null value, and a null store name adds no key.
        if (store.getBuisnessStoreName() != null) params.put("buisness_store_name",
                store.getBuisnessStoreName().length() > 0 ? store.getBuisnessStoreName() : null);
        if (store.getBuisnessBin() != null) params.put("buisness_bin", store.getBuisnessBin());
        if (store.getBuisnessFullLegalName() != null) params.put("buisness_full_legal_name",
                store.getBuisnessFullLegalName().length() > 0 ? store.getBuisnessFullLegalName() : null);
        if (store.getLicenseNumber() != null) params.put("license_number", store.getLicenseNumber());
        if (store.getBuisnessStoreAddress() != null) params.put("buisness_store_address",
                store.getBuisnessStoreAddress().length() > 0 ? store.getBuisnessStoreAddress() : null);
        if (store.getPayerBin() != null) params.put("payer_bin", store.getPayerBin());
        if (store.getPayerName() != null) params.put("payer_name", store.getPayerName());
        if (store.getPayerAddress() != null) params.put("payer_address", store.getPayerAddress());
        if (store.getPayerPostalAddress() != null) params.put("payer_postal_address", store.getPayerPostalAddress());
        if (store.getPayerEmail() != null) params.put("payer_email", store.getPayerEmail());
        HttpHeaders headers = new HttpHeaders();
        headers.add("Accept", "application/json");
        headers.add("Authorization", "Bearer " + apiToken);
        try {
            ResponseEntity<String> response = restTemplate.postForEntity(
                    new URI(Cache.get(Cache.API_URL) + methodPostStore), new HttpEntity(params, headers), String.class);
            // Only a 200 counts as success, and 200 is returned. Any other returned status becomes
            // an exception; a 422 or an unlisted status carries the response body as its message.
            // The ApiRequestException catch below rethrows that exception unchanged instead of
            // wrapping it again.
            if (response.getStatusCodeValue() == 200) {
                return response.getStatusCodeValue();
            } else if (response.getStatusCodeValue() == 422) {
                throw new ApiRequestValidationException(response.getBody());
            } else if (response.getStatusCodeValue() == 401){
                throw new UnauthorizedException();
            } else {
                throw new ApiRequestException(response.getBody());
            }
        } catch (UnauthorizedException u) {
            logger.info(u.getMessage());
            throw u;
        } catch (ApiRequestValidationException p) {
            logger.info(p.getMessage());
            throw p;
        } catch (ApiRequestException a) {
            logger.info(a.getMessage());
            throw a;
        } catch (Exception e) {
            logger.info(e.getMessage());
            throw new ApiRequestException(e);
        }
    }
}
