/*
 * Plain mutable row of the check table, which Observer.observeCheck builds from a CheckDTO. As
 * CheckRulesTest asserts, the date is the UTC created_at moved to the default time zone, or the
 * raw text when it does not parse. The status is a word in the chosen language, and a null product
 * code becomes an empty string.
 */
package net.ixrito.ixrito_pro_desktop.dto.observe;

/**
 * A row of the check table, in the chosen language and local time.
 */
public class CheckObserveDTO {

	private int itemId;
	private String status;
	private String date;
	private String productName;
	private String productCode;
	private String organizationName;

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}
}
