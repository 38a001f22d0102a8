/*
 * Holds the body of an API token reply, mapping the JSON keys api_token, has_device and
 * device_code onto fields through Jackson.
 */
package net.ixrito.ixrito_pro_desktop.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class ApiTokenResponseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("api_token")
	private String apiToken;

	@JsonProperty("has_device")
	private boolean hasDevice;

	@JsonProperty("device_code")
	private String deviceCode;

	public String getApiToken() {
		return apiToken;
	}

	public void setApiToken(String apiToken) {
		this.apiToken = apiToken;
	}

	/**
	 * The getter is named getHasDevice, not isHasDevice. The primitive field is false when
	 * has_device is missing from the payload.
	 */
	public boolean getHasDevice() {
		return hasDevice;
	}

	public void setHasDevice(boolean hasDevice) {
		this.hasDevice = hasDevice;
	}

	public String getDeviceCode() {
		return deviceCode;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

}
