package net.ixrito.ixrito_pro_desktop.service;

import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.exception.UnauthorizedException;

/**
 * Sends a feedback message with the sender's phone number, email and name.
 */
public interface FeedbackService {
    int postFeedback(String apiToken, String phoneNumber, String email, String name, String message) throws ApiRequestException, UnauthorizedException;
}
