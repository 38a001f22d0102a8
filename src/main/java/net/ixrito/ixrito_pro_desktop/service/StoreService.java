/*
 * Declares reading the StoreDTO tied to a token and posting a StoreDTO back, which returns an int.
 */
package net.ixrito.ixrito_pro_desktop.service;

import net.ixrito.ixrito_pro_desktop.dto.StoreDTO;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestValidationException;
import net.ixrito.ixrito_pro_desktop.exception.UnauthorizedException;

public interface StoreService {

    StoreDTO getStore(String token) throws ApiRequestException, UnauthorizedException;

    /**
     * Only postStore can also fail validation with ApiRequestValidationException.
     */
    int postStore(StoreDTO storeDTO, String token) throws ApiRequestException, ApiRequestValidationException, UnauthorizedException;

}
