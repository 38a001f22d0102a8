package net.ixrito.ixrito_pro_desktop.service;

import java.util.Map;

import net.ixrito.ixrito_pro_desktop.dto.CheckDTO;
import net.ixrito.ixrito_pro_desktop.dto.CheckStatsDTO;
import net.ixrito.ixrito_pro_desktop.dto.paginate.CheckPageDTO;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestValidationException;
import net.ixrito.ixrito_pro_desktop.exception.KGDAvailabilityException;
import net.ixrito.ixrito_pro_desktop.exception.MisdirectedRequestException;
import net.ixrito.ixrito_pro_desktop.exception.UnauthorizedException;

/**
 * Checks that take a token and device code. Callers pass the token explicitly on each call.
 */
public interface CheckService {

    CheckPageDTO getChecks(Map<String, String> params, String token)
            throws ApiRequestException, ApiRequestValidationException, UnauthorizedException;

    /**
     * This overload takes an explicit URL, for example the next-page link of a previous
     * CheckPageDTO.
     */
    CheckPageDTO getChecks(String url, Map<String, String> params, String token)
            throws ApiRequestException, ApiRequestValidationException, UnauthorizedException;

    CheckDTO postCheck(String code, String deviceCode, String token) throws
            ApiRequestException, KGDAvailabilityException, ApiRequestValidationException, UnauthorizedException, MisdirectedRequestException;

    /**
     * This is the only call here that takes a device code but no token.
     */
    CheckStatsDTO getCheckStats(String deviceCode) throws ApiRequestException, ApiRequestValidationException, UnauthorizedException;

}
