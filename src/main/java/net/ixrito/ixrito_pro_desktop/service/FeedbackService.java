package net.ixrito.ixrito_pro_desktop.service;

import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.exception.UnauthorizedException;

/**
 * Sends a feedback message tied to a device code and token.
 */
public interface FeedbackService {
    int postFeedback(String name, String email, String message, String deviceCode, String token) throws ApiRequestException, UnauthorizedException;
}
