/*
 * Declares one call that fetches the list of StoreTypeDTO records using a token.
 */
package net.ixrito.ixrito_pro_desktop.service;

import java.util.List;

import net.ixrito.ixrito_pro_desktop.dto.StoreTypeDTO;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;

public interface StoreTypeService {

    List<StoreTypeDTO> getStoreTypes(String token) throws ApiRequestException;

}
