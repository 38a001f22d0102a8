/*
 * Declares two ways to fetch UgdDTO lists with a token.
 */
package net.ixrito.ixrito_pro_desktop.service;

import java.util.List;

import net.ixrito.ixrito_pro_desktop.dto.UgdDTO;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.exception.UnauthorizedException;

public interface UgdService {

    List<UgdDTO> getUgds(String apiToken) throws ApiRequestException, UnauthorizedException;

    /**
     * Overload that takes a dgdId string in addition to the token.
     */
    List<UgdDTO> getUgds(String apiToken, String dgdId) throws ApiRequestException, UnauthorizedException;

}
