package net.ixrito.ixrito_pro_desktop.service;

import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.exception.UnauthorizedException;

/**
 * Files a report on a checked item: who sold it, and its label and sticker photos.
 */
public interface ReportService {

    int postReport(String apiToken, int itemId, String causer, String labelPhoto, String stickerPhoto)
            throws ApiRequestException, UnauthorizedException;

}
