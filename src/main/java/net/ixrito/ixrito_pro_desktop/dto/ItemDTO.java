package net.ixrito.ixrito_pro_desktop.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Checked item: "valid" or "fake" status, product code and product (absent for a fake one).
 */
public class ItemDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * An int: a missing id reads as 0.
	 */
	@JsonProperty(value="id")
	private int id;

	@JsonProperty(value="status")
	private String status;

	@JsonProperty(value="product_code")
	private String productCode;

	/**
	 * Null for a fake item, so readers must check before use.
	 */
	@JsonProperty(value="product")
	private ProductDTO product;

	public int getId() {
		return id;
	}

	public String getStatus() {
		return status;
	}

	public String getProductCode() {
		return productCode;
	}

	public ProductDTO getProduct() {
		return product;
	}
}
