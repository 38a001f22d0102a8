/*
 * Declares one call that fetches the list of DgdDTO records for a token and fails with
 * UnauthorizedException or ApiRequestException.
 */
package net.ixrito.ixrito_pro_desktop.service;

import java.util.List;

import net.ixrito.ixrito_pro_desktop.dto.DgdDTO;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.exception.UnauthorizedException;

public interface DgdService {

    public List<DgdDTO> getDgds(String token) throws ApiRequestException, UnauthorizedException;

}
