/*
 * Signed-in user record, with phone number, name, email, work phone number and app language each
 * mapped by Jackson to a snake_case JSON key. Unlike the other API records it has a setter for
 * every field, so code can change a received record field by field. Jackson uses the same key
 * names when it writes the record out as when it reads it.
 */
package net.ixrito.ixrito_pro_desktop.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The signed-in user as the API sends it.
 */
public class UserDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty(value="phone_number")
	private String phoneNumber;

	@JsonProperty(value="name")
	private String name;

	@JsonProperty(value="email")
	private String email;

	@JsonProperty(value="work_phone_number")
	private String workPhoneNumber;

	@JsonProperty(value="app_language")
	private String appLanguage;

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getWorkPhoneNumber() {
		return workPhoneNumber;
	}

	public void setWorkPhoneNumber(String workPhoneNumber) {
		this.workPhoneNumber = workPhoneNumber;
	}

	public String getAppLanguage() {
		return appLanguage;
	}

	public void setAppLanguage(String appLanguage) {
		this.appLanguage = appLanguage;
	}
}
