package net.ixrito.ixrito_pro_desktop.service;

import net.ixrito.ixrito_pro_desktop.dto.UserDTO;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.exception.UnauthorizedException;

/**
 * Gets and updates the user profile and asks for the certificate by email.
 */
public interface UserService {
    UserDTO getUser(String token) throws ApiRequestException, UnauthorizedException;

    String putUser(UserDTO userDTO, String token) throws ApiRequestException, UnauthorizedException;

    void postCertificate(String token, String email) throws ApiRequestException, UnauthorizedException;


}
