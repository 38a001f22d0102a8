/*
 * Holds a store record read from JSON. It nests region objects (dgd, ugd) and a store type beside
 * flat business and payer strings. Most string setters pass their input through trim, so blank
 * text is stored as null rather than as an empty or padded string. The JSON keys keep the spelling
 * buisness, and the fields and accessors use the same spelling.
 */
package net.ixrito.ixrito_pro_desktop.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class StoreDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Nested objects are kept as the API DTO types; turning them into display objects is left to
	 * the mapper code.
	 */
	@JsonProperty(value="dgd")
	private DgdDTO dgd;
	
	@JsonProperty(value="ugd")
	private UgdDTO ugd;
	
	@JsonProperty(value="type")
	private StoreTypeDTO type;
	
	@JsonProperty(value="buisness_store_name")
	private String buisnessStoreName;
	
	@JsonProperty(value="buisness_bin")
	private String buisnessBin;
	
	@JsonProperty(value="buisness_full_legal_name")
	private String buisnessFullLegalName;
	
	@JsonProperty(value="license_number")
	private String licenseNumber;
	
	@JsonProperty(value="buisness_store_address")
	private String buisnessStoreAddress;
	
	@JsonProperty(value="payer_name")
	private String payerName;
	
	@JsonProperty(value="payer_bin")
	private String payerBin;
	
	@JsonProperty(value="payer_address")
	private String payerAddress;
	
	@JsonProperty(value="payer_postal_address")
	private String payerPostalAddress;
	
	@JsonProperty(value="payer_email")
	private String payerEmail;

	public DgdDTO getDgd() {
		return dgd;
	}

	public void setDgd(DgdDTO dgd) {
		this.dgd = dgd;
	}

	public UgdDTO getUgd() {
		return ugd;
	}

	public void setUgd(UgdDTO ugd) {
		this.ugd = ugd;
	}

	public StoreTypeDTO getType() {
		return type;
	}

	public void setType(StoreTypeDTO type) {
		this.type = type;
	}

	/**
	 * This setter stores its value untouched, unlike the trimmed setters below.
	 */
	public String getBuisnessFullLegalName() {
		return buisnessFullLegalName;
	}

	public void setBuisnessFullLegalName(String buisnessFullLegalName) {
		this.buisnessFullLegalName = buisnessFullLegalName;
	}

	public String getLicenseNumber() {
		return licenseNumber;
	}

	/**
	 * The value is normalised on the way in, so getLicenseNumber never returns leading or trailing
	 * spaces or an empty string.
	 */
	public void setLicenseNumber(String licenseNumber) {
		this.licenseNumber = trim(licenseNumber);
	}

	public String getBuisnessBin() {
		return buisnessBin;
	}

	public void setBuisnessBin(String buisnessBin) {
		this.buisnessBin = trim(buisnessBin);
	}

	public String getBuisnessStoreAddress() {
		return buisnessStoreAddress;
	}

	public void setBuisnessStoreAddress(String buisnessStoreAddress) {
		this.buisnessStoreAddress = trim(buisnessStoreAddress);
	}

	public String getBuisnessStoreName() {
		return buisnessStoreName;
	}

	public void setBuisnessStoreName(String buisnessStoreName) {
		this.buisnessStoreName = trim(buisnessStoreName);
	}

	public String getPayerName() {
		return payerName;
	}

	public void setPayerName(String payerName) {
		this.payerName = trim(payerName);
	}

	public String getPayerBin() {
		return payerBin;
	}

	public void setPayerBin(String payerBin) {
		this.payerBin = trim(payerBin);
	}

	public String getPayerAddress() {
		return payerAddress;
	}

	/**
	 * No trim here: a padded or blank address is stored as given, unlike payerPostalAddress.
	 */
	public void setPayerAddress(String payerAddress) {
		this.payerAddress = payerAddress;
	}

	public String getPayerPostalAddress() {
		return payerPostalAddress;
	}

	public void setPayerPostalAddress(String payerPostalAddress) {
		this.payerPostalAddress = trim(payerPostalAddress);
	}

	public String getPayerEmail() {
		return payerEmail;
	}

	/**
	 * The email is stored raw, without trimming, so blank input stays an empty string rather than
	 * null.
	 */
	public void setPayerEmail(String payerEmail) {
		this.payerEmail = payerEmail;
	}
	
	/**
	 * Returns null for null or whitespace-only input, otherwise the stripped text; for example, "
	 * ABC 1 " becomes "ABC 1" and "   " becomes null.
	 */
	private String trim(String value) {
		if(value != null) {
			value = value.trim();
			return (value.length() > 0)?value:null;
		} else {
			return null;
		}
	}
}
