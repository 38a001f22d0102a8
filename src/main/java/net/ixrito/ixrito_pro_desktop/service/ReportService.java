package net.ixrito.ixrito_pro_desktop.service;

import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.exception.UnauthorizedException;

/**
 * Files a report against a code, with a numeric report type.
 */
public interface ReportService {

    int postReport(String code, int reportTypeId, String comment, String phone, String token)
            throws ApiRequestException, UnauthorizedException;

}
