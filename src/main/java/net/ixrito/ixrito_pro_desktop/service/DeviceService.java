/*
 * Declares one call that posts a device code and application type and returns an int.
 */
package net.ixrito.ixrito_pro_desktop.service;

import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;

public interface DeviceService {
    int postDevice(String deviceCode, String applicationType, String apiToken) throws ApiRequestException;
}
