/*
 * Declares the calls for listing checks page by page, posting a single check and reading check
 * statistics; each one takes the API token as a plain argument.
 */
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
 * Checks of excise codes and serial numbers. Callers pass the token explicitly on each call.
 */
public interface CheckService {

    CheckPageDTO getChecks(Map<String, String> params, String token)
            throws ApiRequestException, ApiRequestValidationException, UnauthorizedException;

    /**
     * Same listing as the other overload, but it takes an explicit url argument beside the query
     * params.
     */
    CheckPageDTO getChecks(String url, Map<String, String> params, String token)
            throws ApiRequestException, ApiRequestValidationException, UnauthorizedException;

    /**
     * Only postCheck declares KGDAvailabilityException and MisdirectedRequestException, so its
     * callers must handle them besides the three common exceptions.
     */
    CheckDTO postCheck(String apiToken, String type, String code) throws
            ApiRequestException, KGDAvailabilityException, ApiRequestValidationException, UnauthorizedException, MisdirectedRequestException;

    CheckStatsDTO getCheckStats(String apiToken) throws ApiRequestException, ApiRequestValidationException, UnauthorizedException;

}
