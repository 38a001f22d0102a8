package net.ixrito.ixrito_pro_desktop.service;

import net.ixrito.ixrito_pro_desktop.dto.UserDTO;
import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;
import net.ixrito.ixrito_pro_desktop.exception.UnauthorizedException;

/**
 * Gets and updates the user profile and uploads a certificate file.
 */
public interface UserService {
    UserDTO getUser(String token) throws ApiRequestException, UnauthorizedException;

    String putUser(UserDTO userDTO, String token) throws ApiRequestException, UnauthorizedException;

    /**
     * path is a file path on the local disk.
     */
    void postCertificate(String token, String path) throws ApiRequestException, UnauthorizedException;


}
