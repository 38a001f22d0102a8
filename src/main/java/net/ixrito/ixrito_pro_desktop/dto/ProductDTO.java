/*
 * Product part of a checked item as the API sends it: a name and an organization, filled by
 * Jackson from the JSON keys of the same names.
 */
package net.ixrito.ixrito_pro_desktop.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Product of a checked item.
 */
public class ProductDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty(value="name")
	private String name;

	@JsonProperty(value="organization")
	private String organization;

	public String getName() {
		return name;
	}

	public String getOrganization() {
		return organization;
	}
}
