package net.ixrito.ixrito_pro_desktop.service;

import net.ixrito.ixrito_pro_desktop.exception.ApiRequestException;

/**
 * Registers a device and returns an int result.
 */
public interface DeviceService {
    int postDevice(String phoneNumber, String apiToken, String deviceCode) throws ApiRequestException;
}
