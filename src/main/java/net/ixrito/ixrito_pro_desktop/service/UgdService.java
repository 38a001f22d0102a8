package net.ixrito.ixrito_pro_desktop.service;

import java.util.List;

import net.ixrito.ixrito_pro_desktop.dto.UgdDTO;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.exception.UnauthorizedException;

public interface UgdService {

    /**
     * Despite the name, these take an API URL argument rather than a token.
     */
    List<UgdDTO> getUgds(String apiURL) throws ApiRequestException, UnauthorizedException;

    List<UgdDTO> getUgds(String apiURL, String dgdCode) throws ApiRequestException, UnauthorizedException;

}
