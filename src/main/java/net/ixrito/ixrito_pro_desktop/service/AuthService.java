/*
 * Declares the two-step phone login: one call asks the server for a code for a phone number, and
 * the other exchanges that number and the received code for an API token object.
 */
package net.ixrito.ixrito_pro_desktop.service;

import net.ixrito.ixrito_pro_desktop.dto.ApiTokenResponseDTO;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestNotFoundException;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestValidationException;
import net.ixrito.ixrito_pro_desktop.exception.ApiTokenException;
import net.ixrito.ixrito_pro_desktop.exception.SmsCodeException;

public interface AuthService {

    public void requestSmsCode(String phoneNumber) throws SmsCodeException, ApiRequestValidationException, ApiRequestNotFoundException, ApiRequestException;

    public ApiTokenResponseDTO getApiToken(String phoneNumber, String authCode) throws ApiTokenException;
}
